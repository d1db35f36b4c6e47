/*
 * Checks custom native-field presenters: a registered one hosts the EditText in its own view and
 * is driven through create, update, layout and destroy. Unknown ids, ids with stray spaces and the
 * reserved "system" id are refused.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;

import android.app.Activity;
import android.text.InputType;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NativePresenterTest {

    /** A presenter of the game's own: the field inside a frame. */
    static final class FramedPresenter implements UniTextNativeInput.NativeFieldPresenter {
        /**
         * Records each call in order, with the presenter data where the call receives it.
         */
        final List<String> calls = new ArrayList<>();

        @Override
        public View create(Activity activity, EditText nativeInput, UniTextNativeInput.NativeFieldContext context,
                           UniTextNativeInput.NativeFieldPresentation presentation) {
            calls.add("create " + presentation.getPresenterData());
            final FrameLayout frame = new FrameLayout(activity);
            // The returned frame holds the field; the test then finds that frame in the host's
            // input-view slot.
            frame.addView(nativeInput);
            return frame;
        }

        @Override
        public void update(View view, EditText nativeInput, UniTextNativeInput.NativeFieldContext context,
                           UniTextNativeInput.NativeFieldPresentation presentation) {
            calls.add("update " + presentation.getPresenterData());
        }

        @Override
        public void layout(View view, EditText nativeInput, int visibleLeft, int visibleTop, int visibleRight,
                           int visibleBottom, int accessoryOffset) {
            calls.add("layout");
        }

        @Override
        public void destroy(View view, EditText nativeInput) {
            calls.add("destroy");
        }
    }

    /**
     * Shows a native field with no text, the given presenter and presenter data "red".
     */
    private static void show(int sessionId, String presenterId) {
        UniTextNativeInput.showKeyboardNativeField(sessionId, 1, 1, InputType.TYPE_CLASS_TEXT,
                EditorInfo.IME_ACTION_DONE, UniTextNativeInput.RETURN_KEY_DONE, false, false, false, true, false, -1,
                "", 0, 0, presenterId, "", "", "red");
    }

    @Test
    public void registeredPresenterHostsTheNativeField() {
        final UnityHost host = UnityHost.start();
        UniTextNativeInput.initialize();
        final FramedPresenter framed = new FramedPresenter();
        UniTextNativeInput.registerNativeFieldPresenter("framed", framed);
        show(3, "framed");
        // The field's parent is the input view, so the frame that create returned took the input
        // view's place.
        assertSame(host.inputView(), host.nativeField().getParent());
        host.nativeField().onCreateInputConnection(new EditorInfo()).commitText("x", 1);
        // Typing still reaches Unity as an edit when a custom presenter hosts the field.
        assertEquals(Arrays.asList("OnNativeFieldEdit 3|1|1|0|0|1|1|x"), UnityHost.take());

        UniTextNativeInput.updateNativeField(3, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE,
                UniTextNativeInput.RETURN_KEY_DONE, false, false, false, true, false, -1, "framed", "", "", "blue");
        UniTextNativeInput.abortInput(3);
        // Showing runs create, update and layout with "red"; updateNativeField repeats update and
        // layout with "blue"; abortInput ends with destroy.
        assertEquals(Arrays.asList("create red", "update red", "layout", "update blue", "layout", "destroy"), framed.calls);
    }

    @Test
    public void unknownOrReservedPresenterIdsAreRefused() {
        final UnityHost host = UnityHost.start();
        UniTextNativeInput.initialize();
        assertThrows(IllegalArgumentException.class, () -> show(4, "missing"));
        // A leading space makes the id unusable, just like an unknown one.
        assertThrows(IllegalArgumentException.class, () -> show(4, " framed"));
        assertThrows(IllegalArgumentException.class,
                () -> UniTextNativeInput.registerNativeFieldPresenter("system", new FramedPresenter()));
        // The refused calls leave no presenter view behind: the input view is still the
        // SurfaceView.
        assertEquals("SurfaceView", host.inputView().getClass().getSimpleName());
    }
}
