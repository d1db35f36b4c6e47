package com.valdelix.input;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsAnimation.Callback;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import java.util.ArrayDeque;
import java.util.List;

public final class UniTextNativeInput {

    public interface NativeFieldPresenter {
        View create(Activity activity, EditText editText, NativeFieldContext context, NativeFieldPresentation presentation);
        void update(View presentedRoot, EditText editText, NativeFieldContext context, NativeFieldPresentation presentation);
        void layout(View presentedRoot, EditText editText, int editorX, int editorY, int editorWidth, int editorHeight, int keyboardHeight);
        void destroy(View presentedRoot, EditText editText);
    }

    public static final class NativeFieldPresentation {
        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        private NativeFieldPresentation(String presenterId, String placeholder, String identifier,
                                        String presenterData) {
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }

        public String getPresenterId() { return presenterId; }

        public String getPlaceholder() { return placeholder; }

        public String getIdentifier() { return identifier; }

        public String getPresenterData() { return presenterData; }
    }

    private final ArrayDeque<DeferredActivityAction> deferredActivityActions = new ArrayDeque<>();

    private volatile Activity activity;
    private View activeView;
    private View nativeFieldRoot;
    private ReplicaEditText nativeField;
    private NativeFieldContext nativeFieldContext;
    private NativeFieldPresentation nativeFieldPresentation;
    private NativeFieldPresenter nativeFieldPresenter;
    private int nativeSessionId;
    private int nativeProducerEpoch;
    private int authorityRevision;
    private UniTextInputConnection transparentInputConnection;
    private FrameLayout rootContainer;
    private boolean isNativeField;
    private int transparentSessionId;
    private int transparentEpoch;
    private int transparentRevision;
    private int transparentEditRevision;
    private boolean transparentShowKeyboard;
    private int quiesceRequestId;
    private boolean quiesceBarrierDispatched;
    private int contextVersion;
    private int contextWindowStart;
    private boolean contextRestartPending;
    private int deferredActivitySessionId;
    private Activity rebindSourceActivity;
    private volatile boolean activityRebindPending;
    private boolean inputProducerFrozen;
    private boolean activityRebindFrozen;
    private boolean producerFrozenBeforeRebind;
    private boolean keyboardVisibleBeforeRebind;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private PopupWindow keyboardProbe;
    private View keyboardProbeView;
    private volatile boolean keyboardVisible;
    private volatile int keyboardHeight;
    private volatile int imeAnimationStamp;
    private volatile int imeShowCompletedStamp;
    private volatile int imeShowCancelledStamp;
    private int dockedFieldBottom;
    // View that hosts the insets animation callback and the applied-insets listener.
    private View insetsAnimationHost;
    private Object insetsAnimationCallback;
    private boolean imeAnimationActive;
    // IME visibility captured in onPrepare, before the insets animation starts.
    private boolean preAnimationImeVisible;

    // Editable shared by the transparent input sessions.
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();

    private void showTransparentInternal(int sessionId, int epoch, int x, int y, boolean showKeyboard) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (epoch <= 0) {
            throw new IllegalArgumentException("epoch must be positive.");
        }
        // An active view must be quiesced before it is released or reused, so this check runs
        // before the receiver is chosen or any state is reset.
        if (activeView != null) {
            requireQuiescedRelease();
        }
        boolean reusingReceiver = activeView instanceof KeyReceiverView;
        // Keep the mirrored text only when the same transparent session reuses the existing
        // receiver; a new session or a new view starts from an empty editable with the caret at 0
        // and a fresh context window.
        if (!reusingReceiver || transparentSessionId != sessionId) {
            // Drop any prior mirror.
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
            contextVersion = 0;
            contextWindowStart = 0;
        }
        if (reusingReceiver) {
            // Reuse the existing receiver instead of replacing the view.
            resumeTransparent((KeyReceiverView) activeView, sessionId, epoch, x, y, showKeyboard);
            return;
        }
        // Tear down whatever input is active (native field or receiver) before adding the new
        // receiver, so only one input view is attached to the root container.
        hideInternal();

