/*
 * Receives session lifecycle events: start with its id, end with its duration in milliseconds.
 */
package com.welnetra.piggy.king.free.piggysession;

import androidx.annotation.NonNull;

public interface ISessionListener {
    void onStartSession(@NonNull String sessionId);
    void onEndSession(long sessionDuration);
    void onEnterForeground();
    void onEnterBackground();
}
