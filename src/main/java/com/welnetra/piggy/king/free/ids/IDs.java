package com.welnetra.piggy.king.free.ids;

import android.annotation.SuppressLint;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;
import android.util.Pair;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import common.IdType;
import common.ResultCode;
import common.StringHasher;

/**
 * Process-wide singleton; it holds only the application context, which is why the static-field
 * leak warning is suppressed.
 */
@SuppressLint("StaticFieldLeak")
public final class IDs {

    public static final IDs instance = new IDs();

    @Nullable
    private Context context;
    @Nullable
    private String upgradeCuid;
    private String cuid = "";
    private IdType cuidType = IdType.NULL;
    private String gaid = "";
    @NonNull
    private String deviceInstallId = "";
    @Nullable
    private String appInstallId;

    private IDs() {}

    @SuppressLint("HardwareIds")
    private static String getAndroidId(Context ctx) {
        return Settings.Secure.getString(ctx.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    private boolean isInit() {
        return context != null;
    }

    /**
     * Enables GAID collection in the provider and fetches the IDs again.
     */
    public void enableGaid() {
        // Read once into a local so the null check and the use see the same value.
        final Context c = context;
        if (c == null) return;

        synchronized (this) {
            IDsProvider.enableGaidOnProvider(c);
            updateIds(c);
        }
    }

    /**
     * Set by whichever fetch callback arrives first; all three arrive in turn from one provider
     * call, and the app install ID, null until then, comes last, so the synchronous CUID and app
     * install ID getters also wait for it.
     */
    private boolean isDone = false;
    @NonNull private final List<Callback<Pair<Pair<String, IdType>, ResultCode>>> pendingCuid = new ArrayList<>();
    @NonNull private final List<Callback<Pair<String, ResultCode>>> pendingGaid = new ArrayList<>();
    @NonNull private final List<Callback<Pair<String, ResultCode>>> pendingAiid = new ArrayList<>();

    private void updateIds(@NonNull Context ctx) {
        synchronized (this) {
            // Each callback stores its value and flushes the matching pending callbacks under the
            // lock, so an async getter either queues before the flush or sees isDone and schedules
            // directly.
            IDsProvider.fetchIds(ctx, upgradeCuid, id -> {
                synchronized (this) {
                    isDone = true;
                    gaid = id;
                    if (!pendingGaid.isEmpty()) {
                        for (Callback<Pair<String, ResultCode>> cb : pendingGaid) {
                            cb.onComplete(new Pair<>(gaid, ResultCode.NOT_ERR));
                        }
                        pendingGaid.clear();
                    }
                }
            }, pair -> {
                synchronized (this) {
                    isDone = true;
                    cuid = pair.first;
                    cuidType = pair.second;
                    if (!pendingCuid.isEmpty()) {
                        for (Callback<Pair<Pair<String, IdType>, ResultCode>> cb : pendingCuid) {
                            cb.onComplete(new Pair<>(pair, ResultCode.NOT_ERR));
                        }
                        pendingCuid.clear();
                    }
                }
            }, (id) -> {
                synchronized (this) {
                    isDone = true;
                    appInstallId = id;
                    if (!pendingAiid.isEmpty()) {
                        for (Callback<Pair<String, ResultCode>> cb : pendingAiid) {
                            cb.onComplete(new Pair<>(appInstallId, ResultCode.NOT_ERR));
                        }
                        pendingAiid.clear();
                    }
                }
            });
        }
    }

    /**
     * Google advertising ID. If it is empty, the IDs are fetched again.
     *
     * @return the ID with a result code; the ID is an empty string "" if not collected.
     */
    @NonNull
    public Pair<String, ResultCode> getGAID() {
        synchronized (this) {
            if (!isInit())
                return new Pair<>("", ResultCode.NOT_INIT);
            else if (!isDone)
                return new Pair<>("", ResultCode.NOT_GOT);
            else if (TextUtils.isEmpty(gaid)) {
                // An empty GAID triggers a refetch, but the current empty value is returned at
                // once; the new one only shows on later calls.
                updateIds(context);
                return new Pair<>(gaid, ResultCode.NOT_ERR);
            }
            return new Pair<>(gaid, ResultCode.NOT_ERR);
        }
    }

    /**
     * Delivers the value to the callback right away if the IDs were fetched,
     * otherwise once fetching completes.
     * @param cb invoked in another thread
     */
    public void getGAIDAsync(@NonNull final Callback<Pair<String, ResultCode>> cb) {
        synchronized (this) {
            // Before isDone the callback waits in the list; afterwards it runs on the provider's
            // single executor thread, never on the caller's.
            if (!isDone)
                pendingGaid.add(cb);
            else
                IDsProvider.executor.schedule(() -> {
                    cb.onComplete(new Pair<>(gaid, ResultCode.NOT_ERR));
                }, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Client user ID with its type; uses the ID passed via {@link #setCUID(String)} if one was set.
     * @return the ID and its type with a result code
     */
    @NonNull
    public Pair<Pair<String, IdType>, ResultCode> getCUID() {
        synchronized (this) {
            if (!isInit())
                return new Pair<>(new Pair<>("", IdType.NULL), ResultCode.NOT_INIT);
            else if (!isDone || appInstallId == null)
                return new Pair<>(new Pair<>("", IdType.NULL), ResultCode.NOT_GOT);
            else if (TextUtils.isEmpty(cuid) || cuidType == null)
                return new Pair<>(new Pair<>("", IdType.NULL), ResultCode.INIT_ERR);

            return new Pair<>(new Pair<>(cuid, cuidType), ResultCode.NOT_ERR);
        }
    }

    /**
     * Delivers the value to the callback right away if the IDs were fetched,
     * otherwise once fetching completes.
     * @param cb invoked in another thread
     */
    public void getCUIDAsync(@NonNull final Callback<Pair<Pair<String, IdType>, ResultCode>> cb) {
        synchronized (this) {
            if (!isDone)
                pendingCuid.add(cb);
            else
                IDsProvider.executor.schedule(() -> {
                    cb.onComplete(new Pair<>(new Pair<>(cuid, cuidType), ResultCode.NOT_ERR));
                }, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * App install ID.
     * @return the ID with a result code; the ID is an empty string "" while not fetched
     */
    @NonNull
    public Pair<String, ResultCode> getAppInstallID() {
        synchronized (this) {
            if (!isInit())
                return new Pair<>("", ResultCode.NOT_INIT);
            else if (!isDone || appInstallId == null)
                return new Pair<>("", ResultCode.NOT_GOT);
            return new Pair<>(appInstallId, ResultCode.NOT_ERR);
        }
    }

    /**
     * Delivers the value to the callback right away if the IDs were fetched,
     * otherwise once fetching completes.
     * @param cb invoked in another thread
     */
    public void getAppInstallIDAsync(@NonNull final Callback<Pair<String, ResultCode>> cb) {
        synchronized (this) {
            if (!isDone)
                pendingAiid.add(cb);
            else
                IDsProvider.executor.schedule(() -> {
                    cb.onComplete(new Pair<>(appInstallId, ResultCode.NOT_ERR));
                }, 0, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Hash of the device's Android ID.
     */
    @NonNull
    public String getDeviceInstallId() {
        return deviceInstallId;
    }

    /**
     * Initializes IDs: keeps the application context, stores a hash of the Android ID
     * and starts fetching the other IDs.
     * @param ctx any context; its application context is kept
     */
    public void init(@NonNull Context ctx) {
        // Keeping the application context avoids holding an Activity in this static instance.
        this.context = ctx.getApplicationContext();
        // deviceInstallId stays "" until init runs.
        deviceInstallId = StringHasher.hash(getAndroidId(this.context));
        updateIds(ctx);
    }

    /*///////////*/
    /* CUID UPGRADE */
    /*///////////*/

    /**
     * Sets a previously used client user ID to keep. Only takes effect before {@link #init(Context)}.
     * @param cuid concrete {@link String} value.
     * @return this instance, to chain calls.
     */
    @NonNull
    public IDs setCUID(@Nullable String cuid) {
        synchronized (this) {
            if (!isInit()) {
                // Stored both as the current value and as the upgrade value sent to the provider
                // on the next fetch; ignored once init has run.
                upgradeCuid = this.cuid = cuid;
            }
        }
        return this;
    }

}
