package com.valdelix.input;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Test helper standing in for Unity's activity: a content view over a SurfaceView, the messages that
 * reach C# and the action modes the window starts.
 */
public class UnityHost extends Activity {
    static final List<String> messages = Collections.synchronizedList(new ArrayList<>());
    ActionMode actionMode;

    /** Starts a host activity, makes it Unity's current one and records what Unity receives. */
    static UnityHost start() {
        messages.clear();
        UnityPlayer.receiver = m -> messages.add(m[0] + " " + m[1] + " " + m[2].replace('\u001f', '|'));
        final UnityHost host = Robolectric.buildActivity(UnityHost.class).setup().get();
        UnityPlayer.currentActivity = host;
        return host;
    }

    /** The messages received since the last call, with the game object's name left out. */
    static List<String> take() {
        final List<String> taken = new ArrayList<>();
        for (String message : messages) {
            taken.add(message.substring(message.indexOf(' ') + 1));
        }
        messages.clear();
        return taken;
    }

    /** The view that the plug-in shows for input: the child of the container it adds over Unity's view. */
    View inputView() {
        final ViewGroup content = findViewById(android.R.id.content);
        return ((ViewGroup) content.getChildAt(content.getChildCount() - 1)).getChildAt(0);
    }

    /** The EditText that the shown native field holds. */
    EditText nativeField() {
        return findEditText(inputView());
    }

    private static EditText findEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            final EditText found = findEditText(((ViewGroup) view).getChildAt(i));
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final FrameLayout unityView = new FrameLayout(this);
        unityView.addView(new SurfaceView(this));
        setContentView(unityView);
    }

    @Override
    public void onActionModeStarted(ActionMode mode) {
        actionMode = mode;
    }

    @Override
    public void onActionModeFinished(ActionMode mode) {
        actionMode = null;
    }
}
