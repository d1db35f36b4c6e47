/*
 * Exercises the static selection helpers a Unity host calls: the magnifier, listing
 * text-processing apps, running one, and sharing text. Each test starts a fresh UnityHost, which
 * clears the recorded messages and points UnityPlayer's receiver and current activity at itself,
 * so later calls land on that host. Results are read through Robolectric shadows: the magnifier
 * calls RecordingMagnifier logs, the intents the host or the process-text activity start, and the
 * messages that reach Unity, with the field separator shown as '|'.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SelectionToolsTest {

    /**
     * Given y counts up from the bottom of the content view, so each expected y is the view height
     * minus the given y: 200 is logged as height - 200.
     */
    @Test
    @Config(shadows = RecordingMagnifier.class)
    public void magnifierFollowsTheFocusInsideTheUnityView() {
        final UnityHost host = UnityHost.start();
        // The magnifier refreshes every frame: frames come only as the clock moves on.
        ShadowChoreographer.setPaused(true);
        // Read after start() has laid the view out; every expected y below is derived from it.
        final int height = host.findViewById(android.R.id.content).getHeight();
        assertTrue(UniTextSelectionUI.isMagnifierSupported());

        UniTextSelectionUI.showMagnifier(100, 200, 0, 0, 0, 0);
        // With a caret rect the focus is clamped into it and centred on it.
        UniTextSelectionUI.showMagnifier(500, 200, 10, 50, 80, 40);
        // Trace of the call above: x 500 is clamped to the rect's right edge 10 + 80 = 90, and y
        // becomes the rect's middle 50 + 40 / 2 = 70, so the log shows 90,(height - 70). The
        // paused clock then moves on 20 ms so frame work due by then can run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        // A y of -10 puts the focus below the view's bottom edge, and the expected record for this
        // call is a dismiss rather than a show.
        UniTextSelectionUI.showMagnifier(100, -10, 0, 0, 0, 0);
        // After that dismiss, a plain point is expected to be shown again, unclamped.
        UniTextSelectionUI.showMagnifier(100, 200, 0, 0, 0, 0);
        UniTextSelectionUI.hideMagnifier();
        // Five records for four shows and one hide, because the out-of-view show was logged as a
        // dismiss.
        assertEquals(Arrays.asList("show 100," + (height - 200), "show 90," + (height - 70), "dismiss",
                "show 100," + (height - 200), "dismiss"), RecordingMagnifier.calls);
    }

    /**
     * Only the exported processor is expected in the JSON list, labelled with the last part of its
     * class name; its component is flattened, with the slash written as \/.
     */
    @Test
    public void textProcessorIsListedAndRunsThroughTheProcessTextActivity() throws Exception {
        final UnityHost host = UnityHost.start();
        final ComponentName processor = new ComponentName("com.example.words", "com.example.words.Upper");
        addProcessor(host, processor, true);
        addProcessor(host, new ComponentName("com.example.words", "com.example.words.Hidden"), false);
        assertEquals("{\"Items\":[{\"Label\":\"Upper\",\"Component\":\"com.example.words\\/com.example.words.Upper\"}]}",
                UniTextSelectionUI.queryTextProcessors());

        // Request 5, read-only: the host should start UniTextProcessTextActivity, which the test
        // builds from that intent and which then starts the processor for a result.
        UniTextSelectionUI.processText(5, processor.flattenToString(), "hello", true);
        final UniTextProcessTextActivity runner = Robolectric.buildActivity(UniTextProcessTextActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        final Intent target = shadowOf(runner).getNextStartedActivityForResult().intent;
        assertEquals(processor, target.getComponent());
        assertEquals("hello", target.getStringExtra(Intent.EXTRA_PROCESS_TEXT));
        assertTrue(target.getBooleanExtra(Intent.EXTRA_PROCESS_TEXT_READONLY, false));
        // An OK result carrying HELLO should finish the runner and send Unity the request ID and
        // the text, joined by the separator shown here as '|'.
        shadowOf(runner).receiveResult(target, Activity.RESULT_OK, new Intent().putExtra(Intent.EXTRA_PROCESS_TEXT, "HELLO"));

        assertTrue(runner.isFinishing());
        assertEquals(Arrays.asList("_UniTextSelectionUI OnProcessTextResult 5|HELLO"), UnityHost.messages);
    }

    /**
     * A cancelled result with no data still reports request 6, with no separator or text, and a
     * later finishTextProcessing for the same ID adds no second message.
     */
    @Test
    public void processorWithoutTextReportsTheRequestAloneAndOnlyOnce() throws Exception {
        final UnityHost host = UnityHost.start();
        final ComponentName processor = new ComponentName("com.example.words", "com.example.words.Upper");
        addProcessor(host, processor, true);
        UniTextSelectionUI.processText(6, processor.flattenToString(), "hello", false);
        final UniTextProcessTextActivity runner = Robolectric.buildActivity(UniTextProcessTextActivity.class,
                shadowOf(host).getNextStartedActivity()).setup().get();
        shadowOf(runner).receiveResult(shadowOf(runner).getNextStartedActivityForResult().intent,
                Activity.RESULT_CANCELED, null);
        UniTextSelectionUI.finishTextProcessing(6, "late");

        assertEquals(Arrays.asList("_UniTextSelectionUI OnProcessTextResult 6"), UnityHost.messages);
    }

    /**
     * Registers component in the package manager shadow as an ACTION_PROCESS_TEXT handler for
     * text/plain. The label is the class name after the package and its dot, so
     * com.example.words.Upper gives Upper. The tests expect only exported handlers to be listed.
     */
    private static void addProcessor(Activity host, ComponentName component, boolean exported) throws Exception {
        final ActivityInfo info = shadowOf(host.getPackageManager()).addActivityIfNotPresent(component);
        info.exported = exported;
        info.nonLocalizedLabel = component.getClassName().substring(component.getPackageName().length() + 1);
        final IntentFilter filter = new IntentFilter(Intent.ACTION_PROCESS_TEXT);
        filter.addDataType("text/plain");
        shadowOf(host.getPackageManager()).addIntentFilterForActivity(component, filter);
    }

    /**
     * Sharing should go through a chooser whose EXTRA_INTENT is an ACTION_SEND carrying the text.
     */
    @Test
    public void shareTextStartsTheChooser() {
        final Activity host = UnityHost.start();
        UniTextSelectionUI.shareText("hello");
        final Intent chooser = shadowOf(host).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        final Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }
}
