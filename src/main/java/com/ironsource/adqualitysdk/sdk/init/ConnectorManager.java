/*
 * Manages the life cycle of ad quality connectors. init() first starts either the cached network
 * configs one after another or a single default config, then loads grouped configs from
 * ConfigRepository, creates a Connector for each resolved channel and reports per-config states to
 * the SdkCallback. Work passes between tasks on TaskExecutor's serial, parallel and plain queues,
 * and each start step is handed a launcher runnable that it posts when done, so the next config or
 * group can follow. The started flag is set only by stop(), and pending steps check it to abandon
 * their work. The connector list, the connector JSON map and the init-result flag are shared by
 * those tasks.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.content.Context;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.media.AudioTrack;
import android.os.Process;
import android.text.TextUtils;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.ExpandableListView;

import com.ironsource.adqualitysdk.sdk.ISAdQualityAdListener;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitError;
import com.ironsource.adqualitysdk.sdk.ISAdQualityInitListener;
import com.ironsource.adqualitysdk.sdk.IronSourceAdQuality;
import com.safedk.android.internal.partials.IronSourceNetworkBridge;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The synchronized getters guard only the read of each field; the collections are returned live,
 * so callers change them without holding the lock.
 */
public final class ConnectorManager {
    // string decoding tables
    private static long cipherKey = 8023077989044355884L;
    /**
     * decodeTable copies its characters from this table at the offset it is given.
     */
    private static char[] charTable = {};

    // data members - initialized in ctor
    Map<String, ConnectorRule> connectorsByKey;
    /**
     * Resolves a channel to a connector class name, both as a return value and through a callback,
     * and tells getRetryDelay whether a channel is ready.
     */
    private final ConnectionHandler connectionHandler;
    /**
     * Holds only connectors that came from the delayed launch path. stop() sets it to null, which
     * is why loops read it through copyConnectors().
     */
    private volatile List<Connector> connectors;
    /**
     * Every Connector created here shares this loader, which also receives the ad listener and the
     * data provider that serves getConnectorsJson().
     */
    private final NetworkLoader networkLoader;
    /**
     * Set only by stop(). Launch steps, event dispatch and load reports check it and quit once it
     * is true, and init() returns at once.
     */
    final AtomicBoolean started;
    /**
     * Passed to ConnectorRule.isDisabledFor when flushConnectors decides which connectors to drop.
     */
    String appKey;
    /**
     * Read into a local before each use because stop() nulls it. A null callback silences state
     * reports and stops notifyInitResult from reporting.
     */
    volatile SdkCallback sdkCallback;
    /**
     * Tells the first init() call, which starts loading, from later calls, which only rerun the
     * availability checker.
     */
    private boolean initDone;
    // the init result is reported once, by the load timeout or by the last group, whichever comes first
    private boolean initResultNotified;
    private ISAdQualityInitListener initListener;
    private List<NetworkConfig> networkConfigs;
    /**
     * Keyed by network name. startNetwork writes a name-only entry, onConnectorLoaded replaces it
     * with name plus details, and reportResult marks it in place when a connector is disabled.
     */
    private Map<String, JSONObject> connectorData;
    private Map<String, String> extraData;
    /**
     * One instance, shared by all connectors created here.
     */
    private DataStore dataStore;
    /**
     * Handed to each new ConnectorLoader; stop() clears it.
     */
    private ConfigManager configManager;

