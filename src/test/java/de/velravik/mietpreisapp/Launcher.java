/*
 * Runs MainActivity under Robolectric through AppDriver and replays user actions from the system
 * property "actions", which is split on semicolons and trimmed. Each action is performed by
 * perform and followed by AppDriver.settle, and then show prints the screen's state and writes a
 * numbered PNG. The app and step fields are shared across these calls, so run must set app before
 * perform or show is used, and each picture takes the next step number.
 */
package de.velravik.mietpreisapp;

import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.android.api.Position;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.msm.Mapviewer;
import de.velravik.android.msm.Projection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.Locale;

/**
 * The app's start command: runs MainActivity in its host (Robolectric) and plays the user's
 * actions given in the system property "actions" (see README). Not part of the test run.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp")
public class Launcher {

    /**
     * Set once by run before any action; perform, show, price, colourName and screenshot all read
     * the activity through it.
     */
    private AppDriver app;
    /**
     * Numbers the pictures in the order they are taken, starting with 00 for "start", so the PNG
     * files sort in playback order.
     */
    private int step = 0;

    @Test
    public void run() throws Exception {
        System.out.println("== start: MainActivity (first run installs the map data)");
        // Must come first, because every other call reads app.activity.
        app = AppDriver.start();
        File data = new File(app.activity.getFilesDir(), "data");
        System.out.println("installed map data: " + String.join(", ", data.list()));
        show("start");
        // An unset property gives the single entry "", and blank entries such as the gap in "a;;b"
        // are skipped; for example "tap:120,340;drawer;row:2" plays three actions.
        for (String action : System.getProperty("actions", "").split(";")) {
            if (!action.trim().isEmpty()) {
                System.out.println("== " + action.trim());
                // The trimmed action also labels the printed section and the picture file.
                perform(action.trim());
                show(action.trim());
            }
        }
    }

    private void perform(String action) {
        // The name is the text before the first colon and the argument is everything after it, so
        // "tap:120,340" gives tap and "120,340", "search:a:b" gives search and "a:b", and "drawer"
        // gives an empty argument.
        String name = action.contains(":") ? action.substring(0, action.indexOf(':')) : action;
        String arg = action.substring(name.length()).replaceFirst("^:", "");
        switch (name) {
            case "tap":
                // The argument must be "x,y" in the tap's own pixel units; without a comma, xy[1]
                // throws ArrayIndexOutOfBoundsException.
                String[] xy = arg.split(",");
                app.tap(Float.parseFloat(xy[0]), Float.parseFloat(xy[1]));
                break;
            case "search":
                app.search(arg);
                break;
            case "drawer":
                // The drawer is opened through the toolbar's navigation button, not by setting the
                // drawer's state directly.
                navigationButton(app.activity.findViewById(R.id.my_toolbar)).performClick();
                break;
            case "row":
                ListView list = app.activity.findViewById(R.id.navList);
                // Rows are counted from 1 as a user reads them, so "row:1" clicks adapter position
                // 0; the adapter builds a fresh row view to pass to the click.
                int pos = Integer.parseInt(arg) - 1;
                list.performItemClick(list.getAdapter().getView(pos, null, list), pos, pos);
                break;
            case "locate":
                app.activity.findViewById(R.id.locate_button).performClick();
                break;
            case "help":
                app.activity.findViewById(R.id.imageViewHelp).performClick();
                break;
            case "info":
                app.activity.findViewById(R.id.imageViewInfo).performClick();
                break;
            case "dismiss":
                ShadowDialog.getLatestDialog().dismiss();
                break;
            case "back":
                // Sends a down and an up event, as a hardware key press would.
                app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                app.activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                break;
            default:
                throw new IllegalArgumentException("unknown action " + action);
        }
        // Runs once after every action, before show reads the views.
        AppDriver.settle();
    }

    /**
     * Returns the first ImageButton child of the toolbar and throws if the toolbar has none.
     */
    private static View navigationButton(ViewGroup toolbar) {
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                return toolbar.getChildAt(i);
            }
        }
        throw new IllegalStateException("no navigation button");
    }

    /** Prints what the screen shows and writes a PNG of the window. */
    private void show(String what) throws Exception {
        // Once the activity is finishing, for example after "back", its views are not read; only
        // whether ApiHelper still holds an instance is reported.
        if (app.activity.isFinishing()) {
            System.out.println("activity finishing; map API " + (ApiHelper.Instance() == null ? "shut down" : "still up"));
            return;
        }
        System.out.println("address:  " + app.text(R.id.text_click_address_city) + " | "
                + app.text(R.id.text_click_address_district) + " | " + app.text(R.id.text_click_address_street));
        System.out.println("prices:   low " + price(R.id.text_low_price) + ", median " + price(R.id.text_med_price)
                + ", high " + price(R.id.text_high_price));
        // The map line appears only after the map API is initialised; the centre is converted from
        // internal coordinates to WGS84, and Locale.US keeps a decimal point in the output.
        if (ApiHelper.isInitialized()) {
            Position centre = Projection.internalCoordinatesToWGS84(Mapviewer.getCenterPoint());
            System.out.println(String.format(Locale.US, "map:      centre %.5f N %.5f E, viewing distance %.0f m",
                    centre.getLatitude(), centre.getLongitude(), Mapviewer.getViewingDistance()));
        }
        View drawer = app.activity.findViewById(R.id.navList);
        System.out.println("drawer:   " + (drawer.isShown() ? "open" : "closed") + ", " + app.drawerRows());
        String dialog = AppDriver.dialogMessage();
        if (dialog != null) {
            System.out.println("dialog:   " + dialog);
        }
        File dir = new File("target/screens");
        dir.mkdirs();
        // The name is the two-digit step plus the action with each run of non-alphanumeric
        // characters replaced by one underscore, so step 3 with "tap:120,340" writes
        // target/screens/03-tap_120_340.png, relative to the working directory.
        File png = new File(dir, String.format(Locale.US, "%02d-%s.png", step++, what.replaceAll("[^A-Za-z0-9]+", "_")));
        try (FileOutputStream out = new FileOutputStream(png)) {
            screenshot().compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("picture:  " + png.getPath());
    }

    /**
     * Appends the colour's name only when the background is a GradientDrawable with a colour set;
     * otherwise the price text is returned alone.
     */
    private String price(int id) {
        TextView view = app.activity.findViewById(id);
        Drawable background = view.getBackground();
        String colour = "";
        if (background instanceof GradientDrawable && ((GradientDrawable) background).getColor() != null) {
            colour = " (" + colourName(((GradientDrawable) background).getColor().getDefaultColor()) + ")";
        }
        return view.getText() + colour;
    }

    /**
     * Checks the five price colour resources from very low to very high and returns the first
     * match; any other colour is printed as eight hex ARGB digits, so 0xFF336699 becomes
     * "#FF336699".
     */
    private String colourName(int colour) {
        int[] ids = {R.color.MietpreisVeryLow, R.color.MietpreisLow, R.color.MietpreisMedium, R.color.MietpreisHigh, R.color.MietpreisVeryHigh};
        String[] names = {"very low", "low", "medium", "high", "very high"};
        for (int i = 0; i < ids.length; i++) {
            if (app.activity.getColor(ids[i]) == colour) {
                return names[i];
            }
        }
        return String.format("#%08X", colour);
    }

    /** The activity's window, with an open dialog drawn over its centre. */
    private Bitmap screenshot() {
        View decor = app.activity.getWindow().getDecorView();
        // The bitmap is sized to the decor view's current layout.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        // A dialog has its own window, so the decor view alone would not show it; the dialog is
        // drawn centred on top, so a 1080 px window and a 900 px dialog give an x offset of 90.
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View dialogView = dialog.getWindow().getDecorView();
            // save and restore keep the translation from outliving the dialog's drawing.
            canvas.save();
            canvas.translate((decor.getWidth() - dialogView.getWidth()) / 2f, (decor.getHeight() - dialogView.getHeight()) / 2f);
            dialogView.draw(canvas);
            canvas.restore();
        }
        return bitmap;
    }
}
