/*
 * Walks one native-field session through its acknowledgement protocol: each change the field makes
 * reaches Unity only after the one before it is reconciled. updateNativeField and focusNativeField
 * then reshape and refocus the live field.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeFieldTest {

    @Test
    public void nativeFieldEditsGoOutOneAtATimeUntilAcknowledged() {
        final UnityHost host = UnityHost.start();
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardNativeField(2, 1, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE,
                UniTextNativeInput.RETURN_KEY_DONE, false, false, false, true, false, -1, "abc", 3, 3,
                "system", "Name", "name-field", "");
        final EditText field = host.nativeField();
        assertEquals("abc Name", field.getText() + " " + field.getHint());

        final InputConnection ic = field.onCreateInputConnection(new EditorInfo());
        ic.commitText("d", 1);
        ic.commitText("e", 1);
        // Only the "d" edit goes out; "e" is held until Unity reconciles revision 1.
        assertEquals(Arrays.asList("OnNativeFieldEdit 2|1|1|3|0|4|4|d"), UnityHost.take());
        UniTextNativeInput.reconcileNativeField(2, 1, 2, "abcd", 4, 4);
        assertEquals(Arrays.asList("OnNativeFieldEdit 2|2|2|4|0|5|5|e"), UnityHost.take());
        UniTextNativeInput.reconcileNativeField(2, 2, 3, "abcde", 5, 5);
        ic.setSelection(1, 2);
        // A null text acknowledges without replacing the field's text, as the final "axcde" shows.
        UniTextNativeInput.reconcileNativeField(2, 3, 4, null, 1, 2);
        ic.setComposingText("x", 1);
        UniTextNativeInput.reconcileNativeField(2, 4, 5, null, 2, 2);
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);
        UniTextNativeInput.reconcileNativeField(2, 5, 6, null, 2, 2);
        UniTextNativeInput.reconcileNativeField(2, 6, 7, null, 2, 2);
        // Each reconcile releases exactly one held change, in the order selection, composition,
        // edit, composition end and editor action.
        assertEquals(Arrays.asList("OnNativeFieldSelection 2|3|3|1|2",
                "OnNativeFieldComposition 2|4|4|0|1|1|1|x",
                "OnNativeFieldEdit 2|5|5|1|1|2|2|x",
                "OnNativeFieldComposition 2|6|6|1|1|1|-1|",
                "OnNativeFieldAction 2|7|7|0|submit"), UnityHost.take());
        // Composing "x" over the selection 1..2 replaced the "b" of "abcde".
        assertEquals("axcde", field.getText().toString());

        UniTextNativeInput.updateNativeField(2, 8, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_GO,
                UniTextNativeInput.RETURN_KEY_GO, false, false, false, true, false, -1, "system", "Other",
                "name-field", "");
        field.clearFocus();
        UniTextNativeInput.focusNativeField(2, 2);
        // The update changed the hint to "Other" and the action to GO, and focusNativeField gave
        // focus back after clearFocus.
        assertEquals("Other " + EditorInfo.IME_ACTION_GO + " true", field.getHint() + " "
                + (field.getImeOptions() & EditorInfo.IME_MASK_ACTION) + " " + field.isFocused());
    }
}