    /**
     * Builds empty collections, registers the NetworkLoader with LoaderRegistry and attaches a
     * data provider to it. The app key, SDK callback and init listener are stored last and are
     * read later from other tasks.
     */
    public ConnectorManager(final ConnectionHandler connectionHandler, final SdkPreferences prefs,
                            final String appKey, final SdkCallback sdkCallback, final ISAdQualityInitListener initListener) {
        started = new AtomicBoolean(false);
        initDone = false;
        connectors = new ArrayList<>();
        networkConfigs = new ArrayList<>();
        connectorData = new HashMap<>();
        extraData = new HashMap<>();
        dataStore = new DataStore();
        configManager = ConfigManager.getInstance();
        connectorsByKey = new HashMap<>();
        this.connectionHandler = connectionHandler;
        networkLoader = new NetworkLoader(TaskExecutor.getWorker(), prefs);
        LoaderRegistry.register(networkLoader);
        // The provider answers a single request key, compared against a string built by
        // decodeShifted, and returns the current connector JSON for it; any other key yields null.
        networkLoader.setDataProvider(new DataProvider() {
            private static final int CHAR_OFFSET = 93;

            @Override
            public final JSONObject getData(final String s, final JSONObject jsonObject) {
                if (s.equals(decodeShifted((ViewConfiguration.getDoubleTapTimeout() >> 16) + 8, false,
                        201 - TextUtils.lastIndexOf("", '0'), "",
                        2 - TextUtils.lastIndexOf("", '0', 0, 0)).intern())) {
                    return getConnectorsJson();
                }
                return null;
            }

            // shifts every char, then optionally rotates and reverses the result
            private String decodeShifted(final int length, final boolean reverse, final int shift,
                                         final String s, final int rotation) {
                // Reads the first length chars of s, so s must hold at least that many. Each
                // output char is the input char plus shift minus CHAR_OFFSET, kept to 16 bits. The
                // index and rotation live in the shared ShiftCipherState, so the whole pass runs
                // under its lock.
                char[] source = s != null ? s.toCharArray() : null;
                synchronized (ShiftCipherState.lock) {
                    char[] result = new char[length];
                    ShiftCipherState.index = 0;
                    while (ShiftCipherState.index < length) {
                        ShiftCipherState.current = source[ShiftCipherState.index];
                        result[ShiftCipherState.index] = (char) (ShiftCipherState.current + shift);
                        result[ShiftCipherState.index] -= CHAR_OFFSET;
                        ShiftCipherState.index++;
                    }
                    // Rotates left by rotation places: for "abcde" and rotation 2, chars 2 to 4
                    // move to the front and chars 0 and 1 to the end, giving "cdeab". Rotation
                    // must not exceed length.
                    if (rotation > 0) {
                        ShiftCipherState.rotation = rotation;
                        char[] copy = new char[length];
                        System.arraycopy(result, 0, copy, 0, length);
                        System.arraycopy(copy, 0, result, length - ShiftCipherState.rotation, ShiftCipherState.rotation);
                        System.arraycopy(copy, ShiftCipherState.rotation, result, 0, length - ShiftCipherState.rotation);
                    }
                    // Reversal comes after rotation, and the two steps do not give the same result
                    // in the other order.
                    if (reverse) {
                        char[] reversed = new char[length];
                        ShiftCipherState.index = 0;
                        while (ShiftCipherState.index < length) {
                            reversed[ShiftCipherState.index] = result[length - ShiftCipherState.index - 1];
                            ShiftCipherState.index++;
                        }
                        result = reversed;
                    }
                    return new String(result);
                }
            }
        });
        this.appKey = appKey;
        this.sdkCallback = sdkCallback;
        this.initListener = initListener;
    }

    /**
     * True only when SdkConfig enables cached start and reports the network available. init() then
     * takes the cached-config path, and notifyInitResult passes the same value to onInitFinished.
     */
    private synchronized boolean canStart() {
        return SdkConfig.getInstance().isCachedStartEnabled() && isNetworkAvailable();
    }

    /**
     * Reports at most once, because the flag is set before the listener runs. With a null
     * sdkCallback it returns without setting the flag, so a later call can still report. The
     * callback's onInitFinished decides between success and CONNECTOR_LOAD_TIMEOUT.
     */
    final synchronized void notifyInitResult() {
        final SdkCallback callback = sdkCallback;
        if (callback == null || initResultNotified) {
            return;
        }
        initResultNotified = true;
        if (callback.onInitFinished(canStart())) {
            getInitListener().adQualitySdkInitSuccess();
        } else {
            getInitListener().adQualitySdkInitFailed(ISAdQualityInitError.CONNECTOR_LOAD_TIMEOUT,
                    decodeXor("", TextUtils.getOffsetBefore("", 0) + 60703).intern());
        }
    }

    /**
     * Returns the live map, not a copy; getStatusJson copies its keys before iterating.
     */
    final synchronized Map<String, String> getExtraData() {
        return extraData;
    }

