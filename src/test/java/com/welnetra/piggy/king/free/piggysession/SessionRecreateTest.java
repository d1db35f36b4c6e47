/*
 * Checks that an activity recreated soon after the old one stops keeps the session under the
 * default end delay. The stop gives a background event, and the new start gives a foreground event
 * with no new start or end events. The session ID stays the same.
 */
package com.welnetra.piggy.king.free.piggysession;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionRecreateTest {

    @Test
    public void activityRecreatedWithinTheDefaultDelayKeepsTheSession() {
        final SessionEvents events = SessionEvents.listen(RuntimeEnvironment.getApplication());
        final ActivityController<Activity> rotated = Robolectric.buildActivity(Activity.class).setup();
        SessionEvents.idleController();
        final String id = SessionManager.getInstance().getCurrentSessionId();

        // As on rotation: the old instance stops, and the new one starts half a second later.
        rotated.pause().stop();
        // Half a second is within the default delay, so no end event is expected before the new
        // instance starts.
        SessionEvents.idleController(500);
        Robolectric.buildActivity(Activity.class).setup();
        SessionEvents.idleController();

        assertEquals(Arrays.asList("foreground", "start " + id, "background", "foreground"), events.list);
        assertEquals(id, SessionManager.getInstance().getCurrentSessionId());
    }
}
