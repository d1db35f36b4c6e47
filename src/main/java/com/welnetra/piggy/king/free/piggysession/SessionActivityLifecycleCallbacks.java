/*
 * Reports each activity start and stop to SessionProvider through a synchronous provider call, so
 * the provider's controller sees the events of activities in any process. Activities whose class
 * name is in the given list are skipped. The other lifecycle callbacks do nothing.
 */
package com.welnetra.piggy.king.free.piggysession;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import java.util.HashSet;
import java.util.List;

public final class SessionActivityLifecycleCallbacks implements Application.ActivityLifecycleCallbacks {
    /**
     * Excluded class names; the constructor copies the list into a new set, so later changes to
     * the list have no effect.
     */
    private final HashSet<String> mActivityClassNames;

    public SessionActivityLifecycleCallbacks(List<String> activityClassNames) {
        mActivityClassNames = new HashSet<>(activityClassNames);
    }

    private static String getActivityUniqueName(Activity activity) {
        // Class name plus identity hash in hex, so two live instances of one class, as during
        // recreation, count as separate entries.
        return activity.getClass().getName() + "@" + Integer.toHexString(System.identityHashCode(activity));
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        String activityName = getActivityUniqueName(activity);
        // Matches the plain class name, not the unique name, so every instance of an excluded
        // class is skipped.
        if (mActivityClassNames.contains(activity.getClass().getName())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(SessionProvider.EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME, activityName);
        // Blocks until the provider answers; ContentProviderUtils retries on a null result and
        // yields an empty Bundle on failure.
        ContentProviderUtils.call(activity, SessionProvider.createContentUri(activity), SessionProvider.CALL_SESSION_ON_ACTIVITY_START, null, bundle);
    }

    @Override
    public void onActivityStopped(Activity activity) {
        String activityName = getActivityUniqueName(activity);
        if (mActivityClassNames.contains(activity.getClass().getName())) {
            return;
        }
        Bundle bundle = new Bundle();
        bundle.putString(SessionProvider.EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME, activityName);
        ContentProviderUtils.call(activity, SessionProvider.createContentUri(activity), SessionProvider.CALL_SESSION_ON_ACTIVITY_STOP, null, bundle);
    }

}
