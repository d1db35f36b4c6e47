/*
 * Single app-wide entry point that wires the session parts together and fans controller events out
 * to registered listeners. init registers the activity callbacks, makes this manager the
 * controller's listener and calls the provider. Each ISessionListener method then forwards to
 * every added listener in the order they were added. The other methods reach the controller built
 * from the stored application.
 */
package com.welnetra.piggy.king.free.piggysession;

import android.app.Application;
import android.content.Context;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class SessionManager implements ISessionListener {
    private final List<ISessionListener> listeners = new ArrayList<>();
    /**
     * Null until init, and also serves as init's run-once guard.
     */
    private Context application;

    private SessionManager() {
    }

    public static SessionManager getInstance() {
        return InstanceHolder.INSTANCE;
    }

    public void addSessionListener(ISessionListener sessionListener) {
        // Shares its lock with dispatch, so a listener added during a dispatch waits until it
        // ends; a listener added twice is called twice.
        synchronized (this) {
            listeners.add(sessionListener);
        }
    }

    public String getCurrentSessionId() {
        synchronized (this) {
            // Needs init, or an earlier getDefault, to have run first, since the controller is
            // built from this context.
            return DefaultSessionController.getDefault(application).getCurrentSessionId();
        }
    }

    public void init(Application application) {
        if (null != this.application) {
            return;
        }
        this.application = application;
        // Empty exclusion list, so every activity is counted.
        application.registerActivityLifecycleCallbacks(new SessionActivityLifecycleCallbacks(Collections.emptyList()));
        // Set callback
        DefaultSessionController.getDefault(application).setSessionListener(this);
        // Calling the provider makes the system start the process that hosts it if that process is
        // not already running.
        ContentProviderUtils.call(application, SessionProvider.createContentUri(application), SessionProvider.CALL_SESSION_PROVIDER_INIT, null, null);
    }

    @Override
    public void onEndSession(long sessionDuration) {
        synchronized (this) {
            for (ISessionListener listener : listeners) {
                listener.onEndSession(sessionDuration);
            }
        }
    }

    @Override
    public void onEnterBackground() {
        synchronized (this) {
            for (ISessionListener listener : listeners) {
                listener.onEnterBackground();
            }
        }
    }

    @Override
    public void onEnterForeground() {
        synchronized (this) {
            for (ISessionListener listener : listeners) {
                listener.onEnterForeground();
            }
        }
    }

    @Override
    public void onStartSession(@NonNull String sessionId) {
        synchronized (this) {
            for (ISessionListener listener : listeners) {
                listener.onStartSession(sessionId);
            }
        }
    }

    public void setEndDelay(int endDelay) {
        DefaultSessionController.getDefault(application).setEndDelay(endDelay);
    }

    /**
     * Holder idiom: INSTANCE is created on the first getInstance call through class loading.
     */
    private static class InstanceHolder {
        static SessionManager INSTANCE = new SessionManager();
    }

}