    /**
     * Returns a snapshot, so loops can run while other tasks add or remove connectors, and an
     * empty list once stop() has set connectors to null.
     */
    private List<Connector> copyConnectors() {
        return connectors != null ? new ArrayList<>(connectors) : new ArrayList<Connector>();
    }

    final synchronized boolean isNetworkAvailable() {
        return SdkConfig.getInstance().isNetworkAvailable();
    }

    final synchronized Map<String, JSONObject> getConnectorData() {
        return connectorData;
    }

    static boolean isTestMode() {
        return SdkConfig.getInstance().isTestMode();
    }

    final synchronized List<NetworkConfig> getNetworkConfigs() {
        return networkConfigs;
    }

    /**
     * Works in two passes, so the live list is never changed while it is being iterated. Each
     * connector whose config has a ConnectorRule disabled for appKey is logged, reported DISABLED
     * with its JSON entry marked, queued for destroy() and removed from the list at once.
     */
    final void flushConnectors() {
        final List<Connector> disabledConnectors = new ArrayList<>();
        for (final Connector connector : copyConnectors()) {
            if (isConnectorDisabled(connector.getConfigName())) {
                disabledConnectors.add(connector);
            }
        }
        for (final Connector connector : disabledConnectors) {
            final long elapsedCpuTime = Process.getElapsedCpuTime();
            Logger.info(decodeXor("", 3672 - (elapsedCpuTime < 0L ? -1 : elapsedCpuTime == 0L ? 0 : 1)).intern(),
                    decodeXor("", (ViewConfiguration.getScrollBarFadeDuration() >> 16) + 20663).intern()
                            + connector.getDescription() + decodeTable("", new int[]{}, true).intern());
            final String configName = connector.getConfigName();
            reportResult(configName, getConnectorData().get(configName));
            // destroy() runs on a posted task, so the connector is already out of the list when it
            // is torn down.
            TaskExecutor.post(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    connector.destroy();
                }
            });
            getConnectors().remove(connector);
        }
    }

    final synchronized List<Connector> getConnectors() {
        return connectors;
    }

    public final void setAdListener(final ISAdQualityAdListener connectorAdListener) {
        networkLoader.setAdListener(connectorAdListener);
    }

    /**
     * Does nothing once stop() has run. The first call logs the SDK version and starts the initial
     * configs, with autoLauncher chained after them to load the grouped configs and then run the
     * checker. Later calls only post the checker to the serial queue.
     */
    public final synchronized void init(final Context appContext, final Runnable connectorAvailabilityChecker) {
        if (started.get()) {
            return;
        }
        if (!initDone) {
            Logger.info(decodeXor("", Drawable.resolveOpacity(0, 0) + 60337).intern(),
                    decodeXor("", TextUtils.getCapsMode("", 0, 0) + 53299).intern()
                            + IronSourceAdQuality.getSDKVersion() + decodeTable("", new int[]{}, true).intern());
            final SafeRunnable autoLauncher = new SafeRunnable() {
                @Override
                public final void safeRun() {
                    loadConnectors(appContext);
                    connectorAvailabilityChecker.run();
                }
            };
            // canStart() chooses between all cached configs in order and the single default
            // config; either path is given autoLauncher to post when its last config is done.
            if (this.canStart()) {
                this.startCachedNetworks(appContext, autoLauncher);
            } else {
                this.startDefaultNetworks(appContext, autoLauncher);
            }
            initDone = true;
        } else {
            TaskExecutor.postSerial(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    connectorAvailabilityChecker.run();
                }
            });
        }
    }

    private void startDefaultNetworks(final Context appContext, final SafeRunnable callback) {
        this.startConfig(appContext, ConfigRepository.getDefaultConfig(), ConfigRepository.getDefaultType(), callback);
    }

    /**
     * Copies the cached configs and types because startNetworks uses up both lists by removing
     * their heads.
     */
    private void startCachedNetworks(final Context appContext, final SafeRunnable callback) {
        final ArrayList<NetworkConfig> cachedConfigs = new ArrayList<>(ConfigRepository.getCachedConfigs());
        final List<String> configOrder = new ArrayList<>(ConfigRepository.getCachedTypes());
        this.startNetworks(appContext, cachedConfigs, configOrder, callback);
    }

    /**
     * Puts a copy of extraData under one key. A JSONException is logged, and the response is
     * returned as far as it was built, which may be empty.
     */
    public final JSONObject getStatusJson() {
        final JSONObject response = IronSourceNetworkBridge.jsonObjectInit();
        try {
            final JSONObject extraInfoJson = IronSourceNetworkBridge.jsonObjectInit();
            for (final String extraDataKey : new HashSet<String>(
                    this.getExtraData().keySet())) {
                extraInfoJson.put(extraDataKey, this.getExtraData().get(extraDataKey));
            }
            final float length = PointF.length(0.0F, 0.0F);
            response.put(decodeXor("", (length > 0.0F ? 1 : length == 0.0F ? 0 : -1) + 23369).intern(), extraInfoJson);
        } catch (JSONException e) {
            Logger.error(decodeXor("", View.MeasureSpec.getSize(0) + 3671).intern(),
                    decodeTable("", new int[]{}, true).intern(), e);
        }
        return response;
    }

    /**
     * On a JSONException it logs the error and returns an empty object rather than throwing.
     */
    public final JSONObject getConnectorsJson() {
        try {
            return mapToJson(getConnectorData());

        } catch (JSONException e) {
            Logger.error(decodeXor("", Color.red(0) + 3671).intern(),
                    decodeXor("", View.MeasureSpec.makeMeasureSpec(0, 0) + 14593).intern(), e);
            return IronSourceNetworkBridge.jsonObjectInit();
        }
    }

    /**
     * A connector with no minimum SDK version is always accepted. Otherwise VersionUtils.compare
     * must not rank the SDK version below that minimum.
     */
    private static boolean isVersionCompatible(final Connector connector) {
        final String minSdkVersion = connector.getMinSdkVersion();
        if (minSdkVersion != null) {
            final int compare = VersionUtils.compare(IronSourceAdQuality.getSDKVersion(), minSdkVersion);
            if (compare < 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns null for a null or empty list or a null first element; startNetworkGroups then skips
     * that group.
     */
    private static String getFirstConfigName(final List<NetworkConfig> configSet) {
        if ((configSet != null) && (!configSet.isEmpty())) {
            if (configSet.get(0) != null) {
                return configSet.get(0).getName();
            }
        }
        return null;
    }

    /**
     * Queues the config on the serial executor and uses the config's own name as its network key.
     */
    private void startConfig(final Context appContext, final NetworkConfig config, final String type, final SafeRunnable launcher) {
        TaskExecutor.postSerial(new SafeRunnable() {
            @Override
            public final void safeRun() {
                startNetwork(appContext, type, config.getName(), config, launcher);
            }
        });
    }

    /**
     * Builds the entry from the connector's type name and adds its details. If adding the details
     * fails, the name-only object is still returned.
     */
    private static JSONObject toJson(final Connector item) {
        final JSONObject configJson = toNameJson(item.getTypeName());
        try {
            configJson.put(JsonKeys.DETAILS, item.getDetails());
        } catch (JSONException e) {
            Logger.error(decodeXor("", 3671 - Color.argb(0, 0, 0, 0)).intern(),
                    decodeXor("", View.getDefaultSize(0, 0) + 45943).intern(), e);
        }
        return configJson;
    }

    /**
     * Writes a name-only entry as soon as a config starts, so the connector JSON lists the config
     * before it loads. Nothing is written when creationData is null.
     */
    private void storeConnectorData(final String configName, final CreationData creationData) {
        if (creationData != null) {
            final String connectorName = creationData.getConnectorName();
            getConnectorData().put(configName, toNameJson(connectorName));
        }
    }

    /**
     * When isNetworkAvailable() is false, it also schedules notifyInitResult after the load
     * timeout. The group walk runs on the serial queue and ends by flushing disabled connectors
     * and reporting init. initResultNotified lets only the first of the two reports through.
     */
    private void loadConnectors(final Context appContext) {
        if (!isNetworkAvailable()) {
            // reports the init result once the load timeout expires
            TaskExecutor.postDelayed(new SafeRunnable() {
                @Override
                public final void safeRun() {
                    notifyInitResult();
                }
            }, SdkConfig.getInstance().getLoadTimeout());
        }
        // startNetworkGroups uses this map up in place, removing each group as it starts it.
        final Map<String, List<NetworkConfig>> configMap = ConfigRepository.getConfigGroups();
        TaskExecutor.postSerial(new SafeRunnable() {
            @Override
            public final void safeRun() {
                startNetworkGroups(appContext, configMap, new Runnable() {
                    @Override
                    public final void run() {
                        flushConnectors();
                        notifyInitResult();
                    }
                });
            }
        });
    }

    /**
     * Only the first call acts. Connectors are destroyed on a posted task, which also clears and
     * drops the list. onStopped is called and sdkCallback cleared right away, so pending tasks may
     * see a null callback before teardown has run.
     */
    public final synchronized void stop() {
        if (started.getAndSet(true)) {
            return;
        }
        final SdkCallback stopCallback = sdkCallback;
        TaskExecutor.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                // Destroys a snapshot, so the live list can be cleared afterwards.
                for (final Connector connector : copyConnectors()) {
                    connector.destroy();
                }
                final List<Connector> currentConnectors = getConnectors();
                if (currentConnectors != null) {
                    currentConnectors.clear();
                }
                connectors = null;
                configManager = null;
            }
        });
        if (stopCallback != null) {
            stopCallback.onStopped();
        }
        sdkCallback = null;
    }

    /**
     * Starts each config of the group with the same network name, so their states and JSON entry
     * share the group's key. Example: for three configs the counter goes 3, 2, 1, 0, and the
     * launcher is posted on the third completion. A config that finishes only through the resolver
     * callback, or is abandoned after stop(), never decrements the counter.
     */
    private void startNetworkList(final Context appContext, final String type, final String network,
                                  final List<NetworkConfig> configSet, final SafeRunnable launcher) {
        // the launcher runs once, after every config of the group has loaded or failed
        final AtomicInteger remaining = new AtomicInteger(configSet.size());
        final SafeRunnable groupLauncher = new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (remaining.decrementAndGet() == 0) {
                    TaskExecutor.post(launcher);
                }
            }
        };
        for (final NetworkConfig config : configSet) {
            startNetwork(appContext, type, network, config, groupLauncher);
        }
    }

    /**
     * Sends the event with an empty argument list.
     */
    public final void dispatchSimpleEvent(final String event) {
        this.dispatchEvent(event, new ArrayList<Object>());
    }

    public final synchronized ISAdQualityInitListener getInitListener() {
        return this.initListener;
    }

    /**
     * Accepts ver when it equals one fixed string from decodeTable, or when it is non-empty and
     * lies between the connector's minimum and maximum versions, both bounds included.
     */
    private static boolean isConfigAllowed(final Connector connector, final String ver) {
        return decodeTable("", new int[]{}, true).intern().equals(ver)
                || ((!TextUtils.isEmpty(ver)) && (VersionUtils.compare(ver, connector.getMinVersion()) >= 0)
                && (VersionUtils.compare(ver, connector.getMaxVersion()) <= 0));
    }

    /**
     * A config without a channel counts as done at once. Otherwise its placeholder JSON and
     * STARTED state are recorded and the handler is asked for a class name. The returned name
     * feeds a launch delayed by getRetryDelay, which adds the connector and advances the launcher.
     * The name passed to the callback creates a separate connector that is launched but never
     * added to the list.
     */
    private void startNetwork(final Context appContext, final String type, final String network,
                              final NetworkConfig config, final SafeRunnable launcher) {
        final ChannelInfo.Channel channel = config.getChannel();
        if (channel != null) {
            final CreationData creationData = config.getCreationData();
            storeConnectorData(network, creationData);
            final SdkCallback callback = sdkCallback;
            if (callback != null) {
                callback.reportConnectorState(network, ConnectorStates.State.STARTED);
            }
            final String connectorClass = connectionHandler.resolveConnectorClass(channel, new ConnectorClassCallback() {
                @Override
                public final void onConnectorClassResolved(final String connectorName) {
                    final Connector connector = createConnector(appContext, connectorName, creationData);
                    launchConnector(appContext, type, network, config, connector, false, creationData, launcher);
                }
            });
            final SafeRunnable internalLauncher = new SafeRunnable() {
                @Override
                public final void safeRun() {
                    final Connector connector = createConnector(appContext, connectorClass, creationData);
                    if (connector != null) {
                        launchConnector(appContext, type, network, config, connector, true, creationData, launcher);
                    } else {
                        // No class name means no connector, but the launcher is still posted so
                        // the group's counter keeps counting down.
                        TaskExecutor.post(launcher);
                    }
                }
            };
            TaskExecutor.postDelayed(internalLauncher, getRetryDelay(channel));
        } else {
            TaskExecutor.post(launcher);
        }
    }

    /**
     * Takes groups from the map one at a time and skips any whose first config has no name. When
     * isNetworkAvailable() is true, it returns after posting a group and lets that group's
     * launcher start the next, so groups run one after another. When it is false, it recurses at
     * once, so all groups are posted together. Once the map is empty, it posts callback.
     */
    private void startNetworkGroups(final Context appContext, final Map<String, List<NetworkConfig>> configMap, final Runnable callback) {
        // The loop exists only for the continue that skips an unnamed group; every other branch
        // returns.
        while (true) {
            if ((configMap != null) && (configMap.size() > 0)) {
                // Uses whichever key the map's iterator yields first, so group order follows the
                // map's iteration order.
                final String type = configMap.keySet().iterator().next();
                final List<NetworkConfig> configSet = configMap.remove(type);
                final String name = getFirstConfigName(configSet);
                if (name == null) {
                    continue;
                }
                final SdkCallback networkCallback = sdkCallback;
                if (networkCallback != null) {
                    networkCallback.onNetworkStarting(name);
                }
                TaskExecutor.postParallel(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        startNetworkGroup(appContext, type, name, configSet, new SafeRunnable() {
                            @Override
                            public final void safeRun() {
                                // in sequential mode the next group starts after this one
                                if (isNetworkAvailable()) {
                                    startNetworkGroups(appContext, configMap, callback);
                                }
                            }
                        });
                    }
                });
                if (isNetworkAvailable()) {
                    return;
                }
                this.startNetworkGroups(appContext, configMap, callback);
                return;
            } else {
                // In sequential mode this is reached when the last group's launcher finds the map
                // empty. In the other mode it is reached right after the final group is posted,
                // before those groups finish.
                TaskExecutor.post(new SafeRunnable() {
                    @Override
                    public final void safeRun() {
                        callback.run();
                    }
                });
                return;
            }
        }
    }

    /**
     * A config without a ConnectorRule is never disabled.
     */
    private boolean isConnectorDisabled(final String configName) {
        return connectorsByKey.containsKey(configName) && connectorsByKey.get(configName).isDisabledFor(appKey);
    }

    /**
     * Starts the head config and chains the rest, so each config's completion starts the next and
     * only the last one gets the caller's launcher. Example: cached configs A, B and C run in that
     * order, and launcher runs after C. An empty list returns without running launcher, and order
     * needs at least as many entries as configSet.
     */
    final void startNetworks(final Context appContext, final List<NetworkConfig> configSet, final List<String> order, final SafeRunnable launcher) {
        if (configSet.isEmpty()) {
            return;
        }
        final NetworkConfig config = configSet.remove(0);
        final String type = order.remove(0);
        final SafeRunnable internalLauncher;
        if (configSet.isEmpty()) {
            internalLauncher = launcher;
        } else {
            internalLauncher = new SafeRunnable() {
                @Override
                public final void safeRun() {
                    startNetworks(appContext, configSet, order, launcher);
                }
            };
        }
        startConfig(appContext, config, type, internalLauncher);
    }

    // each char is xored with the position-scaled key and the class key
    private static String decodeXor(final String s, final int key) {
        // Each output char is the input char XORed with key times its index and with cipherKey,
        // kept to the low 16 bits, so at index 0 only cipherKey applies. s must not be null.
        // XorCipherState is shared, so the loop runs under its lock.
        char[] source = s != null ? s.toCharArray() : null;
        synchronized (XorCipherState.lock) {
            XorCipherState.key = key;
            char[] result = new char[source.length];
            XorCipherState.index = 0;
            while (XorCipherState.index < source.length) {
                final int index = XorCipherState.index;
                result[index] = (char) (source[index] ^ XorCipherState.key * index ^ cipherKey);
                XorCipherState.index++;
            }
            return new String(result);
        }
    }

    /**
     * Does nothing after stop() or when no callback is set. Otherwise it reports LOADED at once
     * and queues the JSON update on the serial executor, where the update replaces the entry from
     * storeConnectorData.
     */
    private void onConnectorLoaded(final Connector connector, final String type) {
        if (started.get()) {
            return;
        }
        final String name = connector.getConfigName();
        final SdkCallback callback = sdkCallback;
        if (callback == null) {
            return;
        }
        callback.reportConnectorState(name, ConnectorStates.State.LOADED);
        TaskExecutor.postSerial(new SafeRunnable() {
            @Override
            public final void safeRun() {
                getConnectorData().put(name, toJson(connector));
            }
        });
    }

    /**
     * Marks the stored JSON object in place, so the flag shows in later getConnectorsJson output.
     * A null entry gets only the DISABLED report, and a failed put is ignored.
     */
    final void reportResult(final String configName, final JSONObject connectorJson) {
        final SdkCallback resultCallback = sdkCallback;
        if (resultCallback != null) {
            resultCallback.reportConnectorState(configName, ConnectorStates.State.DISABLED);
        }
        if (connectorJson != null) {
            try {
                final float maxVolume = AudioTrack.getMaxVolume();
                connectorJson.put(decodeXor("", (maxVolume > 0.0F ? 1 : maxVolume == 0.0F ? 0 : -1) + 39798).intern(), true);
            } catch (JSONException e) {
                // ignored
            }
        }
    }

    /**
     * Runs on a posted task. After stop() it exits without posting launcher, while an incompatible
     * SDK version skips the connector but still posts it. newOne is true only on the delayed path
     * and decides whether the connector joins the list.
     */
    private void launchConnector(final Context appContext, final String type, final String network,
                                 final NetworkConfig config, final Connector connector, final boolean newOne,
                                 final CreationData creationData, final SafeRunnable launcher) {
        TaskExecutor.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (started.get()) {
                    return;
                }
                if (!isVersionCompatible(connector)) {
                    TaskExecutor.post(launcher);
                    return;
                }
                if (newOne) {
                    getConnectors().add(connector);
                }
                onConnectorLoaded(connector, type);
                // a loaded config is done as well, so the next config or group starts; only the
                // delayed launch reports it, not the resolver's callback
                if (newOne) {
                    TaskExecutor.post(launcher);
                }
            }
        });
    }

    /**
     * Returns 2000 ms when SdkConfig enables the load delay, or when the handler reports the
     * channel not ready. Otherwise it returns 0, including for a null channel.
     */
    private long getRetryDelay(final ChannelInfo.Channel channel) {
        long delay = 0;
        if (SdkConfig.getInstance().isLoadDelayEnabled()) {
            delay = 2000;
        } else if (channel != null) {
            final boolean channelReady = connectionHandler.isChannelReady(channel);
            if (!channelReady) {
                delay = 2000;
            }
        }
        return delay;
    }

    /**
     * The stop() check runs only when the posted task runs. After stop() the group never starts
     * and its launcher never fires, which ends a sequential walk of the groups.
     */
    final void startNetworkGroup(final Context appContext, final String type, final String network,
                                 final List<NetworkConfig> configSet, final SafeRunnable launcher) {
        TaskExecutor.post(new SafeRunnable() {
            @Override
            public final void safeRun() {
                if (started.get()) {
                    return;
                }
                startNetworkList(appContext, type, network, configSet, launcher);
            }
        });
    }

    /**
     * Returns null for a null class name. Otherwise each connector gets its own ConnectorLoader
     * but shares networkLoader and dataStore.
     */
    private Connector createConnector(final Context appContext, final String name, final CreationData creationData) {
        if (name != null) {
            final ConnectorLoader connectorLoader = new ConnectorLoader(name, configManager);
            return new Connector(appContext, connectorLoader, networkLoader, dataStore,
                    creationData);
        }
        return null;
    }

    /**
     * Ignored after stop(). It iterates a snapshot, so connectors added or removed meanwhile do
     * not disturb delivery.
     */
    public final void dispatchEvent(final String event, final List<Object> objects) {
        if (started.get()) {
            return;
        }
        for (final Connector connector : copyConnectors()) {
            connector.onEvent(event, objects);
        }
    }

    /**
     * If the put fails, it logs the error and returns the empty object.
     */
    private static JSONObject toNameJson(final String name) {
        final JSONObject configJson = IronSourceNetworkBridge.jsonObjectInit();
        try {
            configJson.put(JsonKeys.NAME, name);
        } catch (JSONException e) {
            Logger.error(decodeXor("", 3671 - ExpandableListView.getPackedPositionGroup(0L)).intern(),
                    decodeXor("", 45942 - TextUtils.indexOf("", '0', 0)).intern(), e);
        }
        return configJson;
    }

    /**
     * Nests every entry under one key with lowercased names. Two keys that differ only in case
     * collide, and the one iterated last wins. It iterates a copy of the key set rather than the
     * live view.
     */
    private static JSONObject mapToJson(final Map<String, JSONObject> map) throws JSONException {
        final JSONObject obj = IronSourceNetworkBridge.jsonObjectInit();
        final JSONObject value = IronSourceNetworkBridge.jsonObjectInit();
        for (final String key : new HashSet<String>(map.keySet())) {
            value.put(key.toLowerCase(), map.get(key));
        }
        obj.put(decodeXor("", (ViewConfiguration.getTouchSlop() >> 8) + 31793).intern(), value);
        return obj;
    }

    // rebuilds a string from the char table: params are offset, length, subtrahend and rotation
    private static String decodeTable(final String s, final int[] params, final boolean reverse) {
        try {
            // A null s skips the difference step below. params must hold four values: offset,
            // length, subtrahend and rotation.
            byte[] bits = s != null ? s.getBytes("") : null;
            synchronized (TableCipherState.lock) {
                int offset = params[0];
                int length = params[1];
                int subtrahend = params[2];
                int rotation = params[3];
                char[] result = new char[length];
                System.arraycopy(charTable, offset, result, 0, length);
                // Each char becomes twice the table char, plus its bit, minus the previous result.
                // Example: table chars 5 and 7 with bits 1 and 0 give 10+1-0=11, then 14-11=3.
                if (bits != null) {
                    char[] decoded = new char[length];
                    TableCipherState.index = 0;
                    char previous = '\0';
                    while (TableCipherState.index < length) {
                        final int index = TableCipherState.index;
                        if (bits[index] == 1) {
                            decoded[index] = (char) ((result[index] << 1) + 1 - previous);
                        } else {
                            decoded[index] = (char) ((result[index] << 1) - previous);
                        }
                        previous = decoded[index];
                        TableCipherState.index = index + 1;
                    }
                    result = decoded;
                }
                // The steps run as rotate left, then reverse, then subtract, so the subtraction
                // applies to the rearranged chars.
                if (rotation > 0) {
                    char[] copy = new char[length];
                    System.arraycopy(result, 0, copy, 0, length);
                    int split = length - rotation;
                    System.arraycopy(copy, 0, result, split, rotation);
                    System.arraycopy(copy, rotation, result, 0, split);
                }
                if (reverse) {
                    char[] reversed = new char[length];
                    TableCipherState.index = 0;
                    while (TableCipherState.index < length) {
                        final int index = TableCipherState.index;
                        reversed[index] = result[length - index - 1];
                        TableCipherState.index = index + 1;
                    }
                    result = reversed;
                }
                if (subtrahend > 0) {
                    TableCipherState.index = 0;
                    while (TableCipherState.index < length) {
                        final int index = TableCipherState.index;
                        result[index] -= params[2];
                        TableCipherState.index = index + 1;
                    }
                }
                return new String(result);
            }
        } catch (UnsupportedEncodingException e) {
            throw rethrow(e);
        }
    }

    // throws the given exception unchanged, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(final Throwable thrown) throws T {
        throw (T) thrown;
    }
}
