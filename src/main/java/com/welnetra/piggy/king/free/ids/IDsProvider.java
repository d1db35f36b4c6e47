/*
 * Keeps a client user ID with its type, an advertising ID and an app install ID in a content
 * provider backed by shared preferences, so callers reach one copy of the values through call().
 * onCreate loads the saved values and schedules refreshIds on a single-thread executor. That task
 * fetches the advertising ID, keeps or replaces the user ID, creates a missing install ID and
 * saves them. Clients use the static fetchIds, which calls "m_get" on the same executor via
 * callProvider and passes the values to three callbacks. The lock guards the instance fields
 * shared by call and the refresh task.
 */
package com.welnetra.piggy.king.free.ids;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.WorkerThread;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import common.IdType;

/**
 * Content provider that keeps the IDs in shared preferences and hands them out via {@link #call}.
 */
public class IDsProvider extends ContentProvider {

    /**
     * Strings that count as no ID, compared ignoring case, so "NULL" or "Unknown" are rejected.
     */
    private static final List<String> placeholderValues = Collections.unmodifiableList(Arrays.asList(
            "", "null", "others", "unknown", "none"
    ));
    /**
     * Regex pieces for isValidId: one leading zero group, then each further dash-prefixed zero
     * group.
     */
    private static final Pair<String, String> zeroGroupPattern = new Pair<>("0+", "-0+");

    /**
     * Held by both call and the scheduled refresh task around every read and write of the ID
     * fields.
     */
    @NonNull
    private final Object lock = new Object();
    @NonNull
    private String cuid = "";
    @NonNull
    private IdType cuidType = IdType.NULL;
    @NonNull
    private String gaid = "";
    @NonNull
    private String appInstallId = "";

    @Nullable
    private SharedPreferences prefs;

    @Override
    @Nullable
    public Bundle call(@NonNull String method, @Nullable String arg, @Nullable Bundle extras) {
        switch (method) {
            // Applies any upgrade ID first, then returns whatever the fields hold under the lock.
            case "m_get":
                synchronized (lock) {
                    final Context ctx = getContext();
                    if (extras != null && ctx != null) {
                        // A previously used client user ID, passed on from IDs#setCUID
                        final String cuidUpg = extras.getString("cuid", null);
                        // An upgrade ID replaces the stored one, is recorded as type UUID whatever
                        // its form, and is kept by later refreshes because fetchIds only forwards
                        // valid IDs.
                        if (cuidUpg != null) {
                            final SharedPreferences prefs = getPrefs(ctx);

                            cuid = cuidUpg;
                            cuidType = IdType.UUID;
                            prefs.edit().putString("cuid", cuid).putString("cuid_t", cuidType.name()).apply();
                        }
                    }

                    final Bundle bundle = new Bundle();
                    bundle.putString("cuid", cuid);
                    bundle.putString("cuid_t", cuidType.name());
                    bundle.putString("gaid", gaid);
                    bundle.putString("app_install_id", appInstallId);
                    return bundle;
                }

            case "m_enable_gaid":
                synchronized (lock) {
                    // Clearing the cached static flag makes isGaidDisabled return false from now
                    // on, overriding the manifest value in this process.
                    gaidDisabled = false;

                    final Context ctx = getContext();
                    if (ctx != null) {
                        refreshIds(ctx, getPrefs(ctx));
                    }
                    return new Bundle();
                }
        }

        // Unknown methods fall through to the ContentProvider default.
        return super.call(method, arg, extras);
    }