        KeyReceiverView keyReceiverView = new KeyReceiverView(activity, this, sessionId, epoch,
                x, y, sharedEditable);
        ensureRootContainer();
        // A 1x1 view pinned bottom-start is enough to hold focus and receive input without
        // covering content.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.BOTTOM | Gravity.START;
        try {
            rootContainer.addView(keyReceiverView, params);
        } catch (Throwable error) {
            detachFromParent(keyReceiverView);
            releaseEmptyRootContainer();
            throw propagate(error);
        }
        // Session state is committed only after the view is attached, so a failed attach leaves
        // the previous fields untouched.
        isNativeField = false;
        transparentSessionId = sessionId;
        transparentEpoch = epoch;
        transparentRevision = 0;
        transparentEditRevision = 0;
        contextRestartPending = false;
        transparentInputConnection = null;
        transparentShowKeyboard = showKeyboard;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        overrideSoftInputAdjust();
        activeView = keyReceiverView;
        // Apply the pending rect now and once more after layout, because the receiver may not be
        // measured on the first attempt.
        applyPendingRectIfPossible();
        keyReceiverView.post(new Runnable() {
            @Override
            public void run() {
                applyPendingRectIfPossible();
            }
        });
        // Focus goes to the receiver before the keyboard listener starts and before the soft input
        // is shown, so the IME attaches to this view.
        keyReceiverView.requestFocus();
        startKeyboardListener();
        if (showKeyboard) {
            showSoftInput(keyReceiverView);
        }
    }

    /**
     * API 30 and later follows IME insets animations; older releases fall back to measuring a
     * popup's visible frame.
     */
    private void startKeyboardListener() {
        if (Build.VERSION.SDK_INT >= 30) {
            startKeyboardListenerR();
            return;
        }
        startKeyboardListenerLegacy();
    }

    private void startKeyboardListenerLegacy() {
        // Idempotent: a probe that already exists is kept, so repeated starts do not stack popups
        // or listeners.
        if (keyboardProbe != null) return;
        // A height below the window counts as a keyboard only above 150 dp, e.g. 450 px at density
        // 3.0, so short system bars are not read as an open keyboard.
        final int keyboardThreshold = (int) (150 * activity.getResources().getDisplayMetrics().density);
        final View probeView = new View(activity);
        keyboardProbeView = probeView;
        // Zero-width, full-height popup whose visible frame shrinks when the keyboard opens.
        final PopupWindow probe = new PopupWindow(probeView, 0, ViewGroup.LayoutParams.MATCH_PARENT);
        probe.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        probe.setInputMethodMode(PopupWindow.INPUT_METHOD_NEEDED);
        probe.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        keyboardProbe = probe;

        final Rect visibleFrame = new Rect();
        layoutListener = new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                probeView.getWindowVisibleDisplayFrame(visibleFrame);
                int heightBelow = UnityCoords.heightBelow(activity, visibleFrame.bottom);
                boolean visible = heightBelow > keyboardThreshold;
                publishKeyboardStep(visible, heightBelow);
            }
        };
        probeView.getViewTreeObserver().addOnGlobalLayoutListener(layoutListener);
        final View decor = activity.getWindow().getDecorView();
        // The popup can only be shown once the decor has a window token; the post also skips the
        // show if the listener was stopped or replaced first.
        decor.post(new Runnable() {
            @Override
            public void run() {
                if (keyboardProbe == probe && decor.getWindowToken() != null) {
                    probe.showAtLocation(decor, Gravity.NO_GRAVITY, 0, 0);
                }
            }
        });
    }

    /**
     * Android R and later: follows IME insets animations and applied insets on the
     * content view and forwards them as keyboard events.
     */
    @TargetApi(30)
    private void startKeyboardListenerR() {
        // Idempotent: a callback that is already installed is kept.
        if (insetsAnimationCallback != null) return;
        final View root = activity.getWindow().getDecorView();
        final View contentView = root.findViewById(android.R.id.content);
        // Without a content view there is nothing to observe, so no keyboard events are reported
        // from this path.
        if (contentView == null) return;
        final Callback callback = new Callback(Callback.DISPATCH_MODE_STOP) {
            @Override
            public void onPrepare(WindowInsetsAnimation animation) {
                // Only IME animations matter; other inset types such as system bars are ignored.
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) return;
                imeAnimationActive = true;
                // Any running docked-field animation is cancelled because the insets animation now
                // drives the field position.
                cancelDockedFieldAnimation();
                WindowInsets insets = contentView.getRootWindowInsets();
                if (insets == null) {
                    preAnimationImeVisible = false;
                    return;
                }
                // Recorded before the animation starts so onStart can tell a show from a hide by
                // comparing before and after.
                preAnimationImeVisible = insets.isVisible(WindowInsets.Type.ime());
            }

            @Override
            public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation,
                                                        WindowInsetsAnimation.Bounds bounds) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) return bounds;
                imeAnimationStamp++;
                WindowInsets insets = contentView.getRootWindowInsets();
                boolean imeVisible = insets != null && insets.isVisible(WindowInsets.Type.ime());
                int postBottomCss = insets != null
                        ? UnityCoords.heightBelowWindowInset(activity,
                        insets.getInsets(WindowInsets.Type.ime()).bottom)
                        : 0;
                // The phase comes from the IME visibility before and after; a phase of 0 also
                // publishes the final height right away.
                int phase = resolveKeyboardPhase(preAnimationImeVisible, imeVisible);
                float durationSeconds = animation.getDurationMillis() / 1000f;
                int easing = mapInterpolatorToEasing(animation.getInterpolator());
                int containerWidth = UnityCoords.viewWidth(activity);
                sendKeyboardEvent(phase, 0, 0, containerWidth, postBottomCss,
                        durationSeconds, easing, 0f, true);
                // Phase 0 commits visibility and target height at the start, so readers see the
                // keyboard as shown before the animation ends.
                if (phase == 0) {
                    keyboardVisible = true;
                    keyboardHeight = postBottomCss;
                }
                Log.i("UniText", "ime onStart postBottom=" + postBottomCss
                        + " upper=" + bounds.getUpperBound().bottom
                        + " lower=" + bounds.getLowerBound().bottom
                        + " dockedFor=" + dockedFieldBottom);
                return bounds;
            }

            @Override
            public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
                // Only the first IME animation in the running list is reported, once per frame.
                for (WindowInsetsAnimation animation : running) {
                    if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) continue;
                    int postBottomCss = UnityCoords.heightBelowWindowInset(activity,
                            insets.getInsets(WindowInsets.Type.ime()).bottom);
                    float progress = animation.getInterpolatedFraction();
                    float durationSeconds = animation.getDurationMillis() / 1000f;
                    int easing = mapInterpolatorToEasing(animation.getInterpolator());
                    int containerWidth = UnityCoords.viewWidth(activity);
                    sendKeyboardEvent(1, 0, 0,
                            containerWidth, postBottomCss, durationSeconds, easing, progress, true);
                    anchorDockedField(postBottomCss);
                    break;
                }
                return insets;
            }

            @Override
            public void onEnd(WindowInsetsAnimation animation) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) return;
                imeAnimationStamp++;
                WindowInsets insets = contentView.getRootWindowInsets();
                boolean imeVisible = insets != null && insets.isVisible(WindowInsets.Type.ime());
                // A full fraction marks a completed show; anything less ending visible is a cancelled one.
                if (animation.getInterpolatedFraction() >= 1f) {
                    if (imeVisible) {
                        imeShowCompletedStamp++;
                    }
                } else if (imeVisible) {
                    imeShowCancelledStamp++;
                }
                int postBottomCss = insets != null
                        ? UnityCoords.heightBelowWindowInset(activity,
                        insets.getInsets(WindowInsets.Type.ime()).bottom)
                        : 0;
                // The end phase is 2 when the keyboard stays visible and 4 when it is hidden, sent
                // with zero duration and progress.
                int phase = imeVisible ? 2 : 4;
                int containerWidth = UnityCoords.viewWidth(activity);
                sendKeyboardEvent(phase, 0, 0, containerWidth, postBottomCss, 0f,
                        3, 0f, true);
                imeAnimationActive = false;
                keyboardVisible = imeVisible;
                keyboardHeight = postBottomCss;
                anchorDockedField(postBottomCss);
            }
        };
        // The animation callback is only attached on API 33 and later; on API 30 to 32 keyboard
        // state comes from the applied-insets listener alone.
        if (Build.VERSION.SDK_INT >= 33) {
            contentView.setWindowInsetsAnimationCallback(callback);
        }
        insetsAnimationHost = contentView;
        insetsAnimationCallback = callback;
        contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                handleAppliedImeInsets(insets);
                // The insets are passed on to the view's default handling after the IME state is
                // read, so normal inset handling still runs.
                return view.onApplyWindowInsets(insets);
            }
        });
        // Request a fresh insets pass so the current keyboard state is reported straight away
        // rather than on the next change.
        contentView.requestApplyInsets();
    }

    @TargetApi(30)
    private boolean stateClaimsImeVisible(View contentView) {
        WindowInsets insets = contentView.getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }

    private void stopKeyboardListener() {
        // Both paths are always cleared so nothing is left over if the other listener was started
        // earlier.
        if (Build.VERSION.SDK_INT >= 30) stopKeyboardListenerR();
        stopKeyboardListenerLegacy();
    }

    private void stopKeyboardListenerLegacy() {
        if (layoutListener != null && keyboardProbeView != null) {
            ViewTreeObserver observer = keyboardProbeView.getViewTreeObserver();
            // A dead observer cannot be used, so removal is skipped; the reference is still
            // dropped.
            if (observer.isAlive()) observer.removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        if (keyboardProbe != null) {
            keyboardProbe.dismiss();
            keyboardProbe = null;
        }
        keyboardProbeView = null;
    }

    @TargetApi(30)
    private void stopKeyboardListenerR() {
        if (insetsAnimationCallback == null) return;
        if (insetsAnimationHost != null) {
            insetsAnimationHost.setWindowInsetsAnimationCallback(null);
            insetsAnimationHost.setOnApplyWindowInsetsListener(null);
            insetsAnimationHost = null;
        }
        insetsAnimationCallback = null;
        imeAnimationActive = false;
    }

    /**
     * Session id and epoch are read before the abort, since aborting clears them and the fault
     * report must name the failed session.
     */
    private void terminateActiveInput(Throwable error) {
        int sessionId = activeSessionId();
        int producerEpoch = isNativeField ? nativeProducerEpoch : transparentEpoch;
        Log.e("UniText", "Native input transport failed.", error);
        try {
            abortInputInternal(sessionId);
        } catch (Throwable cleanupError) {
            Log.e("UniText", "Native input transport cleanup failed.", cleanupError);
        }
        reportInputFault(sessionId, producerEpoch, error);
    }

    /**
     * Each cleanup step is wrapped on its own so one failure does not stop the rest; the fault is
     * reported only after the replacement Activity is installed.
     */
    private void terminateFailedActivityRebind(Activity replacement, int sessionId,
                                               int producerEpoch, Throwable error) {
        Log.e("UniText", "Native input Activity rebind failed.", error);
        try {
            removeDeferredActivityActions(sessionId);
        } catch (Throwable cleanupError) {
            Log.e("UniText", "Deferred input transaction cleanup failed.", cleanupError);
        }
        try {
            hideInternal();
        } catch (Throwable cleanupError) {
            Log.e("UniText", "Native input teardown after Activity rebind failed.", cleanupError);
        }
        try {
            stopKeyboardListener();
        } catch (Throwable cleanupError) {
            Log.e("UniText", "Native input listener cleanup failed.", cleanupError);
        }
        try {
            cancelDockedFieldAnimation();
        } catch (Throwable cleanupError) {
            Log.e("UniText", "Native input animation cleanup failed.", cleanupError);
        }
        try {
            restoreSoftInputAdjust();
        } catch (Throwable cleanupError) {
            Log.e("UniText", "Native input window-state restoration failed.", cleanupError);
        }
        try {
            detachFromParent(rootContainer);
        } catch (Throwable cleanupError) {
            Log.e("UniText", "Native input root cleanup after Activity rebind failed.", cleanupError);
        }
        rootContainer = null;
        clearProducerState();
        try {
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
        } catch (Throwable cleanupError) {
            Log.e("UniText", "Transparent input state cleanup failed.", cleanupError);
        }
        keyboardVisible = false;
        keyboardHeight = 0;
        activityRebindPending = false;
        activityRebindFrozen = false;
        producerFrozenBeforeRebind = false;
        keyboardVisibleBeforeRebind = false;
        rebindSourceActivity = null;
        deferredActivitySessionId = 0;
        // Queued actions are cancelled rather than run, because they belonged to the Activity that
        // failed to rebind.
        while (!deferredActivityActions.isEmpty()) {
            deferredActivityActions.removeFirst().cancel();
        }
        clearRebindAttachListener();
        this.activity = replacement;
        reportInputFault(sessionId, producerEpoch, error);
    }

    /**
     * The presentation and presenter are resolved on the calling thread before the transaction, so
     * an invalid presenter id fails before any field state is touched.
     */
    public static void updateNativeField(
            int sessionId, int nextAuthorityRevision, int inputTypeFlags, int imeActionFlags, int returnKey,
            boolean wraps, boolean acceptsNewlines, boolean readOnly, boolean copyAllowed,
            boolean passwordMode, int autofillHint, String presenterId, String placeholder,
            String identifier, String presenterData) {
        NativeFieldPresentation presentation =
                new NativeFieldPresentation(presenterId, placeholder, identifier, presenterData);
        NativeFieldPresenter presenter = resolvePresenter(presentation.presenterId);
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, () -> self.updateNativeFieldInternal(
                sessionId, nextAuthorityRevision, inputTypeFlags, imeActionFlags, returnKey, wraps,
                acceptsNewlines, readOnly, copyAllowed, passwordMode, autofillHint, presenter,
                presentation));
    }

    private void updateNativeFieldInternal(int sessionId, int authorityRevision, int inputType,
                                           int imeOptions, int returnKey, boolean wraps,
                                           boolean acceptsNewlines, boolean readOnly,
                                           boolean copyAllowed, boolean passwordMode,
                                           int autofillHint, NativeFieldPresenter presenter,
                                           NativeFieldPresentation presentation) {
        // The update applies only to the exact active native session with a live field.
        if (!isNativeField || nativeSessionId != sessionId || nativeField == null) {
            throw new IllegalStateException("Update requires the exact active native field session.");
        }
        // Authority revisions never decrease; an equal revision is accepted as a repeat.
        if (authorityRevision < this.authorityRevision) {
            throw new IllegalStateException("A native field update cannot move authority backwards.");
        }
        // The presenter is fixed for the life of the field; a different presenter needs a full
        // replacement.
        if (presenter != nativeFieldPresenter) {
            throw new IllegalArgumentException("Changing a native field presenter requires replacement.");
        }
        NativeFieldContext previous = nativeFieldContext;
        // Going from read-only to editable needs an explicit keyboard show once the update is
        // committed.
        boolean keyboardNeedsShow = previous.readOnly && !readOnly;
        boolean semanticsChanged =
                inputType != previous.inputType || imeOptions != previous.imeOptions
                        || returnKey != previous.returnKey || wraps != previous.wraps
                        || acceptsNewlines != previous.acceptsNewlines
                        || readOnly != previous.readOnly
                        || passwordMode != previous.passwordMode;
        // The previous context is reused when nothing in it changed; copyAllowed and autofillHint
        // need a new context but alone do not force an input restart.
        NativeFieldContext context = (semanticsChanged
                || copyAllowed != previous.copyAllowed
                || autofillHint != previous.autofillHint)
                ? new NativeFieldContext(this, sessionId, inputType, imeOptions, autofillHint,
                wraps, acceptsNewlines, returnKey, readOnly, copyAllowed, passwordMode)
                : previous;
        ReplicaState state = new ReplicaState(nativeField);
        boolean previousSuppression = nativeField.suppressCallbacks;
        // Field callbacks are muted while the presenter and semantics change, so the intermediate
        // states are not reported as user edits.
        nativeField.suppressCallbacks = true;
        boolean reconfigured;
        boolean placementChanged;
        try {
            // Changes the presenter makes to the field are recorded into state, which also holds
            // the values used for rollback.
            nativeField.beginPresenterMutationCapture(state);
            try {
                presenter.update(nativeFieldRoot, nativeField, context, presentation);
            } finally {
                nativeField.endPresenterMutationCapture(state);
            }
            // A presenter may restyle the field but must not detach the root or the field from the
            // presented hierarchy.
            if (nativeFieldRoot.getParent() != rootContainer
                    || !containsView(nativeFieldRoot, nativeField)) {
                throw new IllegalStateException(
                        "A native field presenter changed the presented view hierarchy.");
            }
            reconfigured = nativeField
                    .configureSemantics(inputType, imeOptions, wraps, acceptsNewlines, returnKey,
                            readOnly, copyAllowed, passwordMode, autofillHint, state,
                            nativeField.getTypeface());
            placementChanged = layoutPresentedField(
                    presenter, nativeFieldRoot, nativeField, keyboardHeight);
            // All new field state is committed together, only after every step has succeeded.
            nativeField.suppressCallbacks = previousSuppression;
            nativeFieldContext = context;
            this.authorityRevision = authorityRevision;
            nativeFieldPresentation = presentation;
            dockedFieldBottom = keyboardHeight;
        } catch (Throwable error) {
            // Restore the previous field semantics before propagating a failed
            // presenter or configuration transaction.
            try {
                // Rollback uses the previous context and the typeface captured before the
                // presenter ran.
                nativeField.configureSemantics(previous.inputType, previous.imeOptions,
                        previous.wraps, previous.acceptsNewlines, previous.returnKey,
                        previous.readOnly, previous.copyAllowed, previous.passwordMode,
                        previous.autofillHint, state, state.typeface);
            } catch (Throwable restoreError) {
                Log.e("UniText", "Native field semantic restoration failed.", restoreError);
            }
            throw propagate(error);
        } finally {
            nativeField.suppressCallbacks = previousSuppression;
        }
        // The input connection is restarted only after the commit, and only when the IME-visible
        // configuration or the placement changed.
        if (semanticsChanged || reconfigured || placementChanged) {
            restartNativeFieldInput();
        }
        if (keyboardNeedsShow) {
            showSoftInput(nativeField);
        }
    }
}
