/*
 * Tracks which activities are started and turns the first start and the last stop into foreground,
 * background, session start and delayed session end events. Activity events arrive through
 * onActivityStart and onActivityStop and queue on one background looper, so the activity set and
 * the session flags change in order. Each event goes to the listener and is also broadcast inside
 * the app package. A controller marked by setSessionProcess ignores these broadcasts, while any
 * other instance relays them to its own listener. If the app returns to the foreground within the
 * end delay, the pending end is cancelled and the session continues.
 */
package com.welnetra.piggy.king.free.piggysession;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.HandlerThread;
import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.WorkerThread;
import androidx.core.content.ContextCompat;

import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

public final class DefaultSessionController extends AbstractSessionController {
    /**
     * Delay in milliseconds between the last activity stopping and the session ending; a
     * foreground return inside this window cancels the end, so it also covers an activity being
     * recreated, as on rotation.
     */
    private static final long DEFAULT_END_DELAY = 1000L;
    private static final String SESSION_KEY_SESSION_START_ACTION = "session_key_session_start_action";
    private static final String SESSION_KEY_SESSION_FOREGROUND_ACTION = "session_key_session_foreground_action";
    private static final String SESSION_KEY_SESSION_BACKGROUND_ACTION = "session_key_session_background_action";
    private static final String SESSION_KEY_SESSION_END_ACTION = "session_key_session_end_action";
    private static final String SESSION_KEY_SESSION_ID = "session_key_session_id";
    private static final String SESSION_KEY_SESSION_DURATION = "session_key_session_duration";
    /**
     * Application context, so the singleton never holds on to an activity.
     */
    private final Context context;
    /**
     * Both handlers share one looper. delayHandler holds only the pending session end, so
     * enterForeground can clear it without dropping queued activity events.
     */
    private final Handler handler, delayHandler;
    /**
     * Unique names of the activities that are started; an empty set means the app is in the
     * background.
     */
    private final Set<String> currentActivities = new HashSet<>();
    private static volatile DefaultSessionController sDefault;
    /**
     * isSessionStarted keeps enterForeground from opening a second session when the app returns
     * before the end fires. isSessionProcess is set once and never cleared.
     */
    private boolean isSessionStarted = false, isSessionProcess;
    private long endDelay = DEFAULT_END_DELAY, sessionStartMs;
    private String currentSessionId = null;

