/*
 * Checks that BuildConfigAPI.setDebugAll turns the debug flag on and also the API log, so that
 * Log.d reaches android.util.Log, which Robolectric's ShadowLog captures, only from then on. The
 * private isDebug field and Log.LOG are reset before and after the test, so no other test inherits
 * debug mode.
 */
package de.velravik.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import de.velravik.android.api.internal.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

@RunWith(RobolectricTestRunner.class)
public class BuildConfigAPITest {

    @Before
    @After
    public void debugOff() throws Exception {
        // isDebug is private, so it is set through reflection.
        Field debug = BuildConfigAPI.class.getDeclaredField("isDebug");
        debug.setAccessible(true);
        debug.set(null, false);
        Log.LOG = false;
    }

    @Test
    public void setDebugAllSwitchesDebugAndTheApiLogOn() {
        // Logged while LOG is still false, so it never reaches ShadowLog; the final check sees
        // only "after".
        Log.d("BuildConfigAPITest", "before");
        assertFalse(BuildConfigAPI.isDebug());
        BuildConfigAPI.setDebugAll();
        assertTrue(BuildConfigAPI.isDebug());
        Log.d("BuildConfigAPITest", "after");
        assertEquals(List.of("after"), ShadowLog.getLogsForTag("BuildConfigAPITest").stream()
                .map(item -> item.msg).collect(Collectors.toList()));
    }
}
