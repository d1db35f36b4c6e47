/*
 * Receives activity start and stop calls through ContentProvider.call and hands them to the
 * DefaultSessionController of the process the provider runs in, marking that controller as the one
 * that handles activity events. createContentUri builds the provider address from the package name
 * and caches it. Query, insert, update, delete and getType hold no data and return null or 0.
 */
package com.welnetra.piggy.king.free.piggysession;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

public class SessionProvider extends ContentProvider {

    public static final String EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME = "EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME";
    public static final String CALL_SESSION_ON_ACTIVITY_START = "CALL_SESSION_ON_ACTIVITY_START";
    public static final String CALL_SESSION_ON_ACTIVITY_STOP = "CALL_SESSION_ON_ACTIVITY_STOP";
    public static final String CALL_SESSION_PROVIDER_INIT = "CALL_SESSION_PROVIDER_INIT";
    /**
     * Cached after the first call with a context; later calls return it whatever context they
     * pass.
     */
    private static Uri sSessionProviderUri;

    @NonNull
    public static Uri createContentUri(Context context) {
        if (null != sSessionProviderUri) {
            return sSessionProviderUri;
        }
        if (null == context) {
            // Not cached, so a later call with a context can still build the real address.
            return Uri.EMPTY;
        }
        sSessionProviderUri = Uri.parse("content://" + context.getPackageName() + ".session.SessionProvider");
        return sSessionProviderUri;
    }

    @Nullable
    @Override
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        // Null extras, as sent with CALL_SESSION_PROVIDER_INIT, return null at once, before any
        // controller work.
        if (null == getContext() || null == extras) {
            return null;
        }
        DefaultSessionController sessionController = DefaultSessionController.getDefault(getContext());
        // Marks this process's controller, so its receiver ignores the app's session broadcasts.
        sessionController.setSessionProcess();
        Bundle bundle = new Bundle();
        switch (method) {
            case CALL_SESSION_ON_ACTIVITY_START:
                // A call without the name key does nothing, but still returns the empty Bundle.
                if (!extras.containsKey(EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME)) {
                    break;
                }
                String activityName = extras.getString(EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME);
                sessionController.onActivityStart(activityName);
                break;
            case CALL_SESSION_ON_ACTIVITY_STOP:
                if (!extras.containsKey(EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME)) {
                    break;
                }
                String stoppedActivityName = extras.getString(EXTRA_SESSION_ACTIVITY_CLASS_UNIQUE_NAME);
                sessionController.onActivityStop(stoppedActivityName);
                break;
            default:
                break;
        }
        // A non-null result tells ContentProviderUtils.call that the call succeeded, so it does
        // not retry. An unknown method with extras also gets an empty Bundle and causes no
        // controller work.
        return bundle;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Nullable
    @Override
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Nullable
    @Override
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Nullable
    @Override
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

}
