/*
 * Feeds IME window insets to Unity's content view and checks which keyboard events reach Unity
 * while a transparent session is shown.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;

import android.graphics.Insets;
import android.text.InputType;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeKeyboardTest {

    /** The device's part: the IME window's insets as the system hands them to the content view. */
    private static void imeInsets(View content, boolean visible, int bottom) {
        // Only the IME inset's bottom edge and its visibility are set, as the system would do for
        // a keyboard of that height.
        content.dispatchApplyWindowInsets(new WindowInsets.Builder()
                .setInsets(WindowInsets.Type.ime(), Insets.of(0, 0, 0, bottom))
                .setVisible(WindowInsets.Type.ime(), visible).build());
    }

    @Test
    public void keyboardShowingAndHidingIsReportedWhileASessionIsShown() {
        final UnityHost host = UnityHost.start();
        final View content = host.findViewById(android.R.id.content);
        final int width = content.getWidth();
        UniTextNativeInput.initialize();
        imeInsets(content, true, 300);
        UniTextNativeInput.showKeyboardTransparent(1, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, true);
        imeInsets(content, true, 300);
        imeInsets(content, false, 0);
        UniTextNativeInput.abortInput(1);
        imeInsets(content, true, 300);

        // Each event carries the content view's width and the IME height, 300 while visible and 0
        // once hidden; the insets dispatched after abortInput add no fifth event.
        assertEquals(Arrays.asList("OnKeyboardEvent 0|0|0|" + width + "|300|0|3|0|0",
                "OnKeyboardEvent 2|0|0|" + width + "|300|0|3|0|0",
                "OnKeyboardEvent 3|0|0|" + width + "|0|0|3|0|0",
                "OnKeyboardEvent 4|0|0|" + width + "|0|0|3|0|0"), UnityHost.take());
    }
}