    private DefaultSessionController(@NonNull Context context) {
        this.context = context.getApplicationContext();
        HandlerThread handlerThread = new HandlerThread("DefaultSessionControl");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
        delayHandler = new Handler(handlerThread.getLooper());
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(SESSION_KEY_SESSION_START_ACTION);
        intentFilter.addAction(SESSION_KEY_SESSION_FOREGROUND_ACTION);
        intentFilter.addAction(SESSION_KEY_SESSION_BACKGROUND_ACTION);
        intentFilter.addAction(SESSION_KEY_SESSION_END_ACTION);
        // Not exported, so only broadcasts from this app reach it; it mirrors the events of the
        // controller that handles activity events.
        ContextCompat.registerReceiver(context, new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The controller that handles activity events has already notified its listener
                // directly, so it skips its own broadcasts to avoid double events.
                if (null == intent || isSessionProcess) {
                    return;
                }
                String eventName = intent.getAction();
                if (TextUtils.isEmpty(eventName)) {
                    return;
                }
                switch (eventName) {
                    case SESSION_KEY_SESSION_START_ACTION:
                        String sessionId = intent.getStringExtra(SESSION_KEY_SESSION_ID);
                        // An absent or empty id is replaced by a fixed placeholder, so listeners
                        // never receive null here.
                        if (TextUtils.isEmpty(sessionId)) {
                            sessionId = "invalid session id";
                        }
                        currentSessionId = sessionId;
                        DefaultSessionController.super.startSession(sessionId);
                        break;
                    case SESSION_KEY_SESSION_FOREGROUND_ACTION:
                        DefaultSessionController.super.enterForeground();
                        break;
                    case SESSION_KEY_SESSION_BACKGROUND_ACTION:
                        DefaultSessionController.super.enterBackground();
                        break;
                    case SESSION_KEY_SESSION_END_ACTION:
                        currentSessionId = null;
                        // A missing duration extra is reported as 0.
                        long duration = intent.getLongExtra(SESSION_KEY_SESSION_DURATION, 0L);
                        DefaultSessionController.super.endSession(duration);
                        break;
                    default:
                        break;
                }
            }
        }, intentFilter, ContextCompat.RECEIVER_NOT_EXPORTED);
    }

    public static DefaultSessionController getDefault(@NonNull Context context) {
        // Double-checked locking: the volatile field and the second check under the lock yield one
        // instance, built from the first caller's context.
        if (null == sDefault) {
            synchronized (DefaultSessionController.class) {
                if (null == sDefault) {
                    sDefault = new DefaultSessionController(context);
                }
            }
        }
        return sDefault;
    }

    @Override
    @WorkerThread
    public void endSession(long sessionDuration) {
        // State is reset before notifying, so the next enterForeground sees isSessionStarted false
        // and opens a fresh session.
        sessionStartMs = 0;
        isSessionStarted = false;
        currentSessionId = null;
        super.endSession(sessionDuration);
        Intent intent = new Intent();
        intent.setAction(SESSION_KEY_SESSION_END_ACTION);
        intent.putExtra(SESSION_KEY_SESSION_DURATION, sessionDuration);
        // Kept inside this app: the ids and durations reach no other app's receiver.
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }

    @Override
    @WorkerThread
    public void enterBackground() {
        super.enterBackground();
        Intent intent = new Intent();
        intent.setAction(SESSION_KEY_SESSION_BACKGROUND_ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        // The end is only scheduled here; enterForeground cancels it if any activity starts before
        // endDelay passes.
        delayHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Duration is measured from the last startSession, so it takes in the delay; with
                // a 1000 ms delay, a start at 1000 and a last stop at 5000 report 5000 ms.
                long sessionDuration = System.currentTimeMillis() - sessionStartMs;
                endSession(sessionDuration);
            }
        }, endDelay);
    }

    @Override
    @WorkerThread
    public void enterForeground() {
        // Cancels a session end still waiting from the last background.
        delayHandler.removeCallbacksAndMessages(null);
        super.enterForeground();
        Intent intent = new Intent();
        intent.setAction(SESSION_KEY_SESSION_FOREGROUND_ACTION);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
        // On rotation the old activity stops and the new one starts within 1000 ms, so the end is
        // cancelled, the flag stays true and no new session starts.
        if (!isSessionStarted) {
            startSession(currentSessionId);
        }
    }

    public String getCurrentSessionId() {
        return currentSessionId;
    }

    void onActivityStart(String activityUniqueName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The check comes before the add, so only the first activity into an empty set
                // raises foreground; a repeated name leaves the set unchanged.
                if (currentActivities.size() == 0) {
                    enterForeground();
                }
                currentActivities.add(activityUniqueName);
            }
        });
    }

    void onActivityStop(String activityName) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Removing before the check makes the last stop raise background; a stop for a
                // name that is not in the set also raises it when the set is empty.
                currentActivities.remove(activityName);
                if (currentActivities.size() == 0) {
                    enterBackground();
                }
            }
        });
    }

    /**
     * Only later enterBackground calls use the new delay; an end already posted keeps the old one.
     */
    public void setEndDelay(int endDelay) {
        this.endDelay = endDelay;
    }

    public void setSessionProcess() {
        this.isSessionProcess = true;
    }

    @Override
    @WorkerThread
    public void startSession(@NonNull String sessionId) {
        // The argument is not used. Each call makes a new random UUID as the id and records the
        // start time that the end duration is measured from.
        sessionStartMs = System.currentTimeMillis();
        isSessionStarted = true;
        currentSessionId = UUID.randomUUID().toString();
        super.startSession(currentSessionId);
        Intent intent = new Intent();
        intent.setAction(SESSION_KEY_SESSION_START_ACTION);
        intent.putExtra(SESSION_KEY_SESSION_ID, currentSessionId);
        intent.setPackage(context.getPackageName());
        context.sendBroadcast(intent);
    }
}
