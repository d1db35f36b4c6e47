/*
 * Checks the session end after the only activity stops: the background event comes at once, and
 * the end waits for the configured delay. With the delay at 5,000 ms, idling the controller 4,000
 * ms leaves 1,000 ms to go, so the ID must be unchanged. Another 1,000 ms reaches 5,000, the end
 * event fires with a non-negative duration, and the current ID becomes null.
 */
package com.welnetra.piggy.king.free.piggysession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionEndTest {

    @Test
    public void lastActivityStopEntersBackgroundAndEndsSessionAfterTheDelay() {
        final SessionEvents events = SessionEvents.listen(RuntimeEnvironment.getApplication());
        SessionManager.getInstance().setEndDelay(5_000);
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        SessionEvents.idleController();
        final String id = SessionManager.getInstance().getCurrentSessionId();

        activity.pause().stop();
        SessionEvents.idleController(4_000);
        assertEquals(Arrays.asList("foreground", "start " + id, "background"), events.list);
        assertEquals(id, SessionManager.getInstance().getCurrentSessionId());

        SessionEvents.idleController(1_000);
        assertEquals(Arrays.asList("foreground", "start " + id, "background", "end"), events.list);
        assertTrue(events.duration >= 0);
        assertNull(SessionManager.getInstance().getCurrentSessionId());
    }
}
