/*
 * Records each event SessionManager hands to its listeners as a string, in arrival order, and
 * advances the clock on the controller's looper so that delayed work runs when a test chooses.
 * listen initialises the manager with the application before registering, so tests call it first.
 * idleController then finds that looper by its thread's name and idles only that looper.
 */
package com.welnetra.piggy.king.free.piggysession;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.os.Looper;

import androidx.annotation.NonNull;

import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** Test helper: records the events SessionManager hands to a listener and idles the controller's thread. */
final class SessionEvents implements ISessionListener {
    /**
     * Synchronized, and duration volatile, as listener calls and the test's reads may come on
     * different threads.
     */
    final List<String> list = Collections.synchronizedList(new ArrayList<>());
    /**
     * Stays -1 until onEndSession stores the reported duration, so a test can tell whether an end
     * arrived.
     */
    volatile long duration = -1;

    static SessionEvents listen(Application app) {
        final SessionEvents events = new SessionEvents();
        SessionManager.getInstance().init(app);
        SessionManager.getInstance().addSessionListener(events);
        return events;
    }

    /** Runs what the controller's thread has due after the clock moves on by {@code ms}. */
    static void idleController(long ms) {
        // If no looper runs on a thread of that name, nothing is idled and pending work stays
        // queued.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("DefaultSessionControl".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofMillis(ms));
            }
        }
    }

    /**
     * Zero ms runs only what is already due, such as the events an activity's start posts.
     */
    static void idleController() {
        idleController(0);
    }

    @Override
    public void onStartSession(@NonNull String sessionId) {
        list.add("start " + sessionId);
    }

    @Override
    public void onEndSession(long sessionDuration) {
        duration = sessionDuration;
        list.add("end");
    }

    @Override
    public void onEnterForeground() {
        list.add("foreground");
    }

    @Override
    public void onEnterBackground() {
        list.add("background");
    }
}
