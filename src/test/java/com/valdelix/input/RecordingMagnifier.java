package com.valdelix.input;

import android.widget.Magnifier;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.List;

/**
 * Test shadow of the platform magnifier, whose window needs a device's renderer: it records the
 * focus points it is shown at and its dismissals.
 */
@Implements(Magnifier.class)
public class RecordingMagnifier {
    static final List<String> calls = new ArrayList<>();

    @Implementation
    protected void show(float sourceCenterX, float sourceCenterY) {
        calls.add("show " + Math.round(sourceCenterX) + "," + Math.round(sourceCenterY));
    }

    @Implementation
    protected void update() {
    }

    @Implementation
    protected void dismiss() {
        calls.add("dismiss");
    }
}