    /**
     * Calls the provider, retrying a few times while it returns null.
     */
    @NonNull
    private static Bundle callProvider(@NonNull Context ctx, @NonNull String method, @Nullable Bundle extras) {
        final Uri providerUri = getUri(ctx);
        Bundle bundle = null;

        // Makes up to four calls: three, each followed by a 5 ms pause after a null result, then a
        // final one. Any of the caught exceptions ends the attempts.
        try {
            // Workaround: make several attempts
            for (int i = 0; i < 3; i++) {
                bundle = ctx.getContentResolver().call(providerUri, method, null, extras);
                if (bundle != null)
                    return bundle;
                // Wait 5ms
                try {
                    Thread.sleep(5);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            // Last attempt
            bundle = ctx.getContentResolver().call(providerUri, method, null, extras);
        } catch (SecurityException | IllegalStateException | IllegalArgumentException ignored) {
        }

        // Callers never get null; an empty Bundle makes every getString default apply.
        return bundle == null ? new Bundle() : bundle;
    }

    /**
     * Null until first read, then cached for the life of the process; static, so m_enable_gaid and
     * fetchGaid share it.
     */
    @Nullable
    private static Boolean gaidDisabled;
    /**
     * Reads the "&lt;package&gt;.disableGaid" manifest meta-data flag once and caches it.
     */
    @WorkerThread
    public static boolean isGaidDisabled(@NonNull Context ctx) {
        if (gaidDisabled != null)
            return gaidDisabled;

        try {
            final PackageManager pm = ctx.getPackageManager();
            ApplicationInfo app = pm.getApplicationInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            Bundle bundle = app.metaData;
            // A missing key reads as false. A null metaData throws NullPointerException, which is
            // caught as a RuntimeException, and the flag then falls back to false below.
            gaidDisabled = bundle.getBoolean(ctx.getPackageName() + ".disableGaid");
        } catch (PackageManager.NameNotFoundException | RuntimeException e) {
            e.printStackTrace();
        }

        if (gaidDisabled == null)
            gaidDisabled = false;

        return gaidDisabled;
    }

    @WorkerThread
    @NonNull
    private static String fetchGaid(@NonNull Context ctx) {
        // Disabled collection and any Throwable from the lookup both give an empty string.
        if (isGaidDisabled(ctx))
            return "";
        try {
            // This call blocks, so it only runs from refreshIds on the executor thread.
            String id = AdvertisingIdClient.getAdvertisingIdInfo(ctx).getId();
            return id != null ? id : "";
        } catch (Throwable e) {
            return "";
        }
    }

    public static void enableGaidOnProvider(@NonNull Context ctx) {
        // The returned Bundle is discarded; only the provider-side effect matters.
        callProvider(ctx, "m_enable_gaid", null);
    }

    /**
     * The table methods do nothing; data is reached only through call.
     */
    @Override
    public int delete(@NonNull Uri uri, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    @Override
    @Nullable
    public String getType(@NonNull Uri uri) {
        return null;
    }

    @Override
    @Nullable
    public Uri insert(@NonNull Uri uri, @Nullable ContentValues values) {
        return null;
    }

    @Override
    public boolean onCreate() {
        final Context ctx = getContext();
        if (ctx == null)
            return false;

        final SharedPreferences prefs = getPrefs(ctx);

        cuid = prefs.getString("cuid", "");
        // valueOf throws IllegalArgumentException if the stored name matches no IdType.
        cuidType = IdType.valueOf(prefs.getString("cuid_t", IdType.NULL.name()));
        gaid = prefs.getString("gaid", "");
        appInstallId = prefs.getString("app_install_id", "");

        // The refresh runs asynchronously, so onCreate returns with the loaded values still in
        // place.
        refreshIds(ctx, prefs);
        return true;
    }

    @Override
    @Nullable
    public Cursor query(@NonNull Uri uri, @Nullable String[] projection, @Nullable String selection, @Nullable String[] selectionArgs, @Nullable String sortOrder) {
        return null;
    }

    @Override
    public int update(@NonNull Uri uri, @Nullable ContentValues values, @Nullable String selection, @Nullable String[] selectionArgs) {
        return 0;
    }

    /**
     * A single worker thread shared by refreshIds, fetchIds and the async getters in IDs, so their
     * tasks run in submission order.
     */
    @NonNull
    static final ScheduledExecutorService executor = Executors.newSingleThreadScheduledExecutor();

    @NonNull
    private SharedPreferences getPrefs(@NonNull Context ctx) {
        // Lazily opens the private "<package>.IDs" preferences file and caches it for later calls.
        return prefs != null ? prefs : (prefs = ctx.getSharedPreferences(ctx.getPackageName() + ".IDs", Context.MODE_PRIVATE));
    }

    private static boolean isValidId(@Nullable String s) {
        if (s == null)
            return false;
        for (final String val : placeholderValues)
            if (val.equalsIgnoreCase(s))
                return false;
        // Reject all-zero IDs, with up to five dash-separated groups
        for (int i = 0; i <= 5; i++) {
            // For each i, builds "0+" followed by i copies of "-0+"; i=2 gives 0+-0+-0+, which
            // matches "00-0-000". matches needs the whole string to match, so "0001" is still
            // valid.
            final StringBuilder sb = new StringBuilder(zeroGroupPattern.first);
            for (int n = 0; n < i; n++)
                sb.append(zeroGroupPattern.second);

            if (s.matches(sb.toString()))
                return false;
        }
        return true;
    }

    @Nullable
    private static Uri cachedUri;

    @NonNull
    public static Uri getUri(@NonNull Context ctx) {
        if (cachedUri != null)
            return cachedUri;
        // The authority is the package name plus ".IDsProvider", cached after the first call.
        return cachedUri = Uri.parse("content://" + ctx.getPackageName() + ".IDsProvider");
    }

    private void refreshIds(@NonNull Context ctx, @NonNull SharedPreferences prefs) {
        executor.schedule(() -> {
            synchronized (lock) {
                // The advertising ID is fetched again on every refresh, replacing the loaded
                // value.
                gaid = fetchGaid(ctx);
                final SharedPreferences.Editor editor = prefs.edit();

                final boolean isGaidValid = isValidId(gaid);

                // An invalid result is not saved, and the field is cleared to empty.
                if (isGaidValid)
                    editor.putString("gaid", gaid);
                else
                    gaid = "";

                // A valid user ID, including an upgrade, is kept. Otherwise it becomes the
                // advertising ID when that is valid, else a random UUID, and is saved with its
                // type.
                if (!isValidId(cuid)) {
                    if (isGaidValid) {
                        cuid = gaid;
                        cuidType = IdType.GAID;
                    }
                    else {
                        cuid = UUID.randomUUID().toString();
                        cuidType = IdType.UUID;
                    }

                    editor.putString("cuid", cuid).putString("cuid_t", cuidType.name());
                }

                // The install ID is created only when empty, so it stays fixed while the
                // preferences survive.
                if (TextUtils.isEmpty(appInstallId))
                    editor.putString("app_install_id", appInstallId = UUID.randomUUID().toString());

                // apply writes to disk asynchronously; the fields were already updated under the
                // lock for call.
                editor.apply();
            }
        }, 0, TimeUnit.MILLISECONDS);
    }

    public static void fetchIds(@NonNull Context ctx, @Nullable String cuidUpgrade, @NonNull Callback<String> cbGaid,
                                @NonNull Callback<Pair<String, IdType>> cbCuid, @NonNull Callback<String> cbAiid) {
        executor.schedule(() -> {
            final Bundle exParam = new Bundle();
            // Null, placeholder and all-zero IDs are not forwarded as upgrades.
            if (isValidId(cuidUpgrade))
                exParam.putString("cuid", cuidUpgrade);

            final Bundle extras = callProvider(ctx, "m_get", exParam);

            final String cuid = extras.getString("cuid", "");
            final IdType cuidType = IdType.valueOf(extras.getString("cuid_t", IdType.NULL.name()));
            final String gaid = extras.getString("gaid", "");
            // An empty Bundle from callProvider yields empty strings and IdType.NULL here.
            final String appInstId = extras.getString("app_install_id", "");

            // Callbacks run on the executor thread in a fixed order: advertising ID, then user ID,
            // then install ID.
            cbGaid.onComplete(gaid);
            cbCuid.onComplete(new Pair<>(cuid, cuidType));
            cbAiid.onComplete(appInstId);
        }, 0, TimeUnit.MILLISECONDS);
    }

}
