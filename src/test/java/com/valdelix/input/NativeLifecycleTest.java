/*
 * Checks how sessions end. closeInput is refused until that same session is quiesced, and
 * quiescing flushes the pending composition and stops later input. abortInput tears a native-field
 * session down at once, with no quiesce and no messages.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class NativeLifecycleTest {

    @Test
    public void quiesceThenCloseReleasesAndAbortTearsDownWithoutQuiesce() {
        final UnityHost host = UnityHost.start();
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(1, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, false);
        final InputConnection ic = host.inputView().onCreateInputConnection(new EditorInfo());
        ic.setComposingText("ab", 1);
        // Clears the messages so far, so the assertion below sees only what the quiesce produces.
        UnityHost.take();

        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.closeInput(1));
        // Session id 0 is refused as an argument error, unlike the state error above.
        assertThrows(IllegalArgumentException.class, () -> UniTextNativeInput.closeInput(0));
        UniTextNativeInput.quiesceInput(1, 1, 5);
        ic.commitText("z", 1);
        // The composition "ab" is committed and ended before the quiesce message, and the "z"
        // typed afterwards never reaches Unity.
        assertEquals(Arrays.asList("OnTextInput 1|1|2|ab", "OnCompositionEnded 1|1|3|",
                "OnNativeInputQuiesced 1|1|4|1|5"), UnityHost.take());
        // closeInput must name the quiesced session; 2 is refused.
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.closeInput(2));
        UniTextNativeInput.closeInput(1);
        assertEquals("SurfaceView", host.inputView().getClass().getSimpleName());

        UniTextNativeInput.showKeyboardNativeField(2, 1, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE,
                UniTextNativeInput.RETURN_KEY_DONE, false, false, false, true, false, -1, "", 0, 0, "system", "", "", "");
        host.nativeField().onCreateInputConnection(new EditorInfo()).commitText("q", 1);
        UnityHost.take();
        UniTextNativeInput.abortInput(2);
        assertEquals("SurfaceView", host.inputView().getClass().getSimpleName());
        assertEquals(Collections.emptyList(), UnityHost.take());
    }
}
