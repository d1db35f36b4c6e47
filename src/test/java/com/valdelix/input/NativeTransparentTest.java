/*
 * Types through the transparent receiver's InputConnection. Checks that the receiver takes Unity's
 * field rectangle and text context, and that each keyboard action reaches Unity as one numbered
 * message.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;

import android.text.InputType;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class NativeTransparentTest {

    @Test
    public void typingThroughTheInputConnectionReachesUnity() {
        final UnityHost host = UnityHost.start();
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(1, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, true);
        // The context "hi" begins at offset 10 with the cursor at 12, so local positions map to
        // Unity's by adding 10.
        UniTextNativeInput.setTextContext(3, 0, "hi", 10, 12, 12, false);
        UniTextNativeInput.setInputFieldRect(10, 20, 200, 40);
        final View receiver = host.inputView();
        final FrameLayout.LayoutParams rect = (FrameLayout.LayoutParams) receiver.getLayoutParams();
        // The field rectangle 10, 20, 200, 40 becomes a 200 by 40 receiver with left margin 10.
        assertEquals(Arrays.asList(200, 40, 10), Arrays.asList(rect.width, rect.height, rect.leftMargin));

        final InputConnection ic = receiver.onCreateInputConnection(new EditorInfo());
        assertEquals("hi", ic.getTextBeforeCursor(10, 0).toString());
        ic.setComposingText("yo", 1);
        ic.commitText("you", 1);
        ic.setSelection(0, 2);
        ic.commitText("", 1);
        ic.sendKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        ic.performEditorAction(EditorInfo.IME_ACTION_DONE);

        // Selecting 0..2 locally is reported as 10..12, and committing "" over it replaces those 2
        // units; the third field counts the messages from 1 to 7.
        assertEquals(Arrays.asList("_UniTextNativeInput OnCompositionChanged 1|1|1|2|0,2,0|yo",
                "_UniTextNativeInput OnTextInput 1|1|2|you",
                "_UniTextNativeInput OnCompositionEnded 1|1|3|",
                "_UniTextNativeInput OnSelectionChanged 1|1|4|3|10|12",
                "_UniTextNativeInput OnTextReplacement 1|1|5|3|10|2|",
                "_UniTextNativeInput OnKeyDown 1|1|6|25|0",
                "_UniTextNativeInput OnTextAction 1|1|7|submit"), UnityHost.messages);
    }
}
