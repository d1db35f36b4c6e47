package com.unity3d.player;

import android.app.Activity;

import java.util.function.Consumer;

/**
 * Stand-in for Unity's player, the host engine that loads the plug-in and is not rebuilt here.
 * It holds the current activity and hands each message meant for a C# game object to
 * {@link #receiver}, which the example and the tests set.
 */
public final class UnityPlayer {
    public static Activity currentActivity;
    /** Gets {game object, method, message} for each UnitySendMessage; null drops them. */
    public static volatile Consumer<String[]> receiver;

    private UnityPlayer() {}

    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        final Consumer<String[]> r = receiver;
        if (r != null)
            r.accept(new String[]{gameObject, methodName, message});
    }
}
