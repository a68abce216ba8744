package de.velravik.mietpreisapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import de.velravik.android.api.exceptions.ApiException;
import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.api.extension.ApiListener;
import de.velravik.android.msm.enums.ApiError;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Plays the user's part for the tests and the launcher: starts the app as Android does, waits for
 * its background work, touches, searches and reads what the screen shows.
 */
public class AppDriver {

    /** Records the API callbacks; the licence refusal ends the app's start. */
    public static class Recorder implements ApiListener {
        public final List<String> calls = new ArrayList<>();
        @Override public void onApiInitError(ApiError error, String text) { calls.add("initError " + error); }
        @Override public void onApiNativeException(ApiException apiCrash) { }
        @Override public void onMapviewCreated() { }
        @Override public void onApiInitialized() { calls.add("initialized"); }
        @Override public void onApiUninitialized() { calls.add("uninitialized"); }
        @Override public void onApiLicenseError(ApiError error) { calls.add("licenseError " + error); }
        @Override public void onApiLicenseChanged() { }
        @Override public void onMapTouchEvent(MotionEvent event) { }
        @Override public void onMapLongPressEvent(float x, float y) { }
        @Override public void onMapSingleTapEvent(float x, float y) { }
    }

    public final ActivityController<MainActivity> controller;
    public final MainActivity activity;
    public final Recorder recorder = new Recorder();

    private AppDriver(ActivityController<MainActivity> controller) {
        this.controller = controller;
        this.activity = controller.get();
    }

    /**
     * Starts MainActivity as Android does and waits until the map is up and the licence check has
     * answered. The API helper is a process-wide singleton: a helper left by an earlier test's
     * activity is reset first, as a new process would start without one.
     */
    public static AppDriver start() {
        ApiHelper.reset(true);
        AppDriver app = new AppDriver(Robolectric.buildActivity(MainActivity.class).create());
        ApiHelper.Instance().addListener(app.recorder);
        app.controller.start().postCreate(null).resume().visible();
        waitFor("the map initialisation", () -> app.recorder.calls.contains("licenseError " + ApiError.INVALID_LICENCE));
        return app;
    }

    /** Lets the main looper run its posted work until the condition holds (20 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted and background work for a while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        waitFor("settling", () -> System.currentTimeMillis() > end);
    }

    public View mapView() {
        return ApiHelper.Instance().getGLSurfaceView().getView();
    }

    /** A tap on the map view at (x, y) pixels of the view, sent through the activity's window. */
    public void tap(float x, float y) {
        int[] loc = new int[2];
        mapView().getLocationInWindow(loc);
        long now = SystemClock.uptimeMillis();
        touch(now, MotionEvent.ACTION_DOWN, loc[0] + x, loc[1] + y);
        touch(now, MotionEvent.ACTION_UP, loc[0] + x, loc[1] + y);
        settle();
    }

    public void touch(long downTime, int action, float windowX, float windowY) {
        MotionEvent event = MotionEvent.obtain(downTime, SystemClock.uptimeMillis(), action, windowX, windowY, 0);
        activity.dispatchTouchEvent(event);
        event.recycle();
    }

    /** A search typed into the toolbar's search view, as Android delivers it to the running activity. */
    public void search(String text) {
        controller.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, text));
        settle();
    }

    public String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The drawer's rows as "rank district price". */
    public List<String> drawerRows() {
        ListView list = activity.findViewById(R.id.navList);
        ListAdapter adapter = list.getAdapter();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            rows.add(((TextView) row.findViewById(R.id.textviewRank)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textviewDistrict)).getText() + " "
                    + ((TextView) row.findViewById(R.id.textviewPrice)).getText());
        }
        return rows;
    }

    /** The message of the dialog on screen, or null. */
    public static String dialogMessage() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        if (dialog instanceof AlertDialog) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            return message == null ? "" : message.toString();
        }
        return "";
    }

    /** Texts of the visible text views of the window, in layout order. */
    public static void collectTexts(View view, List<String> out) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            out.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup && !(view instanceof ListView)) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectTexts(group.getChildAt(i), out);
            }
        }
    }
}
