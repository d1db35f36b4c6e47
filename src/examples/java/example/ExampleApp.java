/*
 * Plays the parts of the app, Unity's C# and the device against the project's session, ID,
 * text-selection and native-input code under Robolectric, and prints what each call gives back.
 * main runs the single test through JUnitCore and turns its outcome into the exit status. run
 * keeps a fixed order. Sessions and IDs need only the application. The selection UI and native
 * input need the Unity receiver hooked and a Unity-like activity published as
 * UnityPlayer.currentActivity first.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;
import android.text.InputType;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import androidx.annotation.NonNull;

import com.unity3d.player.UnityPlayer;
import com.valdelix.input.UniTextNativeInput;
import com.valdelix.input.UniTextProcessTextActivity;
import com.valdelix.input.UniTextSelectionUI;
import com.welnetra.piggy.king.free.ids.IDs;
import com.welnetra.piggy.king.free.ids.IDsProvider;
import com.welnetra.piggy.king.free.piggysession.ISessionListener;
import com.welnetra.piggy.king.free.piggysession.SessionManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;
import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * The example: under Robolectric it does what the app and Unity's C# do with the project's parts and
 * prints what comes back. Start it with {@code mvn -q test-compile exec:java}.
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleApp {

    /**
     * JUnitCore gives the test its Robolectric sandbox without a build tool's runner; each
     * failure's stack trace is printed, and the exit status is 0 only when the test passed.
     */
    public static void main(String[] args) {
        final Result result = new JUnitCore().run(ExampleApp.class);
        for (Failure failure : result.getFailures()) {
            System.out.println("example failed: " + failure.getTrace());
        }
        // Robolectric leaves a non-daemon thread running.
        System.exit(result.wasSuccessful() ? 0 : 1);
    }

    /**
     * Order matters: the receiver must be set before anything reports to Unity, and
     * currentActivity must point at the built activity before selectionUi and nativeInput, since
     * initialize throws IllegalStateException while it is null.
     */
    @Test
    public void run() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        sessions(app);
        ids(app);
        // Each message is read as object, method and argument, so it needs at least three
        // elements; the U+001F separators inside the argument print as '|' to keep the fields
        // apart.
        UnityPlayer.receiver = m -> System.out.println("unity: " + m[0] + "." + m[1] + "(" + m[2].replace('\u001f', '|') + ")");
        final UnityActivity unity = Robolectric.buildActivity(UnityActivity.class).setup().get();
        UnityPlayer.currentActivity = unity;
        selectionUi(unity);
        nativeInput(unity);
    }

    /** What Unity's C# and the device's keyboard do with the native text input. */
    private static void nativeInput(UnityActivity unity) {
        // Binds the native input to the activity just published as UnityPlayer.currentActivity;
        // every show call below relies on that binding.
        UniTextNativeInput.initialize();

        System.out.println("input: transparent session 1, typing \"hi\" then Enter");
        UniTextNativeInput.showKeyboardTransparent(1, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, true);
        // The keyboard's part: it types through the InputConnection of the view that the plug-in adds.
        final ViewGroup root = unity.findViewById(android.R.id.content);
        // The plug-in's wrapper is the content root's last child, and the view that takes typing
        // is that wrapper's first child.
        InputConnection ic = ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0)
                .onCreateInputConnection(new EditorInfo());
        // Composing "h" and then committing "hi" replaces the composition, so Unity sees a
        // composition change, the committed text and the composition's end, then Enter as a
        // key-down.
        ic.setComposingText("h", 1);
        ic.commitText("hi", 1);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        // The session must be quiesced before it is closed; closeInput throws
        // IllegalStateException otherwise.
        UniTextNativeInput.quiesceInput(1, 1, 1);
        UniTextNativeInput.closeInput(1);

        System.out.println("input: native field session 2 over \"abc\", typing \"d\"");
        // Opens session 2 as a visible native field holding "abc" with selection 3..3 at its end,
        // shown by the "system" presenter with hint "Name".
        UniTextNativeInput.showKeyboardNativeField(2, 1, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE,
                UniTextNativeInput.RETURN_KEY_DONE, false, false, false, true, false, -1, "abc", 3, 3,
                "system", "Name", "name", "");
        // The system presenter shows a field that takes no newline directly inside its frame.
        final ViewGroup presented = (ViewGroup) ((ViewGroup) root.getChildAt(root.getChildCount() - 1)).getChildAt(0);
        ic = presented.getChildAt(0).onCreateInputConnection(new EditorInfo());
        ic.commitText("d", 1);
        System.out.println("input: Unity acknowledges revision 1 with \"abcd\"");
        // Acknowledges revision 1, moving to 2, with the field's whole state after "d": text
        // "abcd" and the cursor at 4.
        UniTextNativeInput.reconcileNativeField(2, 1, 2, "abcd", 4, 4);
        UniTextNativeInput.quiesceInput(2, 1, 2);
        UniTextNativeInput.closeInput(2);
        System.out.println("input: closed");
    }

    /** Unity's activity: its content view stands for Unity's view; it keeps the action mode it shows. */
    public static class UnityActivity extends Activity {
        /**
         * The last action mode started on this activity, so selectionUi can reach the menu the
         * plug-in opened; nothing here clears it.
         */
        ActionMode actionMode;

        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // A FrameLayout lets the plug-in add its own views on top; nativeInput finds them as
            // its last child.
            setContentView(new FrameLayout(this));
        }

        @Override
        public void onActionModeStarted(ActionMode mode) {
            actionMode = mode;
        }
    }

    /** A PROCESS_TEXT activity that the example declares: it answers the text in upper case. */
    public static class UpperCaseProcessor extends Activity {
        @Override
        protected void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Locale.ROOT keeps the upper-casing independent of the device's language; the result
            // is set before finish so the caller's onActivityResult receives it.
            final String text = getIntent().getStringExtra(Intent.EXTRA_PROCESS_TEXT);
            setResult(RESULT_OK, new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, text.toUpperCase(Locale.ROOT)));
            finish();
        }
    }

    /** What Unity's C# does with the selection UI: a menu, the text processors and sharing. */
    private static void selectionUi(UnityActivity unity) throws Exception {
        // Token 1 with two entries: "Copy" takes the framework's copy id and title, and the own
        // "Define" entry, with Standard -1, takes the id Menu.FIRST plus its index.
        UniTextSelectionUI.showMenu(1, 40, 300, 200, 60, "{\"Entries\":["
                + "{\"Standard\":1,\"Own\":false,\"Keep\":false,\"Title\":\"Copy\"},"
                + "{\"Standard\":-1,\"Own\":true,\"Keep\":false,\"Title\":\"Define\"}]}");
        final Menu menu = unity.actionMode.getMenu();
        System.out.println("selection: menu shows " + menu.getItem(0).getTitle() + ", " + menu.getItem(1).getTitle()
                + "; picking " + menu.getItem(1).getTitle());
        // Picking "Define" reports its index, 1, to Unity and then the menu's dismissal.
        menu.performIdentifierAction(menu.getItem(1).getItemId(), 0);

        final ComponentName upper = new ComponentName(unity, UpperCaseProcessor.class);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        filter.addDataType("text/plain");
        // The package manager learns of the processor with a label and a PROCESS_TEXT filter for
        // text/plain, so queryTextProcessors can list it.
        shadowOf(unity.getPackageManager()).addActivityIfNotPresent(upper).nonLocalizedLabel = "Upper case";
        shadowOf(unity.getPackageManager()).addIntentFilterForActivity(upper, filter);
        // The answer is JSON whose "Items" array names each processor's "Component"; the first
        // item's component goes back to processText below.
        final String processors = UniTextSelectionUI.queryTextProcessors();
        System.out.println("selection: text processors " + processors);

        // The system's part: start the activities that the plug-in asks for and hand back the result.
        UniTextSelectionUI.processText(2, new JSONObject(processors).getJSONArray("Items").getJSONObject(0)
                .getString("Component"), "hello unity", false);
        // Building the runner from the intent the plug-in started runs its onCreate, which starts
        // the target processor for result.
        final UniTextProcessTextActivity runner = Robolectric.buildActivity(UniTextProcessTextActivity.class,
                shadowOf(unity).getNextStartedActivity()).setup().get();
        final Intent target = shadowOf(runner).getNextStartedActivityForResult().intent;
        final UpperCaseProcessor processor = Robolectric.buildActivity(UpperCaseProcessor.class, target).setup().get();
        // Handing back the processor's result code and intent makes the runner pass "HELLO UNITY"
        // to UniTextSelectionUI.finishTextProcessing and finish.
        shadowOf(runner).receiveResult(target, shadowOf(processor).getResultCode(), shadowOf(processor).getResultIntent());

        UniTextSelectionUI.shareText("shared text");
        // shareText starts a chooser whose EXTRA_INTENT carries the shared text as EXTRA_TEXT.
        final Intent chooser = shadowOf(unity).getNextStartedActivity();
        System.out.println("selection: share started " + chooser.getAction() + " over "
                + chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getStringExtra(Intent.EXTRA_TEXT));
    }

    /** The app's part for sessions: init, a listener, one activity that starts and stops. */
    private static void sessions(Application app) {
        SessionManager.getInstance().init(app);
        SessionManager.getInstance().setEndDelay(1_000);
        SessionManager.getInstance().addSessionListener(new ISessionListener() {
            @Override
            public void onStartSession(@NonNull String sessionId) {
                System.out.println("session: start " + sessionId);
            }

            @Override
            public void onEndSession(long sessionDuration) {
                System.out.println("session: end after " + sessionDuration + " ms");
            }

            @Override
            public void onEnterForeground() {
                System.out.println("session: foreground");
            }

            @Override
            public void onEnterBackground() {
                System.out.println("session: background");
            }
        });
        final ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).setup();
        // Idling for 0 ms runs only what the session thread has due now, so that work has run
        // before the current id is read.
        idleSessionThread(0);
        System.out.println("session: current id " + SessionManager.getInstance().getCurrentSessionId());
        activity.pause().stop();
        // Moving the clock on by 1 000 ms, the same as the end delay set above, makes due whatever
        // the thread scheduled within that delay after the stop.
        idleSessionThread(1_000);
        System.out.println("session: current id " + SessionManager.getInstance().getCurrentSessionId());
    }

    /** Runs what the session controller's thread has due once the clock has moved on by {@code ms}. */
    private static void idleSessionThread(long ms) {
        // Only the looper whose thread is named "DefaultSessionControl" is advanced; when no such
        // thread exists, nothing runs.
        for (Looper looper : ShadowLooper.getAllLoopers()) {
            if ("DefaultSessionControl".equals(looper.getThread().getName())) {
                shadowOf(looper).idleFor(Duration.ofMillis(ms));
            }
        }
    }

    /** The app's part for IDs: the device's Android ID, the provider its process starts, then init. */
    private static void ids(Application app) throws InterruptedException {
        // A fixed Android ID is written into the settings before the provider or init can read it.
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "9774d56d682e549c");
        // getType is called only to reach the provider at IDsProvider.getUri before init; its
        // result is discarded.
        app.getContentResolver().getType(IDsProvider.getUri(app));
        IDs.instance.init(app);
        // The callback only counts the latch down; await waits at most 10 s and its result is
        // ignored, so the prints run even if the callback never came.
        final CountDownLatch fetched = new CountDownLatch(1);
        IDs.instance.getAppInstallIDAsync(val -> fetched.countDown());
        fetched.await(10, TimeUnit.SECONDS);
        System.out.println("ids: device install id " + IDs.instance.getDeviceInstallId());
        System.out.println("ids: CUID " + IDs.instance.getCUID());
        System.out.println("ids: GAID " + IDs.instance.getGAID());
        System.out.println("ids: app install id " + IDs.instance.getAppInstallID());
    }
}
