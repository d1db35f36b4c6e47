/*
 * Checks that native input binds to UnityPlayer.currentActivity: with none, initialize and
 * abortInput throw IllegalStateException, and after a second host starts, initialize moves the key
 * receiver to it.
 */
package com.valdelix.input;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.text.InputType;
import android.view.inputmethod.EditorInfo;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NativeBindTest {

    @Test
    public void initializeBindsToUnitysActivityAndAdoptsTheNextOne() {
        UnityPlayer.currentActivity = null;
        assertThrows(IllegalStateException.class, UniTextNativeInput::initialize);
        assertThrows(IllegalStateException.class, () -> UniTextNativeInput.abortInput(1));

        final UnityHost first = UnityHost.start();
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(1, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, false);
        // A transparent session puts a KeyReceiverView in the host's input-view slot.
        assertEquals("KeyReceiverView", first.inputView().getClass().getSimpleName());
        UniTextNativeInput.abortInput(1);

        final UnityHost second = UnityHost.start();
        UniTextNativeInput.initialize();
        UniTextNativeInput.showKeyboardTransparent(2, 1, InputType.TYPE_CLASS_TEXT, EditorInfo.IME_ACTION_DONE, false);
        assertEquals("KeyReceiverView", second.inputView().getClass().getSimpleName());
        // The first host keeps its SurfaceView; the new session's key receiver goes only into the
        // second host.
        assertEquals("SurfaceView", first.inputView().getClass().getSimpleName());
    }
}
