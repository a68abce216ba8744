package de.velravik.android.api.view;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import de.velravik.android.api.extension.ApiHelper;
import de.velravik.android.msm.Mapviewer;
import de.velravik.mietpreisapp.AppDriver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

@RunWith(RobolectricTestRunner.class)
public class SwitchableMapViewTest {

    /**
     * Copy-on-write, because the change runnables may be called off the test thread.
     */
    private final List<String> ran = new CopyOnWriteArrayList<>();

    @Test
    public void switchMovesTheMapViewAndRunsTheChanges() {
        AppDriver app = AppDriver.start();
        SwitchableMapView a = new SwitchableMapView(app.activity);
        SwitchableMapView b = new SwitchableMapView(app.activity);
        LinearLayout both = new LinearLayout(app.activity);
        // Placed side by side with fixed sizes, so that both containers get a size.
        both.addView(a, new LinearLayout.LayoutParams(300, 300));
        both.addView(b, new LinearLayout.LayoutParams(300, 300));
        ((ViewGroup) app.activity.findViewById(android.R.id.content)).addView(both);
        ApiHelper helper = ApiHelper.Instance();
        helper.switchGLSurfaceView((ViewGroup) a.getMap());
        AppDriver.settle();
        // holder gives the map view's grandparent, which is the SwitchableMapView holding it.
        assertSame(a, holder(app));
        // a switch to the container that holds the map keeps it running
        helper.switchGLSurfaceView((ViewGroup) a.getMap());
        assertTrue(MapView.isGlThreadActive());

        // a to b: the changes run while the map is still in a; b reports the attach once the map draws there
        assertSame(a, helper.switchGLSurfaceView(b, change("1", app, a)));
        AppDriver.waitFor("the map in b", () -> holder(app) == b && b.getMapBackground().getVisibility() == View.INVISIBLE);
        assertEquals(List.of("1 in old view"), ran);

        // b to a, and while that switch runs, back to b: the second waits for the first one's attach
        assertSame(b, helper.switchGLSurfaceView(a, change("2", app, b)));
        // null: the previous switch is still running, and this one waits behind it.
        assertNull(helper.switchGLSurfaceView(b, change("3", app, a)));
        AppDriver.waitFor("the queued switch", () -> ran.size() == 3 && holder(app) == b
                && b.getMapBackground().getVisibility() == View.INVISIBLE);
        // Each change ran while the map was still in the old view of its own switch.
        assertEquals(List.of("1 in old view", "2 in old view", "3 in old view"), ran);

        // no switch runs any more: a switch to the view holding the map changes nothing
        assertSame(b, helper.switchGLSurfaceView(b, change("4", app, b)));
        AppDriver.settle();
        assertEquals(3, ran.size());
        assertSame(b, holder(app));
    }

    @Test
    public void sizeChangedWhileRenderingIsPausedIsTakenOnResume() {
        AppDriver app = AppDriver.start();
        MapView map = (MapView) app.mapView();
        map.pauseRendering(true);
        map.setLayoutParams(new FrameLayout.LayoutParams(200, 100)); // the surface shrinks meanwhile
        AppDriver.settle();
        // The size change reaches the render thread while rendering is paused.
        AppDriver.syncRenderThread();
        map.pauseRendering(false);
        // After resuming, requestRender makes the render thread draw a frame at the new size.
        map.requestRender();
        // The centre of a 200 by 100 frame is at (100, 50).
        AppDriver.waitFor("the new frame size", () -> Mapviewer.getFrameCoordFromGeoCoord(Mapviewer.getCenterPoint()).getXCoord() == 100);
        assertEquals(50, Mapviewer.getFrameCoordFromGeoCoord(Mapviewer.getCenterPoint()).getYCoord(), 0);
    }

    private Runnable change(String name, AppDriver app, SwitchableMapView old) {
        return () -> ran.add(name + (holder(app) == old ? " in old view" : " elsewhere"));
    }

    private static Object holder(AppDriver app) {
        // null when the map view has no parent; otherwise its grandparent is the holder.
        return app.mapView().getParent() == null ? null : app.mapView().getParent().getParent();
    }
}
