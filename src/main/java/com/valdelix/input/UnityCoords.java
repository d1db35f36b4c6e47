package com.valdelix.input;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;

/**
 * Maps between Unity's bottom-left window coordinates and screen coordinates through the Unity
 * content view.
 */
final class UnityCoords
{
    /**
     * A shared scratch buffer: each method reads it right after getLocationOnScreen fills it.
     */
    private static final int[] loc = new int[2];

    /** The Unity content view and the activity it was resolved against - invalidated together. */
    private static View unityView;
    private static Activity unityViewActivity;

    private UnityCoords()
    {
    }

    /**
     * Height of the part of the Unity view that lies below the screen y coordinate
     * {@code imeInsetTopWindow}, clamped to [0, view height].
     */
    static int heightBelow(final Activity activity, final int imeInsetTopWindow)
    {
        final View view = resolveUnityView(activity);
        if (view == null)
            return 0;
        view.getLocationOnScreen(loc);
        final int surfaceHeight = view.getHeight();
        // Example: a view top of 200, a height of 1000 and an IME top of 900 give 200+1000-900 =
        // 300. The result is clamped to [0, 1000].
        return Math.max(0, Math.min(surfaceHeight, loc[1] + surfaceHeight - imeInsetTopWindow));
    }

    /**
     * {@link #heightBelow} for a line {@code imeBottomInset} pixels above the bottom of the root view.
     */
    static int heightBelowWindowInset(final Activity activity, final int imeBottomInset)
    {
        final View view = resolveUnityView(activity);
        if (view == null)
            return 0;
        final View content = view.getRootView();
        content.getLocationOnScreen(loc);
        // Turns a bottom inset into a screen y: the root's top plus its height minus the inset.
        return heightBelow(activity, loc[1] + content.getHeight() - imeBottomInset);
    }

    /** Drop the cached view. */
    static void reset()
    {
        unityView = null;
        unityViewActivity = null;
    }

    /**
     * The Unity content view: the first child of {@code android.R.id.content}, or the content view
     * itself when it has no children. Cached while the activity is the same and the view is attached.
     */
    private static View resolveUnityView(final Activity activity)
    {
        // A view is cached per activity and revalidated on attachment, so a new activity or a
        // detached view forces a fresh lookup.
        if (unityView != null && unityViewActivity == activity && unityView.isAttachedToWindow())
            return unityView;
        View view = activity.findViewById(android.R.id.content);
        // With no children, the content view itself is used.
        if (view instanceof ViewGroup && ((ViewGroup) view).getChildCount() > 0)
            view = ((ViewGroup) view).getChildAt(0);
        unityView = view;
        unityViewActivity = activity;
        return view;
    }

    /**
     * Map a Unity bottom-left x coordinate to a screen x coordinate through the Unity view's
     * location; unchanged when there is no view.
     */
    static int toScreenX(final Activity activity, final float unityX)
    {
        final View view = resolveUnityView(activity);
        if (view == null)
            return (int) unityX;
        view.getLocationOnScreen(loc);
        return loc[0] + (int) unityX;
    }

    /** Map a Unity bottom-left y coordinate to a screen y coordinate; unchanged when there is no view. */
    static int toScreenY(final Activity activity, final float unityY)
    {
        final View view = resolveUnityView(activity);
        if (view == null)
            return (int) unityY;
        view.getLocationOnScreen(loc);
        // Flips y: with the view at screen y 100 and a height of 1000, Unity y 300 maps to
        // 100+1000-300 = 800. The cast truncates toward zero.
        return loc[1] + view.getHeight() - (int) unityY;
    }

    /** The Unity content view itself, see {@link #resolveUnityView}. */
    static View unityView(final Activity activity)
    {
        return resolveUnityView(activity);
    }

    /** Current width of the Unity content view, or {@code 0} when there is none. */
    static int viewWidth(final Activity activity)
    {
        final View view = resolveUnityView(activity);
        return view != null ? view.getWidth() : 0;
    }
}
