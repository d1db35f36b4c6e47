package com.welnetra.piggy.king.free.piggysession;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    @Test
    public void firstActivityStartEntersForegroundAndStartsSession() {
        final SessionEvents events = SessionEvents.listen(RuntimeEnvironment.getApplication());

        Robolectric.buildActivity(Activity.class).setup();
        SessionEvents.idleController();

        final String id = SessionManager.getInstance().getCurrentSessionId();
        assertEquals(Arrays.asList("foreground", "start " + id), events.list);
        assertEquals(id, UUID.fromString(id).toString());
    }
}
