/*
 * Tracks ad impressions in WebViews for objects of type T. trackImpression gets or creates a
 * TrackerState, either one shared or one per object in a WeakHashMap when perObjectState is set,
 * then resets and configures it from Options. It then finds WebViews through the subclass's
 * collectWebViews plus the optional WebViewProvider and hands the first one to the base tracker.
 * When no WebView is found, or forceCollect is set, a layout listener on the object's view calls
 * trackCurrent whenever the view's size changes. getScript and trackCurrent read the state that
 * trackImpression stored, so they rely on it having run first for that object.
 */
package com.ironsource.adqualitysdk.sdk.init;

import android.text.TextUtils;
import android.view.View;
import android.webkit.WebView;

import com.safedk.android.internal.partials.IronSourceNetworkBridge;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import org.json.JSONObject;

public abstract class WebViewTracker<T> extends BaseTracker {
    /**
     * Used for every object while perObjectState is off; created lazily by the first
     * trackImpression.
     */
    private TrackerState sharedState;
    /**
     * Keys are held weakly, so an entry is dropped once its object is no longer referenced
     * elsewhere; this map is consulted only when perObjectState is on.
     */
    private Map<T, TrackerState> perObjectStates = new WeakHashMap<>();
    // Views that already carry the layout listener; weak, so they go away with their view.
    private final Set<View> layoutWatchedViews = Collections.newSetFromMap(new WeakHashMap<View, Boolean>());
    /**
     * Replaced wholesale by setOptions and read at call time, so switching perObjectState between
     * calls makes later lookups use the other store.
     */
    Options options = new Options();
    /**
     * May be null, in which case only the WebViews from collectWebViews are used.
     */
    private WebViewProvider provider;

    public WebViewTracker(WebViewProvider provider) {
        this.provider = provider;
    }

    final void setProvider(WebViewProvider provider) {
        this.provider = provider;
    }

    @Override
    public final void track(JSONObject data, Object webView, Object object) {
        // The WebView cast throws ClassCastException for a non-WebView argument; the cast to T is
        // unchecked and cannot fail here.
        super.trackWebView(data, (WebView) webView, (T) object);
    }

    void injectScript(T object, String name) {
        // Starts a fresh impression with empty data, using the name as the tag.
        trackImpression(IronSourceNetworkBridge.jsonObjectInit(), object, name);
    }

    @Override
    protected final String getScript(Object view) {
        // If perObjectState is on and this view never passed through trackImpression, the map has
        // no entry and state is null.
        TrackerState state = options.perObjectState ? perObjectStates.get(view) : sharedState;
        return state.getScript(view);
    }

