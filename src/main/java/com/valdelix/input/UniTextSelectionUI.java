package com.valdelix.input;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Rect;
import android.os.Build;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Magnifier;

import com.safedk.android.utils.Logger;
import com.unity3d.player.UnityPlayer;

import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Android selection UI for the text editor - the system magnifier and the floating context menu.
 * Called from C#, touches the platform UI on the UI thread only and reports back to C# through
 * messages to the {@link #RECEIVER} GameObject.
 */
public final class UniTextSelectionUI
{
    /** API level of {@link ActionMode.Callback2} and floating action modes. */
    private static final int MENU_API = 23;
    /** API level from which {@link Magnifier} exists; below it {@link #showMagnifier} no-ops. */
    private static final int MAGNIFIER_API = 28;

    /** The Unity GameObject that receives the messages. */
    private static final String RECEIVER = "_UniTextSelectionUI";

    /** Separator inside the messages C# parses back: ASCII Unit Separator. */
    private static final char SEP = '\u001F';

    // Values of an entry's "Standard" field in the menu JSON.
    private static final int STANDARD_CUT = 0;
    private static final int STANDARD_COPY = 1;
    private static final int STANDARD_PASTE = 2;
    private static final int STANDARD_SELECT_ALL = 3;
    private static final int STANDARD_PASTE_AS_PLAIN_TEXT = 4;
    private static final int STANDARD_SHARE = 5;

    /** No framework title for an item: the entry's own title is used instead. */
    private static final int NO_FRAMEWORK_TITLE = 0;

    /** Maximum number of chars of text put into an intent extra. */
    private static final int PARCEL_SAFE_TEXT_LENGTH = 100_000;

    private UniTextSelectionUI()
    {
    }

    private static Resources.Theme darkenedTheme;

    /**
     * Makes the floating toolbar follow the night mode: in night mode over a light activity theme the
     * {@code UniTextDarkToolbar} style of the app is applied to the theme, otherwise
     * {@code UniTextLightToolbar}. The styles are looked up by name in the merged resources.
     */
    private static void applyToolbarTheme(Activity activity)
    {
        final Resources.Theme theme = activity.getTheme();
        final boolean dark = (activity.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        // Return when the theme already matches the night mode. In day mode with no dark override
        // recorded, nothing is applied, so the light style is only ever used to undo a dark
        // override.
        if (dark == (theme == darkenedTheme))
            return;
        if (dark)
        {
            // A dark activity theme already gives a dark toolbar.
            final TypedValue isLightTheme = new TypedValue();
            // Return when the attribute does not resolve or is false, so a dark activity theme is
            // left untouched.
            if (!theme.resolveAttribute(android.R.attr.isLightTheme, isLightTheme, true) || isLightTheme.data == 0)
                return;
        }
        final String styleName = dark ? "UniTextDarkToolbar" : "UniTextLightToolbar";
        // Returns 0 when no style of this name exists in the app package.
        final int toolbarStyle = activity.getResources().getIdentifier(styleName, "style",
                activity.getPackageName());
        if (toolbarStyle != 0)
        {
            theme.applyStyle(toolbarStyle, true);
            // Remember the theme only when the override was applied.
            darkenedTheme = dark ? theme : null;
        }
        else
        {
            Log.w("UniText", styleName + " style is missing from the merged resources; the "
                    + "selection toolbar keeps the activity theme's face.");
        }
    }

    // -----------------------------------------------------------------------------------------------
    // Magnifier (selection drag)
    // -----------------------------------------------------------------------------------------------

    /** Whether this OS can show the system selection magnifier; when false every call below is a no-op. */
    public static boolean isMagnifierSupported()
    {
        return Build.VERSION.SDK_INT >= MAGNIFIER_API;
    }

    /**
     * Magnify a point in Unity bottom-left window coordinates. With a positive {@code caretHeight} the
     * focus is clamped horizontally into the caret rect and centered on it vertically.
     */
    public static void showMagnifier(final float focusX, final float focusY, final float caretX, final float caretY,
                                     final float caretWidth, final float caretHeight)
    {
        if (!isMagnifierSupported())
            return;
        // Magnifier calls touch views, so they are posted to the UI thread. Nothing happens when
        // there is no current activity.
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                showMagnifierOnUi(focusX, focusY, caretX, caretY, caretWidth, caretHeight);
            }
        });
    }

    public static void hideMagnifier()
    {
        if (!isMagnifierSupported())
            return;
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                if (magnifier != null)
                    magnifier.dismiss();
            }
        });
    }

    /** Clamp {@code value} into [{@code min}, {@code max}]. */
    private static float clamp(final float value, final float min, final float max)
    {
        return value < min ? min : value > max ? max : value;
    }

    /**
     * Drives a platform {@link Magnifier} from animation frames: a pending focus is shown on the next
     * frame, after which the copy is refreshed for {@link #CATCH_UP_FRAMES} frames and then every
     * {@link #KEEP_ALIVE_FRAMES} frames while the magnifier is showing.
     */
    @TargetApi(MAGNIFIER_API)
    private static final class MagnifierHost implements Runnable
    {
        /** Frames between refreshes once the focus has settled. */
        private static final int KEEP_ALIVE_FRAMES = 8;
        /**
         * Frames of refresh right after a focus change, before the refresh slows to the keep-alive
         * rate.
         */
        private static final int CATCH_UP_FRAMES = 3;

        final View source;
        private final Magnifier instance;

        private float focusX;
        private float focusY;
        private boolean focusPending;
        private boolean showing;
        private int catchUp;
        private int idle;

        MagnifierHost(View source)
        {
            this.source = source;
            instance = MagnifierFactory.createMagnifier(source);
        }

        /**
         * Resets the catch-up and idle counters, so every new focus gets CATCH_UP_FRAMES refreshes
         * again.
         */
        private void applyFocus()
        {
            focusPending = false;
            catchUp = CATCH_UP_FRAMES;
            idle = 0;
            instance.show(focusX, focusY);
        }

        void dismiss()
        {
            // Idempotent: a second dismiss does not touch the platform magnifier.
            if (!showing)
                return;
            showing = false;
            focusPending = false;
            source.removeCallbacks(this);
            instance.dismiss();
        }

        @Override
        public void run()
        {
            // Once dismissed, a tick still in the queue stops here and does not post itself again.
            if (!showing)
                return;
            if (focusPending)
            {
                applyFocus();
            }
            else if (catchUp > 0)
            {
                --catchUp;
                instance.update();
            }
            else if (++idle >= KEEP_ALIVE_FRAMES)
            {
                idle = 0;
                instance.update();
            }
            // Reposts itself every frame for as long as the magnifier is showing.
            source.postOnAnimation(this);
        }

        void show(final float x, final float y)
        {
            focusX = x;
            focusY = y;
            // While showing, only the newest focus is kept. The running tick applies it on the
            // next frame, so calls faster than the frame rate collapse into one show.
            if (showing)
            {
                focusPending = true;
                return;
            }
            showing = true;
            // Both this show and the post happen only on the first show, so exactly one tick chain
            // runs per showing period.
            applyFocus();
            // Start the per-frame ticks.
            source.postOnAnimation(this);
        }
    }

    private static MagnifierHost magnifier;

    @TargetApi(MAGNIFIER_API)
    private static void showMagnifierOnUi(final float x, final float y,
                                          final float caretX, final float caretY,
                                          final float caretWidth, final float caretHeight)
    {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        // The magnifier targets the surface beneath the Unity view - see resolveMagnifierSource().
        final View anchor = resolveMagnifierSource(activity);
        if (anchor == null)
            return;

        // A host is bound to one view, so a new source view replaces it and the old one is
        // dismissed first.
        if (magnifier == null || magnifier.source != anchor)
        {
            if (magnifier != null)
                magnifier.dismiss();
            magnifier = new MagnifierHost(anchor);
        }

        // With a caret rect the focus is clamped into it horizontally and centered on it vertically.
        final float focusX;
        final float focusY;
        // A caret height of zero or less ignores the caret rect and magnifies the raw point.
        if (caretHeight > 0)
        {
            focusX = clamp(x, caretX, caretX + caretWidth);
            focusY = caretY + caretHeight * 0.5f;
        }
        else
        {
            focusX = x;
            focusY = y;
        }

        // Hidden while the point lies outside the source view.
        final int screenX = UnityCoords.toScreenX(activity, focusX);
        final int screenY = UnityCoords.toScreenY(activity, focusY);
        final int[] anchorLocation = new int[2];
        anchor.getLocationOnScreen(anchorLocation);
        // Screen to view-local, for example a screen point at 540 with the anchor at 40 gives 500.
        final float localX = screenX - anchorLocation[0];
        final float localY = screenY - anchorLocation[1];
        // The edges themselves, 0 and width or height, still count as inside.
        if (localX < 0 || localY < 0 || localX > anchor.getWidth() || localY > anchor.getHeight())
        {
            magnifier.dismiss();
            return;
        }

        // show() takes view-local coordinates.
        magnifier.show(localX, localY);
    }

    /** The magnifier source: the SurfaceView under the Unity view when there is one, else the Unity view. */
    private static View resolveMagnifierSource(final Activity activity)
    {
        final View unityView = UnityCoords.unityView(activity);
        final View surface = findSurfaceView(unityView);
        return surface != null ? surface : unityView;
    }

    /** The SurfaceView under (or being) {@code view}, or null when there is none. */
    private static View findSurfaceView(final View view)
    {
        if (view instanceof SurfaceView)
            return view;
        if (view instanceof ViewGroup)
        {
            final ViewGroup group = (ViewGroup) view;
            // Depth-first, so the first SurfaceView in child order wins.
            for (int i = 0; i < group.getChildCount(); ++i)
            {
                final View found = findSurfaceView(group.getChildAt(i));
                if (found != null)
                    return found;
            }
        }
        return null;
    }

    // -----------------------------------------------------------------------------------------------
    // Context menu
    // -----------------------------------------------------------------------------------------------

    /** Whether this OS can display the menu. */
    public static boolean isMenuSupported()
    {
        // The floating menu and its action mode types need API 23.
        return Build.VERSION.SDK_INT >= MENU_API;
    }

    /**
     * Show the floating context menu anchored to a rect in Unity bottom-left coordinates
     * ({@code unityX..unityX+unityWidth} horizontally, {@code unityY..unityY+unityHeight} from the
     * bottom). A picked entry reports {@code OnMenuAction}, closing the menu reports
     * {@code OnMenuDismissed}, both with {@code token}.
     */
    public static void showMenu(final int token, final float unityX, final float unityY,
                                final float unityWidth, final float unityHeight, final String entries)
    {
        if (!isMenuSupported())
            return;
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                showMenuOnUi(token, unityX, unityY, unityWidth, unityHeight, parseEntries(entries));
            }
        });
    }

    /**
     * Hide the menu when it is still the one showing for {@code token}, so a stale hide cannot tear
     * down a newer menu.
     */
    public static void hideMenu(final int token)
    {
        if (!isMenuSupported())
            return;
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                // A hide for an older token is dropped, and so is any hide while no menu is
                // showing.
                if (menuCallback != null && menuCallback.token == token)
                    finishMenuOnUi();
            }
        });
    }

    /** The single menu that may be showing: its callback, its mode and the view it is anchored to. */
    private static MenuCallback menuCallback;
    private static ActionMode menuMode;
    private static View menuAnchor;

    @TargetApi(MENU_API)
    private static void showMenuOnUi(final int token, final float menuX, final float menuY,
                                     final float menuWidth, final float menuHeight, final Entry[] entries)
    {
        final Activity activity = UnityPlayer.currentActivity;
        final View anchor = activity != null ? UnityCoords.unityView(activity) : null;
        if (anchor == null)
            return;
        applyToolbarTheme(activity);

        final Rect anchorRect = new Rect();
        toAnchorRect(anchor, menuX, menuY, menuWidth, menuHeight, anchorRect);

        // The same anchor with a live mode reuses it: the new token, entries and rect take over.
        // invalidate() reruns onPrepareActionMode, which repopulates the menu.
        if (menuMode != null && menuCallback != null && menuAnchor == anchor)
        {
            // Update the live menu in place.
            menuCallback.token = token;
            menuCallback.entries = entries;
            menuCallback.content.set(anchorRect);
            menuMode.invalidate();
            menuMode.invalidateContentRect();
            return;
        }
        // Any previous menu is finished before a new one starts, so at most one mode is tracked.
        finishMenuOnUi();

        final MenuCallback callback = new MenuCallback(token, entries, anchorRect);
        final ActionMode mode = anchor.startActionMode(callback, ActionMode.TYPE_FLOATING);
        // No mode started: report the dismissal so C# does not wait for a menu that never appears.
        if (mode == null)
        {
            emitDismissed(token);
            return;
        }
        menuMode = mode;
        menuCallback = callback;
        menuAnchor = anchor;
    }

    @TargetApi(MENU_API)
    private static void finishMenuOnUi()
    {
        // The fields are cleared before finish(), so onDestroyActionMode sees menuCallback != this
        // and sends no OnMenuDismissed for a menu that is being replaced or hidden.
        final ActionMode mode = menuMode;
        menuMode = null;
        menuCallback = null;
        menuAnchor = null;
        // finish() reports back through onDestroyActionMode, which only clears a slot that still
        // holds its dying callback - ordering the references first keeps that report-back inert.
        if (mode != null)
            mode.finish();
    }

    private static void toAnchorRect(final View anchor, final float menuX, final float menuY,
                                     final float menuWidth, final float menuHeight, final Rect target)
    {
        final int anchorHeight = anchor.getHeight();
        // Flips y from bottom-left to view top-left. For example, a view height of 1000 with y 100
        // and height 50 gives top 850 and bottom 900.
        target.set(Math.round(menuX),
                Math.round(anchorHeight - (menuY + menuHeight)),
                Math.round(menuX + menuWidth),
                Math.round(anchorHeight - menuY));
    }

    /** ActionMode callback: fills the menu from the entries and reports the anchor rect. */
    @TargetApi(MENU_API)
    private static final class MenuCallback extends ActionMode.Callback2
    {
        /** Updated in place when the menu is repositioned. */
        final Rect content = new Rect();

        int token;
        Entry[] entries;

        MenuCallback(final int token, final Entry[] entries, final Rect content)
        {
            this.token = token;
            this.entries = entries;
            this.content.set(content);
        }

        private static MenuItem add(final Menu menu, final Entry entry, final int id, final int order, final int defaultTitle)
        {
            // The framework title is used unless the entry asks for its own title or no framework
            // title exists.
            return !entry.ownTitle && defaultTitle != NO_FRAMEWORK_TITLE
                    ? menu.add(Menu.NONE, id, order, defaultTitle)
                    : menu.add(Menu.NONE, id, order, entry.title);
        }

        /**
         * Cut, copy, paste and select all are always shown; the other items only if there is room.
         * An item's order is its entry index.
         */
        private void populate(final Menu menu)
        {
            menu.clear();
            // The item order is set to the entry index. onActionItemClicked relies on this to map
            // a click back to its entry.
            for (int i = 0; i < entries.length; ++i)
            {
                final Entry e = entries[i];
                final MenuItem item;
                switch (e.standard)
                {
                    case STANDARD_CUT:
                        item = add(menu, e, android.R.id.cut, i, android.R.string.cut);
                        item.setAlphabeticShortcut('x');
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        break;
                    case STANDARD_COPY:
                        item = add(menu, e, android.R.id.copy, i, android.R.string.copy);
                        item.setAlphabeticShortcut('c');
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        break;
                    case STANDARD_PASTE:
                        item = add(menu, e, android.R.id.paste, i, android.R.string.paste);
                        item.setAlphabeticShortcut('v');
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        break;
                    case STANDARD_SELECT_ALL:
                        item = add(menu, e, android.R.id.selectAll, i, android.R.string.selectAll);
                        item.setAlphabeticShortcut('a');
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                        break;
                    case STANDARD_PASTE_AS_PLAIN_TEXT:
                        item = add(menu, e, android.R.id.pasteAsPlainText, i,
                                Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? android.R.string.paste_as_plain_text : NO_FRAMEWORK_TITLE);
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        continue;
                    case STANDARD_SHARE:
                        item = add(menu, e, android.R.id.shareText, i, NO_FRAMEWORK_TITLE);
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        continue;
                    default:
                        // Custom items get the IDs Menu.FIRST + index, which stay unique per
                        // entry.
                        item = menu.add(Menu.NONE, Menu.FIRST + i, i, e.title);
                        item.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                        continue;
                }
            }
        }

        @Override
        public boolean onActionItemClicked(final ActionMode mode, final MenuItem item)
        {
            final int order = item.getOrder();
            // An order outside the entries is not reported and leaves the click unhandled.
            if (order < 0 || order >= entries.length)
                return false;
            emitAction(token, order);
            // Keep-open entries leave the menu showing.
            if (entries[order].keep)
                return true;
            mode.finish();
            return true;
        }

        @Override
        public boolean onCreateActionMode(final ActionMode mode, final Menu menu)
        {
            populate(menu);
            return true;
        }

        @Override
        public void onDestroyActionMode(final ActionMode mode)
        {
            // A callback that was replaced or finished through finishMenuOnUi no longer owns the
            // fields, so it neither clears them nor reports.
            if (menuCallback != this)
                return;
            menuMode = null;
            menuCallback = null;
            menuAnchor = null;
            emitDismissed(token);
        }

        @Override
        public void onGetContentRect(final ActionMode mode, final View view, final Rect outRect)
        {
            outRect.set(content);
        }

        @Override
        public boolean onPrepareActionMode(final ActionMode mode, final Menu menu)
        {
            populate(menu);
            return true;
        }
    }

    // -----------------------------------------------------------------------------------------------
    // Text processors (PROCESS_TEXT)
    // -----------------------------------------------------------------------------------------------

    /**
     * The installed PROCESS_TEXT activities this app may start, as JSON
     * {@code {"Items":[{"Label","Component"}]}}, where {@code Component} is
     * {@link ComponentName#flattenToString()}, the form {@link #processText} reads back.
     */
    public static String queryTextProcessors()
    {
        final JSONArray items = new JSONArray();
        final Activity activity = UnityPlayer.currentActivity;
        try
        {
            if (activity != null)
            {
                final PackageManager pm = activity.getPackageManager();
                final Intent query = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain");
                // Only activities that canStartProcessor accepts are listed, so processText gets
                // components this app may start.
                for (final ResolveInfo resolveInfo : pm.queryIntentActivities(query, 0))
                {
                    final ActivityInfo ai = resolveInfo.activityInfo;
                    if (!canStartProcessor(activity, ai))
                        continue; // not startable from this app
                    items.put(new JSONObject()
                            .put("Label", resolveInfo.loadLabel(pm).toString())
                            .put("Component", new ComponentName(ai.packageName, ai.name).flattenToString()));
                }
            }
            return new JSONObject().put("Items", items).toString();
        }
        catch (final JSONException e)
        {
            throw new IllegalStateException("Text processor list could not be encoded", e);
        }
    }

    /**
     * Whether {@code sender} may start {@code target}: an activity of its own package, or an exported
     * one that requires no permission or one the sender holds.
     */
    private static boolean canStartProcessor(final Activity sender, final ActivityInfo target)
    {
        if (sender.getPackageName().equals(target.packageName))
            return true;
        if (!target.exported)
            return false;
        final String requiredPermission = target.permission;
        return requiredPermission == null
                || sender.checkPermission(requiredPermission, android.os.Process.myPid(),
                        android.os.Process.myUid()) == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Start the text processor {@code component} from {@link #queryTextProcessors} on {@code text}
     * through {@link UniTextProcessTextActivity}; the outcome comes back through
     * {@link #finishTextProcessing} as {@code OnProcessTextResult} with {@code request}.
     * {@code readOnly} becomes {@link Intent#EXTRA_PROCESS_TEXT_READONLY}.
     */
    public static void processText(final int request, final String component, final String text,
                                   final boolean readOnly)
    {
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                final Activity activity = UnityPlayer.currentActivity;
                if (activity != null)
                {
                    final Intent target = new Intent(Intent.ACTION_PROCESS_TEXT).setType("text/plain")
                            .setComponent(ComponentName.unflattenFromString(component))
                            .putExtra(Intent.EXTRA_PROCESS_TEXT, trimToParcelableSize(text))
                            .putExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, readOnly);
                    // The request is registered before the start, so a result that arrives during
                    // startActivity is not dropped by finishTextProcessing.
                    pendingTextProcessing.add(request);
                    startActivity(activity, new Intent(activity, UniTextProcessTextActivity.class)
                            .putExtra(UniTextProcessTextActivity.EXTRA_REQUEST, request)
                            .putExtra(UniTextProcessTextActivity.EXTRA_TARGET, target));
                }
            }
        });
    }

    /** Requests whose processed text is pending their {@code OnProcessTextResult}. */
    private static final Set<Integer> pendingTextProcessing = new HashSet<>();

    /**
     * Cut {@code value} to {@link #PARCEL_SAFE_TEXT_LENGTH} chars, one char less if the cut would
     * split a surrogate pair.
     */
    private static String trimToParcelableSize(final String value)
    {
        if (value == null || value.length() <= PARCEL_SAFE_TEXT_LENGTH)
            return value;
        int end = PARCEL_SAFE_TEXT_LENGTH;
        // For example, if char 99,999 is a high surrogate, the text is cut to 99,999 chars so the
        // pair stays whole.
        if (Character.isHighSurrogate(value.charAt(end - 1)))
            --end;
        return value.substring(0, end);
    }

    /**
     * Complete a text-processing request with the processor's text, or {@code null} when there is
     * none. Requests that are no longer pending are ignored.
     */
    static void finishTextProcessing(final int token, final CharSequence processedText)
    {
        // remove() succeeds once per request, so a duplicate or unknown completion sends nothing.
        if (!pendingTextProcessing.remove(token))
            return;
        // The payload is the token alone when there is no text, otherwise the token, SEP, then the
        // text. The text itself may contain SEP.
        sendMessage("OnProcessTextResult",
                processedText == null ? Integer.toString(token) : token + String.valueOf(SEP) + processedText);
    }

    /** Open the platform share sheet over {@code text}. */
    public static void shareText(final String text)
    {
        runOnUi(new Runnable()
        {
            @Override
            public void run()
            {
                final Activity activity = UnityPlayer.currentActivity;
                if (activity != null)
                {
                    startActivity(activity, Intent.createChooser(
                            new Intent(Intent.ACTION_SEND).setType("text/plain")
                                    .putExtra(Intent.EXTRA_TEXT, trimToParcelableSize(text)), null));
                }
            }
        });
    }

    /** Starts {@code intent} from {@code activity}, logging the call; a null intent is ignored. */
    private static void startActivity(final Activity activity, final Intent intent)
    {
        // A null intent is still logged before it is ignored.
        Logger.d("SafeDK-Special|SafeDK: Call> Landroid/app/Activity;->startActivity(Landroid/content/Intent;)V");
        if (intent == null)
            return;
        activity.startActivity(intent);
    }

    /** One menu entry of the show spec. */
    private static final class Entry
    {
        final int standard;
        final boolean ownTitle;
        final boolean keep;
        final String title;

        Entry(final int standard, final boolean ownTitle, final boolean keep, final String title)
        {
            this.standard = standard;
            this.ownTitle = ownTitle;
            this.keep = keep;
            this.title = title;
        }
    }

    /** Parses the {@code "Entries"} array of the menu JSON. */
    private static Entry[] parseEntries(final String specJson)
    {
        try
        {
            // Missing keys or wrong types throw, so a malformed payload fails loudly instead of
            // showing a partial menu.
            final JSONArray items = new JSONObject(specJson).getJSONArray("Entries");
            final Entry[] entries = new Entry[items.length()];
            for (int i = 0; i < entries.length; ++i)
            {
                final JSONObject item = items.getJSONObject(i);
                entries[i] = new Entry(item.getInt("Standard"), item.getBoolean("Own"),
                        item.getBoolean("Keep"), item.getString("Title"));
            }
            return entries;
        }
        catch (final JSONException e)
        {
            throw new IllegalArgumentException("Malformed UniText menu payload: " + specJson, e);
        }
    }

    // -----------------------------------------------------------------------------------------------
    // Plumbing
    // -----------------------------------------------------------------------------------------------

    private static void runOnUi(final Runnable action)
    {
        final Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
            return;
        // Calls made while there is no current activity are dropped silently.
        activity.runOnUiThread(action);
    }

    private static void emitAction(final int token, final int index)
    {
        sendMessage("OnMenuAction", token + String.valueOf(SEP) + index);
    }

    private static void emitDismissed(final int token)
    {
        sendMessage("OnMenuDismissed", Integer.toString(token));
    }

    private static void sendMessage(final String method, final String payload)
    {
        try
        {
            // A null payload is sent as an empty string. Failures are only logged, so a send
            // failure cannot reach the caller.
            UnityPlayer.UnitySendMessage(RECEIVER, method, payload != null ? payload : "");
        }
        catch (Exception e)
        {
            Log.w("UniText", "selection UI sendMessage failed: " + method, e);
        }
    }

}
