/*
 * Holds one optional session listener and passes start, end, foreground and background events on
 * to it. Subclasses call these base methods to notify it. With no listener set, each call does
 * nothing, and setting a new listener replaces the earlier one.
 */
package com.welnetra.piggy.king.free.piggysession;

import androidx.annotation.NonNull;

public abstract class AbstractSessionController {
    private ISessionListener mSessionListener;

    public void endSession(long sessionDuration) {
        if (null != mSessionListener) {
            mSessionListener.onEndSession(sessionDuration);
        }
    }

    public void enterBackground() {
        if (null != mSessionListener) {
            mSessionListener.onEnterBackground();
        }
    }

    public void enterForeground() {
        if (null != mSessionListener) {
            mSessionListener.onEnterForeground();
        }
    }

    void setSessionListener(ISessionListener sessionListener) {
        this.mSessionListener = sessionListener;
    }

    public void startSession(@NonNull String sessionId) {
        if (null != mSessionListener) {
            mSessionListener.onStartSession(sessionId);
        }
    }

}