    final void trackImpression(JSONObject data, T object, String name) {
        // The key is enforced only when requested and non-empty; for example, requireKey true with
        // a null key passes false.
        boolean requireKey = options.requireKey && !TextUtils.isEmpty(options.key);

        TrackerState state = options.perObjectState ? perObjectStates.get(object) : sharedState;
        // On the first impression for this object, or for the shared store, the state is built and
        // given its JS bridge once; later calls reuse both.
        if (state == null) {
            state = createState();
            if (options.perObjectState) {
                perObjectStates.put(object, state);
            } else {
                this.sharedState = state;
            }
            state.setJsBridge(createJsBridge());
        }

        // Every impression, whether its state is new or reused, is reset and then reconfigured
        // from the current Options.
        state.reset();
        state.configure(options.key, options.allowedUrls, requireKey,
                options.trackVisibility, options.trackClicks);

        // The name stays the tag unless indexed mode overwrites it in attachViews.
        state.setTag(name);

        // Without fallbackOnEmpty there is no WebView search and no layout listener; the base
        // tracker gets a null WebView.
        if (!options.fallbackOnEmpty) {
            super.track(data, null, object);
            return;
        }

        ArrayList<WebView> webViewList = new ArrayList<>();
        collectWebViews(object, webViewList);
        // WebViews found by the subclass are merged with the provider's; with a null provider only
        // the subclass's results count.
        List<WebView> webViews = ListUtils.merge(webViewList, provider != null ? provider.getWebViews(object) : new ArrayList<WebView>());
        // With no WebView found yet (or when forced), track again whenever the view's layout changes
        if (webViews.isEmpty() || options.forceCollect) {
            View view = getView(object);
            // One listener per view: repeated impressions of the same object reuse it.
            if (view != null && layoutWatchedViews.add(view)) {
                view.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
                    @Override
                    public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                        // Only size changes retrigger tracking. A pure move, such as left 0→10
                        // with right 100→110, keeps the width at 100 and is ignored.
                        if ((right - left) != (oldRight - oldLeft) || (bottom - top) != (oldBottom - oldTop)) {
                            trackCurrent(object);
                        }
                    }
                });
            }
            // With nothing to attach yet, the impression is reported with a null WebView and the
            // layout listener waits for a resize.
            if (webViews.isEmpty()) {
                super.track(data, null, object);
                return;
            }
        }

        // With runOnMainThread set, attaching and tracking are posted to the main handler, so they
        // run after this method returns and go through updateTracking instead of super.track.
        if (!options.runOnMainThread) {
            attachViews(object, webViews);
            // Only the first WebView is passed on; the whole list is kept in the state.
            super.track(data, webViews.get(0), object);
        } else {
            ThreadUtils.getMainHandler().post(new Runnable() {
                @Override
                public void run() {
                    attachViews(object, webViews);
                    updateTracking(data, webViews.get(0), object);
                }
            });
        }
    }

    final void setOptions(Options options) {
        this.options = options;
    }

    void trackCurrent(final T object) {
        JSONObject jsonObject = IronSourceNetworkBridge.jsonObjectInit();
        TrackerState state = options.perObjectState ? perObjectStates.get(object) : sharedState;
        // Re-tracks with empty data, using the WebView the stored state reports.
        updateTracking(jsonObject, state.getWebView(), object);
    }

    abstract TrackerState createState();
    abstract void collectWebViews(T object, List<WebView> results);
    abstract JsBridge<WebView, T> createJsBridge();
    abstract View getView(T object);

    private void attachViews(T object, List<WebView> list) {
        TrackerState state = options.perObjectState ? perObjectStates.get(object) : sharedState;
        state.setWebViews(list);

        // Callers pass a non-empty list. Indexed mode tags the state with the first WebView's hash
        // code in hex, so a hash of 255 gives "ff".
        if (options.indexed) {
            state.setTag(Integer.toHexString(list.get(0).hashCode()));
        }
    }

    /**
     * Fluent settings read by trackImpression; each setter returns this so that calls chain.
     */
    public class Options {
        private boolean trackClicks;
        private boolean runOnMainThread;
        private boolean trackVisibility;
        private boolean perObjectState;
        /**
         * Package-visible; when set, the layout listener is attached even if WebViews were found.
         */
        boolean forceCollect;
        private boolean fallbackOnEmpty;
        private String key;
        private List<String> allowedUrls;
        private boolean indexed;

        private boolean requireKey;
        /**
         * Never null, because setExtraUrls ignores a null list.
         */
        protected List<String> extraUrls = new ArrayList<>();

        public final Options setTrackClicks(boolean trackClicks) {
            this.trackClicks = trackClicks;
            return this;
        }

        public final Options setRunOnMainThread(boolean runOnMainThread) {
            this.runOnMainThread = runOnMainThread;
            return this;
        }

        public final Options setPerObjectState(boolean perObjectState) {
            this.perObjectState = perObjectState;
            return this;
        }

        public final Options setFallbackOnEmpty(boolean fallbackOnEmpty) {
            this.fallbackOnEmpty = fallbackOnEmpty;
            return this;
        }

        public final Options setKey(String key) {
            this.key = key;
            return this;
        }

        public final Options setIndexed(boolean indexed) {
            this.indexed = indexed;
            return this;
        }

        public final Options setAllowedUrls(List<String> allowedUrls) {
            this.allowedUrls = allowedUrls;
            return this;
        }

        public final Options setForceCollect(boolean forceCollect) {
            this.forceCollect = forceCollect;
            return this;
        }

        public final Options setRequireKey(boolean requireKey) {
            this.requireKey = requireKey;
            return this;
        }

        public final Options setTrackVisibility(boolean trackVisibility) {
            this.trackVisibility = trackVisibility;
            return this;
        }

        public final Options setExtraUrls(List<String> extraUrls) {
            if (extraUrls != null) {
                this.extraUrls = extraUrls;
            }
            return this;
        }
    }
}
