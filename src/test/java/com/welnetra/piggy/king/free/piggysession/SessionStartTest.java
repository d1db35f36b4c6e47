/*
 * Checks that the first activity start gives a foreground event and then a session start, in that
 * order, with an ID in canonical UUID form. It also checks that exactly two broadcasts were sent
 * during this start, each limited to the app's own package.
 */
package com.welnetra.piggy.king.free.piggysession;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class SessionStartTest {

    @Test
    public void firstActivityStartEntersForegroundAndStartsSession() {
        final Application app = RuntimeEnvironment.getApplication();
        final SessionEvents events = SessionEvents.listen(app);

        Robolectric.buildActivity(Activity.class).setup();
        SessionEvents.idleController();

        final String id = SessionManager.getInstance().getCurrentSessionId();
        assertEquals(Arrays.asList("foreground", "start " + id), events.list);
        // UUID.fromString followed by toString gives the same text only for a canonical, lowercase
        // UUID.
        assertEquals(id, UUID.fromString(id).toString());

        // The mirror broadcasts carrying the session stay inside the app.
        final List<String> packages = new ArrayList<>();
        for (Intent sent : shadowOf(app).getBroadcastIntents()) {
            packages.add(sent.getPackage());
        }
        // Exactly two broadcasts are expected, and each must have its package set to the app's
        // own.
        assertEquals(Arrays.asList(app.getPackageName(), app.getPackageName()), packages);
    }
}
