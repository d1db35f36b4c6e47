package com.welnetra.piggy.king.free.piggysession;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

/**
 * Helper for cross-process ContentProvider calls that never hands back null.
 */
public class ContentProviderUtils {
    private static final int FORCE_CALL_MAX_COUNT = 3;

    /**
     * Call ContentProvider in sync mode
     *
     * @param method Name of the action to complete, required
     * @param arg Can be empty.
     * @param extras Need to synchronize additional information as required
     * @return Call the return value of other processes
     */
    @NonNull
    public static Bundle call(Context context, @NonNull Uri uri, @NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // A null context gives an empty Bundle instead of throwing, so callers can read the result
        // without a null check.
        if (null == context) {
            return new Bundle();
        }
        Bundle result = null;
        try {
            // A null result is retried up to FORCE_CALL_MAX_COUNT times with a 3 ms pause between
            // tries, so four calls in all counting the final one.
            for (int i = 0; i < FORCE_CALL_MAX_COUNT; i++) {
                result = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
                if (null != result) {
                    return result;
                } else {
                    try {
                        Thread.sleep(3L);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
            // Final attempt whose result is kept even if null; the return below turns null into an
            // empty Bundle.
            result = context.getApplicationContext().getContentResolver().call(uri, method, arg, extras);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException ignored) {
        }
        return null == result ? new Bundle() : result;
    }

}
