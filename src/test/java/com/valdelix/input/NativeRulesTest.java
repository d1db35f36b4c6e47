/*
 * Checks two rules of native input. Acknowledgements of a native field must follow the revision
 * Unity was sent. Deleting around the cursor widens any span that would split a surrogate pair.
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
public class NativeRulesTest {

    @Test
    public void acknowledgementsMustFollowTheInFlightRevision() {
        final UnityHost host = UnityHost.start();
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardNativeField(5, 1, 3, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE,
                UniTextNativeInput.RETURN_KEY_DONE, false, false, false, true, false, -1, "", 0, 0, "system", "", "", "");
        final InputConnection ic = host.nativeField().onCreateInputConnection(new EditorInfo());
        ic.commitText("a", 1);
        ic.commitText("b", 1);
        UnityHost.take();

        // While "a" is in flight, an acknowledgement from revision 2 is refused.
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.reconcileNativeField(5, 2, 4, null, 1, 1));
        UniTextNativeInput.reconcileNativeField(5, 0, 4, null, 1, 1);
        UniTextNativeInput.reconcileNativeField(5, 1, 2, null, 1, 1);
        // The acknowledgements from 0 and from 1 with null text release nothing; only the one
        // below, carrying "a", sends the held "b".
        assertEquals(Collections.emptyList(), UnityHost.take());
        UniTextNativeInput.reconcileNativeField(5, 1, 4, "a", 1, 1);
        assertEquals(Arrays.asList("OnNativeFieldEdit 5|2|4|1|0|2|2|b"), UnityHost.take());
        UniTextNativeInput.abortInput(5);
    }

    @Test
    public void deletingAroundTheCursorKeepsSurrogatePairsWhole() {
        final UnityHost host = UnityHost.start();
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(6, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, false);
        // The text is 'a', a surrogate pair, 'b' and another pair: six UTF-16 units, with the
        // cursor at 6.
        UniTextNativeInput.setTextContext(1, 0, "a\uD83D\uDE00b\uD83D\uDE00", 0, 6, 6, false);
        final InputConnection ic = host.inputView().onCreateInputConnection(new EditorInfo());
        ic.deleteSurroundingTextInCodePoints(1, 0);
        ic.deleteSurroundingText(1, 0);
        ic.setSelection(1, 1);
        ic.deleteSurroundingText(0, 1);

        // Deleting one code point before 6 removes units 4..6. One unit before 4 removes only the
        // 'b' at 3. One unit after 1 would split a pair, so both its units, 1..3, go.
        assertEquals(Arrays.asList("OnTextReplacement 6|1|1|1|4|2|", "OnTextReplacement 6|1|2|1|3|1|",
                "OnSelectionChanged 6|1|3|1|1|1", "OnTextReplacement 6|1|4|1|1|2|"), UnityHost.take());
        UniTextNativeInput.abortInput(6);
    }
}
