/*
 * Checks the rules that keep a session alive: each activity instance counts on its own, a stop
 * without a start is ignored, and a return within the end delay continues the session. A second
 * test checks that ContentProviderUtils.call gives an empty Bundle when it has no context or no
 * provider.
 */
package com.welnetra.piggy.king.free.piggysession;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SessionRulesTest {

    /** A second activity class that the test stops without ever starting it. */
    public static class OtherActivity extends Activity {
    }

    @Test
    public void sessionLastsWhileAnyActivityInstanceRunsOrReturnsWithinTheDelay() {
        final SessionEvents events = SessionEvents.listen(RuntimeEnvironment.getApplication());
        SessionManager.getInstance().setEndDelay(10_000);
        final ActivityController<Activity> first = Robolectric.buildActivity(Activity.class).setup();
        final ActivityController<Activity> second = Robolectric.buildActivity(Activity.class).setup();
        SessionEvents.idleController();
        final String id = SessionManager.getInstance().getCurrentSessionId();

        // Two instances of one class count apart, and an activity that never started changes nothing.
        first.pause().stop();
        // Created and stopped without ever being started, so no background event is expected,
        // while the second instance still runs.
        Robolectric.buildActivity(OtherActivity.class).create().stop();
        SessionEvents.idleController();
        assertEquals(Arrays.asList("foreground", "start " + id), events.list);

        // Back within the end delay: the same session goes on.
        second.pause().stop();
        // 9,000 ms is under the 10,000 ms delay, so the new activity returns before the end can
        // fire.
        SessionEvents.idleController(9_000);
        Robolectric.buildActivity(Activity.class).setup();
        // A full 10,000 ms passes with an activity running, so no end is expected, though the stop
        // was more than the delay ago.
        SessionEvents.idleController(10_000);
        assertEquals(Arrays.asList("foreground", "start " + id, "background", "foreground"), events.list);
        assertEquals(id, SessionManager.getInstance().getCurrentSessionId());
    }

    @Test
    public void providerCallWithoutContextOrProviderGivesEmptyBundle() {
        final Application app = RuntimeEnvironment.getApplication();
        final Uri unknown = Uri.parse("content://com.welnetra.unknown.provider");

        // isEmpty is called directly, so both calls must return a non-null Bundle: the first has
        // no context, and the second names an authority with no provider.
        assertTrue(ContentProviderUtils.call(null, SessionProvider.createContentUri(app),
                SessionProvider.CALL_SESSION_PROVIDER_INIT, null, null).isEmpty());
        assertTrue(ContentProviderUtils.call(app, unknown, "m_get", null, null).isEmpty());
    }
}
