package com.valdelix.input;

import android.app.Activity;
import android.os.Bundle;
import android.view.ActionMode;
import android.view.SurfaceView;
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
