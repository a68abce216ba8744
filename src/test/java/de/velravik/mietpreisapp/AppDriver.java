package de.velravik.mietpreisapp;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.SearchManager;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.InputDevice;
import android.view.MotionEvent;
import android.view.View;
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
import java.util.concurrent.CountDownLatch;

/**
 * Plays the user's part for the tests and the launcher: starts the app as Android does, waits for
 * its background work, touches, searches and reads what the screen shows.
 */
public class AppDriver {

    /** Records the API callbacks; the licence refusal ends the app's start. */
    public static class Recorder implements ApiListener {
        /**
         * Only the calls that the tests check are recorded.
         */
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
        // Added after create but before the later life-cycle steps, so that the init and licence
        // callbacks are recorded.
        ApiHelper.Instance().addListener(app.recorder);
        app.controller.start().postCreate(null).resume().visible();
        // The licence refusal is the last callback of a start, so it marks the end of
        // initialisation.
        waitFor("the map initialisation", () -> app.recorder.calls.contains("licenseError " + ApiError.INVALID_LICENCE));
        // the map view's place in the window is taken after the surface's first calls
        syncRenderThread();
        return app;
    }

    /** Lets the main looper run its posted work until the condition holds (20 s at most). */
    public static void waitFor(String what, Callable<Boolean> condition) {
        // Uses a wall-clock deadline, because the render and background threads run in real time.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out waiting for " + what);
                }
                // Robolectric's main looper runs posted work only when idled; the sleep gives the
                // other threads time to run.
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
        } catch (AssertionError e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // One more idle runs whatever the last step posted.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs posted and background work for a while. */
    public static void settle() {
        long end = System.currentTimeMillis() + 300;
        // The condition becomes true after 300 ms, and until then waitFor keeps idling the looper.
        waitFor("settling", () -> System.currentTimeMillis() > end);
    }

    public View mapView() {
        return ApiHelper.Instance().getGLSurfaceView().getView();
    }

    /** A tap on the map view at (x, y) pixels of the view, sent through the activity's window. */
    public void tap(float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down and up carry the same time, so the gesture is a tap, not a long press.
        pointers(now, now, MotionEvent.ACTION_DOWN, x, y);
        pointers(now, now, MotionEvent.ACTION_UP, x, y);
        settle();
    }

    /**
     * A one-finger drag on the map view from (x1, y1) to (x2, y2) pixels of the view, in four
     * steps 20 ms apart; the finger rests there 500 ms before it lifts, so the map does not fling on.
     */
    public void drag(float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        pointers(t, t, MotionEvent.ACTION_DOWN, x1, y1);
        for (int i = 1; i <= 4; i++) {
            // Step i of 4 covers i quarters of the way: from 0 to 100, that is 25, 50, 75 and 100.
            pointers(t, t + 20 * i, MotionEvent.ACTION_MOVE, x1 + (x2 - x1) * i / 4, y1 + (y2 - y1) * i / 4);
        }
        // The finger holds still from 80 ms to 580 ms, so there is almost no speed left when it
        // lifts.
        pointers(t, t + 580, MotionEvent.ACTION_MOVE, x2, y2);
        pointers(t, t + 590, MotionEvent.ACTION_UP, x2, y2);
        // Waits until the render thread has run its queued calls, so the map has taken the drag
        // before the test reads it.
        syncRenderThread();
    }

    /**
     * A two-finger pinch on the map view around (cx, cy), the fingers set down spans[0] pixels
     * apart (vertically), then moved to each further span in turn, then lifted.
     */
    public void pinch(float cx, float cy, float... spans) {
        long t = SystemClock.uptimeMillis();
        // Each finger sits half a span from the centre: a span of 200 puts them at cy-100 and
        // cy+100.
        float a = spans[0] / 2;
        pointers(t, t, MotionEvent.ACTION_DOWN, cx, cy - a);
        // The second finger's down carries pointer index 1 in the action's index bits.
        pointers(t, t + 10, MotionEvent.ACTION_POINTER_DOWN | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - a, cx, cy + a);
        for (int i = 1; i < spans.length; i++) {
            a = spans[i] / 2;
            pointers(t, t + 10 + 20 * i, MotionEvent.ACTION_MOVE, cx, cy - a, cx, cy + a);
        }
        // The last move is at t+10+20*(n-1), so end lies 30 ms after it.
        long end = t + 20 + 20 * spans.length;
        // Finger 1 lifts first; the up of finger 0 then ends the gesture.
        pointers(t, end, MotionEvent.ACTION_POINTER_UP | (1 << MotionEvent.ACTION_POINTER_INDEX_SHIFT), cx, cy - a, cx, cy + a);
        pointers(t, end + 10, MotionEvent.ACTION_UP, cx, cy - a);
        syncRenderThread();
    }

    /** A touch event with one pointer per (x, y) pair, in pixels of the map view. */
    private void pointers(long downTime, long time, int action, float... xy) {
        int[] loc = new int[2];
        // The x and y are view pixels; adding the view's place in the window makes them window
        // coordinates for dispatchTouchEvent.
        mapView().getLocationInWindow(loc);
        int n = xy.length / 2;
        MotionEvent.PointerProperties[] props = new MotionEvent.PointerProperties[n];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[n];
        for (int i = 0; i < n; i++) {
            props[i] = new MotionEvent.PointerProperties();
            // The pointer ids 0 and 1 match the pointer indexes.
            props[i].id = i;
            props[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = loc[0] + xy[2 * i];
            coords[i].y = loc[1] + xy[2 * i + 1];
            coords[i].pressure = 1;
            coords[i].size = 1;
        }
        // No meta or button state, a precision of 1 on both axes, device 0, no edge flags.
        MotionEvent event = MotionEvent.obtain(downTime, time, action, n, props, coords, 0, 0, 1, 1, 0, 0,
                InputDevice.SOURCE_TOUCHSCREEN, 0);
        activity.dispatchTouchEvent(event);
        // dispatchTouchEvent has returned, so the event can go back to the pool.
        event.recycle();
    }

    /** Waits until the map's render thread has run every API call queued so far. */
    public static void syncRenderThread() {
        CountDownLatch done = new CountDownLatch(1);
        // Queued calls run in order, so once this one has run, every earlier one has run too.
        if (!ApiHelper.queueApiCall(done::countDown)) {
            throw new AssertionError("no map view to queue on");
        }
        waitFor("the render thread", () -> done.getCount() == 0);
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
            // Each row is built fresh from the adapter, so rows that are off screen are read as
            // well.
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
        // A dialog that was shown and then dismissed counts as none.
        if (dialog == null || !dialog.isShowing()) {
            return null;
        }
        if (dialog instanceof AlertDialog) {
            CharSequence message = shadowOf((AlertDialog) dialog).getMessage();
            // An alert with no message, like any other kind of dialog, gives "", so null always
            // means no dialog.
            return message == null ? "" : message.toString();
        }
        return "";
    }
}
