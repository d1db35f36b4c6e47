package com.valdelix.input;

import android.annotation.TargetApi;
import android.app.Activity;
import android.graphics.Insets;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;

/**
 * Bridges Unity text input to Android through one of two modes: a transparent session fed by a
 * shared editable, or a native EditText field presented on top of the activity. All state lives on
 * a single static instance.
 */
public final class UniTextNativeInput {
    private static UniTextNativeInput instance;
    private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();
    private ReplicaOperation activeNativeOperation;
    private View activeView;
    private volatile Activity activity;
    private boolean activityRebindFrozen;
    private volatile boolean activityRebindPending;
    private int authorityRevision;
    private int deferredActivitySessionId;
    private boolean imeAnimationActive;
    private NativeFieldEvent inFlightNativeEvent;
    private boolean inputProducerFrozen;
    private boolean isNativeField;
    private volatile int keyboardHeight;
    private volatile boolean keyboardVisible;
    private boolean keyboardVisibleBeforeRebind;
    private ReplicaEditText nativeField;
    private NativeFieldPresenter nativeFieldPresenter;
    private View nativeFieldRoot;
    private int nativeProducerEpoch;
    private int nativeSessionId;
    private int presentationFrameTick;
    private boolean producerFrozenBeforeRebind;
    private boolean quiesceBarrierDispatched;
    private int quiesceRequestId;
    private boolean replayingNativeOperations;
    private FrameLayout rootContainer;
    private int savedAdjustMode;
    private boolean softInputModeOverridden;
    private boolean suppressNativeEvents;
    private int transparentEditRevision;
    private int transparentEpoch;
    private UniTextInputConnection transparentInputConnection;
    private int transparentSessionId;
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<>();
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();
    private final Rect safeInsetsBuf = new Rect();

    public interface NativeFieldPresenter {
        View create(
                Activity activity,
                EditText editText,
                NativeFieldContext context,
                NativeFieldPresentation presentation);
        void update(
                View view,
                EditText editText,
                NativeFieldContext context,
                NativeFieldPresentation presentation);
        void layout(
                View view,
                EditText editText,
                int safeLeft,
                int safeTop,
                int safeRight,
                int safeBottom,
                int displayCutoutRadius);
        void destroy(View view, EditText editText);
    }

    /**
     * Stamps each event with a fresh revision before it is encoded. Every payload starts with the
     * session envelope, and its fields are separated by the 0x1F unit separator. The text goes
     * last, so a separator inside the text cannot shift the fields before it.
     */
    private void dispatchNativeEvent(NativeFieldEvent event) {
        event.revision = advanceNativeRevision();
        switch (event.kind) {
            case 0: {
                StringBuilder builder = new StringBuilder(event.text.length() + 80);
                appendNativeEnvelope(builder, event.revision).append('\u001f').append(event.start).append('\u001f')
                        .append(event.length).append('\u001f').append(event.selectionStart).append('\u001f')
                        .append(event.selectionEnd).append('\u001f').append(event.text);
                sendRequiredMessage("OnNativeFieldEdit", builder.toString());
                return;
            }
            case 1: {
                StringBuilder builder = new StringBuilder(event.text.length() + 80);
                appendNativeEnvelope(builder, event.revision).append('\u001f').append(event.phase).append('\u001f')
                        .append(event.start).append('\u001f').append(event.length).append('\u001f')
                        .append(event.cursor).append('\u001f').append(event.text);
                sendRequiredMessage("OnNativeFieldComposition", builder.toString());
                return;
            }
            case 2: {
                StringBuilder builder = new StringBuilder(64);
                appendNativeEnvelope(builder, event.revision).append('\u001f').append(event.selectionStart)
                        .append('\u001f').append(event.selectionEnd);
                sendRequiredMessage("OnNativeFieldSelection", builder.toString());
                return;
            }
            case 3: {
                StringBuilder builder = new StringBuilder(event.text.length() + 48);
                appendNativeEnvelope(builder, event.revision).append('\u001f').append(event.modifiers)
                        .append('\u001f').append(event.text);
                sendRequiredMessage("OnNativeFieldAction", builder.toString());
                return;
            }
            // A quiesce barrier is reported with epoch 0. The flag tells the quiesce path that the
            // barrier has been delivered.
            case 4:
                emitQuiesced(nativeSessionId, 0, event.revision, authorityRevision, event.requestId);
                quiesceBarrierDispatched = true;
                return;
            default:
                throw new IllegalStateException("Unknown native field event kind: " + event.kind);
        }
    }

    /**
     * Sends queued native events in operation order. Nothing is sent while an acknowledged event
     * is in flight or while operations are being replayed, so Unity sees events strictly one after
     * another.
     */
    private void drainNativeEvents() {
        if (inFlightNativeEvent == null && !replayingNativeOperations) {
            while (!nativeOperations.isEmpty()) {
                // The head operation stays queued until its last event has gone out, so later
                // operations cannot overtake it.
                ReplicaOperation operation = nativeOperations.peekFirst();
                NativeFieldEvent event = (NativeFieldEvent) operation.events.pollFirst();
                // An operation whose events are used up is dropped here, and the loop moves on to
                // the next one.
                if (event == null) {
                    nativeOperations.removeFirst();
                    continue;
                }
                dispatchNativeEvent(event);
                // Events that need an acknowledgement block the queue until Unity answers.
                if (event.requiresAcknowledgement()) {
                    inFlightNativeEvent = event;
                    return;
                }
                // Removing the operation only after its last event keeps an operation that still
                // has pending events at the head of the queue.
                if (operation.events.isEmpty()) {
                    nativeOperations.removeFirst();
                }
            }
        }
    }

    private static void emitQuiesced(int sessionId, int epoch, int revision, int authority, int requestId) {
        sendRequiredMessage("OnNativeInputQuiesced",
                sessionId + String.valueOf('\u001f') + epoch + "\u001f" + revision + "\u001f" + authority
                        + "\u001f" + requestId);
    }

    /**
     * Rejects any emission whose session or epoch no longer matches the live transparent session,
     * so stale connections cannot send messages. Edit-reporting methods also record their revision
     * as the latest edit.
     */
    private static void emitTransparentMessage(int sessionId, int epoch, String method, String payload) {
        UniTextNativeInput instance = UniTextNativeInput.instance;
        if (instance == null || instance.isNativeField || instance.transparentSessionId != sessionId
                || instance.transparentEpoch != epoch) {
            throw new IllegalStateException("Transparent input emission requires an active session.");
        }
        int revision = instance.advanceTransparentRevision();
        if (reportsEdit(method)) {
            instance.transparentEditRevision = revision;
        }
        sendRequiredMessage(method,
                new StringBuilder().append(sessionId).append(String.valueOf('\u001f')).append(epoch).append('\u001f')
                        .append(revision).append('\u001f').append(payload == null ? "" : payload).toString());
    }

    /**
     * Events are recorded only while an operation is being applied. An event raised outside an
     * operation is treated as a bug, unless events are being suppressed.
     */
    private void enqueueNativeEvent(NativeFieldEvent event) {
        if (suppressNativeEvents) {
            return;
        }
        ReplicaOperation activeNativeOperation = this.activeNativeOperation;
        if (activeNativeOperation == null) {
            throw new IllegalStateException("A native field event has no owning operation.");
        }
        activeNativeOperation.events.addLast(event);
    }

    private void ensureRootContainer() {
        if (rootContainer != null) {
            return;
        }
        rootContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(-1, -1);
        activity.addContentView(rootContainer, params);
    }

    /**
     * The session is checked inside the transaction, so a focus request that arrives after the
     * field changed fails instead of focusing the wrong field.
     */
    public static void focusNativeField(int sessionId, int producerEpoch) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (producerEpoch <= 0) {
            throw new IllegalArgumentException("producerEpoch must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                if (!self.isNativeField || self.nativeSessionId != sessionId || self.nativeField == null) {
                    throw new IllegalStateException("Focus requires the exact active native field session.");
                }
                if (!self.nativeField.requestFocus()) {
                    throw new IllegalStateException("The native field could not regain focus.");
                }
                self.showSoftInput(self.nativeField);
                self.resumeInputProducer();
                self.nativeProducerEpoch = producerEpoch;
            }
        });
    }

    /**
     * Toggling the background alpha between 1 and 2 makes every call a real change, which forces
     * the view to redraw even when nothing else changed.
     */
    private void forcePresentationFrame() {
        View activeView = this.activeView;
        if (activeView instanceof KeyReceiverView) {
            // Alternate between two nearly transparent colors so that a new frame is drawn.
            activeView.setBackgroundColor((++presentationFrameTick & 1) == 0 ? 0x01000000 : 0x02000000);
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.requestLayout();
        decorView.invalidate();
    }

    /**
     * Runs only once per rebind. It saves the producer and keyboard state so they can be restored
     * afterwards, and freezes input only when a view is active.
     */
    private void freezeForActivityRebind() {
        if (!activityRebindFrozen) {
            activityRebindFrozen = true;
            producerFrozenBeforeRebind = inputProducerFrozen;
            keyboardVisibleBeforeRebind = keyboardVisible;
            if (activeView != null) {
                deferredActivitySessionId = activeSessionId();
                if (isNativeField) {
                    captureFrozenNativeState();
                }
                inputProducerFrozen = true;
            }
        }
    }

    /**
     * Skipped while an IME animation runs, because the animation callbacks already publish each
     * step.
     */
    @TargetApi(30)
    private void handleAppliedImeInsets(WindowInsets insets) {
        if (imeAnimationActive) {
            return;
        }
        publishKeyboardStep(insets.isVisible(WindowInsets.Type.ime()),
                UnityCoords.heightBelowWindowInset(activity, insets.getInsets(WindowInsets.Type.ime()).bottom));
    }

    private boolean hasOutstandingNativeOperation() {
        return inFlightNativeEvent != null || !nativeOperations.isEmpty();
    }

    /**
     * The order matters here. The listener stops and the dock animation is cancelled before views
     * are detached, and the final hidden-keyboard step is published last, after the adjust mode
     * has been restored.
     */
    private void hideInternal() {
        stopKeyboardListener();
        cancelDockedFieldAnimation();
        View activeView = this.activeView;
        if (activeView != null) {
            hideSoftInput(activeView);
            this.activeView.clearFocus();
        }
        if (isNativeField) {
            if (this.rootContainer != null) {
                View nativeFieldRoot = this.nativeFieldRoot;
                if (nativeFieldRoot != null) {
                    ViewParent parent = nativeFieldRoot.getParent();
                    ViewGroup rootContainer = this.rootContainer;
                    if (parent == rootContainer) {
                        rootContainer.removeView(this.nativeFieldRoot);
                    }
                }
            }
            destroyPresentedField(nativeFieldPresenter, this.nativeFieldRoot, nativeField);
            detachFromParent(nativeField);
        } else {
            View currentView = this.activeView;
            if (currentView != null && this.rootContainer != null) {
                ViewParent parent = currentView.getParent();
                ViewGroup rootContainer = this.rootContainer;
                if (parent == rootContainer) {
                    rootContainer.removeView(this.activeView);
                }
            }
        }
        clearProducerState();
        releaseEmptyRootContainer();
        restoreSoftInputAdjust();
        publishKeyboardStep(false, 0);
    }

    /**
     * Uses the insets controller on API 30 and above when the view is attached. Otherwise it falls
     * back to InputMethodManager with the view's window token.
     */
    private void hideSoftInput(View view) {
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController windowInsetsController = view.getWindowInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.hide(WindowInsets.Type.ime());
                return;
            }
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The first call binds the singleton to Unity's current activity and fails if there is none.
     * Later calls only re-register lifecycle callbacks and validate the current instance.
     */
    public static void initialize() {
        Log.i("UniText", "Native input bridge sources c7385fc35aa36b7e3c3c520fe19c429aeb8027f2489ff3f472c1042821ded632");
        UniTextNativeInput instance = UniTextNativeInput.instance;
        if (instance == null) {
            Activity currentActivity = UnityPlayer.currentActivity;
            if (currentActivity == null) {
                throw new IllegalStateException("Unity has no active Activity.");
            }
            (UniTextNativeInput.instance = new UniTextNativeInput()).activity = currentActivity;
            UniTextNativeInput.instance.registerActivityLifecycle();
            return;
        }
        instance.registerActivityLifecycle();
        current();
    }

    /**
     * The clamp lets a reversed or out-of-range pair still match. For example, (7, 3) on a
     * 5-character text is compared as the region 3 to 5.
     */
    private static boolean isComposingRegion(Editable editable, int start, int end) {
        int length = editable.length();
        return BaseInputConnection.getComposingSpanStart(editable) == clamp(Math.min(start, end), 0, length)
                && BaseInputConnection.getComposingSpanEnd(editable) == clamp(Math.max(start, end), 0, length);
    }

    /**
     * Returns true only when a custom presenter's layout changed the field's semantics and they
     * had to be enforced again. The system presenter is trusted to lay out the field directly, and
     * always returns false.
     */
    private boolean layoutPresentedField(NativeFieldPresenter presenter, View view, ReplicaEditText text,
            int displayCutoutRadius) {
        try {
            if (rootContainer == null || view.getParent() != rootContainer || !containsView(view, text)) {
                throw new IllegalStateException("A native field presenter has an invalid presented view hierarchy.");
            }
            if (presenter == SYSTEM_PRESENTER) {
                readSafeInsets(this.safeInsetsBuf);
                Rect safeInsetsBuf = this.safeInsetsBuf;
                presenter.layout(view, text, safeInsetsBuf.left, safeInsetsBuf.top, safeInsetsBuf.right,
                        safeInsetsBuf.bottom, displayCutoutRadius);
                return false;
            }
            ReplicaState state = new ReplicaState(text, false);
            // Callbacks stay off during layout so that presenter changes do not turn into input
            // events. Any mutations are captured and then checked against the saved state.
            boolean previousSuppressCallbacks = text.suppressCallbacks;
            text.suppressCallbacks = true;
            try {
                readSafeInsets(this.safeInsetsBuf);
                text.beginPresenterMutationCapture(state);
                try {
                    Rect safeInsetsBuf = this.safeInsetsBuf;
                    presenter.layout(view, text, safeInsetsBuf.left, safeInsetsBuf.top, safeInsetsBuf.right,
                            safeInsetsBuf.bottom, displayCutoutRadius);
                } finally {
                    text.endPresenterMutationCapture(state);
                }
                if (view.getParent() != rootContainer || !containsView(view, text)) {
                    throw new IllegalStateException("A native field presenter changed the presented view hierarchy.");
                }
                return text.enforceSemantics(state, text.getTypeface());
            } catch (Throwable e) {
                // Restore the captured semantics before reporting the presenter failure.
                try {
                    text.enforceSemantics(state, state.typeface);
                } catch (Throwable restoreFailure) {
                    Log.e("UniText", "Native field semantic restoration failed.", restoreFailure);
                }
                throw propagate(e);
            } finally {
                text.suppressCallbacks = previousSuppressCallbacks;
            }
        } catch (Throwable failure) {
            throw rethrow$(failure);
        }
    }

    /**
     * Any unknown interpolator maps to easing 3.
     */
    private static int mapInterpolatorToEasing(Interpolator interpolator) {
        if (interpolator instanceof LinearInterpolator) {
            return 0;
        }
        if (interpolator instanceof AccelerateInterpolator) {
            return 1;
        }
        if (interpolator instanceof DecelerateInterpolator) {
            return 2;
        }
        return 3;
    }

    /**
     * Surrounding whitespace is removed, so " a " and "a" register as the same id.
     */
    private static String normalizeRegisteredPresenterId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("Native field presenter ids cannot be null.");
        }
        String trimmed = id.trim();
        if (trimmed.isEmpty()) {
            throw new IllegalArgumentException("Native field presenter ids cannot be empty.");
        }
        return trimmed;
    }

    /**
     * Saves only the adjust nibble (0xF0) for later restoring. For example, a mode of 0x25 saves
     * 0x20 and writes 0x35.
     */
    private void overrideSoftInputAdjust() {
        if (softInputModeOverridden || activity == null) {
            return;
        }
        int softInputMode = activity.getWindow().getAttributes().softInputMode;
        savedAdjustMode = softInputMode & 0xf0;
        // Keep the state bits and switch the adjust bits to "adjust nothing".
        activity.getWindow().setSoftInputMode(softInputMode & 0xf | 0x30);
        softInputModeOverridden = true;
    }

    /**
     * Queues one edit against the active native field, applies it, and drains its events. Returns
     * false, with nothing queued, when the connection belongs to an older field or editor, or when
     * input is frozen.
     */
    private boolean performNativeOperation(ReplicaOperation operation, ReplicaInputConnection connection) {
        if (connection != null) {
            ReplicaEditText editor = connection.editor;
            ReplicaEditText nativeField = this.nativeField;
            // A connection left over from a replaced field is ignored rather than applied to the
            // current one.
            if (editor != nativeField || connection != nativeField.inputConnection) {
                return false;
            }
        }
        if (!isNativeField || this.nativeField == null) {
            throw new IllegalStateException("A native field operation requires an active session.");
        }
        if (this.activeNativeOperation != null) {
            throw new IllegalStateException("Native field operations cannot be nested.");
        }
        if (inputProducerFrozen) {
            return false;
        }
        // If earlier operations are still waiting for Unity, the current mapping and composition
        // are recorded as the base that this operation's events refer to.
        if (hasOutstandingNativeOperation()) {
            operation.captureMappingBase(this, this.nativeField);
            operation.captureCompositionBase(this.nativeField);
        }
        nativeOperations.addLast(operation);
        this.activeNativeOperation = operation;
        try {
            operation.apply(this, connection == null ? this.nativeField.inputConnection : connection, false);
        } finally {
            this.activeNativeOperation = null;
        }
        // An operation that produced no events would otherwise block the queue forever, so it is
        // taken out again.
        if (operation.events.isEmpty()) {
            nativeOperations.removeLastOccurrence(operation);
        }
        drainNativeEvents();
        return operation.handled;
    }

    /**
     * Queues a quiesce barrier behind any pending native operations, so Unity learns the input is
     * quiet only after every earlier event.
     */
    private void performNativeQuiesce(int disposition, int requestId) {
        ReplicaOperation operation = new ReplicaOperation(9, disposition, requestId, null);
        if (hasOutstandingNativeOperation()) {
            operation.captureMappingBase(this, nativeField);
            operation.captureCompositionBase(nativeField);
        }
        nativeOperations.addLast(operation);
        activeNativeOperation = operation;
        try {
            operation.apply(this, nativeField.inputConnection, false);
        } finally {
            activeNativeOperation = null;
        }
        drainNativeEvents();
    }

    /**
     * Errors are rethrown unchanged, and checked exceptions are wrapped. RuntimeExceptions are
     * returned so the caller can throw them.
     */
    private static RuntimeException propagate(Throwable e) {
        if (e instanceof RuntimeException) {
            return (RuntimeException) e;
        }
        if (e instanceof Error) {
            throw (Error) e;
        }
        return new IllegalStateException("Android input transaction failed.", e);
    }

    /**
     * A hidden keyboard always reports height 0, and repeated identical steps send nothing. Phase
     * 0 is followed right away by phase 2, and phase 3 by phase 4 with zero height, so each change
     * arrives as a completed pair of phases.
     */
    private void publishKeyboardStep(boolean keyboardVisible, int keyboardHeight) {
        if (!keyboardVisible) {
            keyboardHeight = 0;
        }
        if (keyboardVisible != this.keyboardVisible || keyboardHeight != this.keyboardHeight) {
            boolean wasVisible = this.keyboardVisible;
            this.keyboardVisible = keyboardVisible;
            this.keyboardHeight = keyboardHeight;
            animateDockedField(keyboardHeight);
            int phase = resolveKeyboardPhase(wasVisible, keyboardVisible);
            int viewWidth = UnityCoords.viewWidth(activity);
            sendKeyboardEvent(phase, 0, 0, viewWidth, keyboardHeight, 0.0F, 3, 0.0F, false);
            if (phase == 0) {
                sendKeyboardEvent(2, 0, 0, viewWidth, keyboardHeight, 0.0F, 3, 0.0F, false);
                return;
            }
            if (phase == 3) {
                sendKeyboardEvent(4, 0, 0, viewWidth, 0, 0.0F, 3, 0.0F, false);
            }
        }
    }

    public static void quiesceInput(int sessionId, int disposition, int requestId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (disposition < 0 || disposition > 2) {
            throw new IllegalArgumentException("Unknown composition disposition.");
        }
        if (requestId <= 0) {
            throw new IllegalArgumentException("requestId must be positive.");
        }
        UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                self.quiesceInputInternal(sessionId, disposition, requestId);
            }
        });
    }

    /**
     * A repeated quiesce carrying the same requestId is a no-op, so it is safe to retry. A
     * different requestId while input is frozen is rejected.
     */
    private void quiesceInputInternal(int sessionId, int disposition, int requestId) {
        if (activeSessionId() != sessionId) {
            throw new IllegalStateException("Quiesce requires the exact active input session.");
        }
        if (inputProducerFrozen) {
            if (this.quiesceRequestId != requestId) {
                throw new IllegalStateException("An input quiesce request is already active.");
            }
            return;
        }
        inputProducerFrozen = true;
        this.quiesceRequestId = requestId;
        quiesceBarrierDispatched = false;
        if (isNativeField) {
            captureFrozenNativeState();
            performNativeQuiesce(disposition, requestId);
            return;
        }
        // In transparent mode, disposition 1 commits the active composition and disposition 2
        // discards it, which is reported as an ended composition. Disposition 0 leaves it alone.
        // The quiesce message always follows and carries authority 1.
        boolean composing = BaseInputConnection.getComposingSpanStart(sharedEditable) >= 0;
        if (composing && disposition == 1) {
            UniTextInputConnection transparentInputConnection = this.transparentInputConnection;
            if (transparentInputConnection == null) {
                throw new IllegalStateException("A composing transparent session has no InputConnection.");
            }
            transparentInputConnection.finishComposingForQuiesce();
        } else if (composing && disposition == 2) {
            BaseInputConnection.removeComposingSpans(sharedEditable);
            emitTransparentMessage(sessionId, transparentEpoch, "OnCompositionEnded", "");
        }
        emitQuiesced(sessionId, transparentEpoch, advanceTransparentRevision(), 1, requestId);
        quiesceBarrierDispatched = true;
    }

    /**
     * Leaves the rect empty when there is no container or there are no insets. On API 28 and 29,
     * each side takes the larger of the stable inset and the cutout's safe inset.
     */
    private void readSafeInsets(Rect rect) {
        rect.setEmpty();
        View rootContainer = this.rootContainer;
        if (rootContainer != null) {
            int sdk = Build.VERSION.SDK_INT;
            WindowInsets rootWindowInsets = rootContainer.getRootWindowInsets();
            if (rootWindowInsets != null) {
                if (sdk >= 30) {
                    Insets insets = rootWindowInsets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    rect.set(insets.left, insets.top, insets.right, insets.bottom);
                    return;
                }
                rect.set(rootWindowInsets.getStableInsetLeft(), rootWindowInsets.getStableInsetTop(),
                        rootWindowInsets.getStableInsetRight(), rootWindowInsets.getStableInsetBottom());
                if (sdk >= 28 && rootWindowInsets.getDisplayCutout() != null) {
                    rect.left = Math.max(rect.left, rootWindowInsets.getDisplayCutout().getSafeInsetLeft());
                    rect.top = Math.max(rect.top, rootWindowInsets.getDisplayCutout().getSafeInsetTop());
                    rect.right = Math.max(rect.right, rootWindowInsets.getDisplayCutout().getSafeInsetRight());
                    rect.bottom = Math.max(rect.bottom, rootWindowInsets.getDisplayCutout().getSafeInsetBottom());
                }
            }
        }
    }

    /**
     * Rebinds only when a rebind is pending for this same activity. The session and epoch are
     * captured first, so a failed rebind can be reported against the session that was active.
     */
    private void rebindActivity(Activity activity) {
        if (activityRebindPending && activity == this.activity) {
            int activeSessionId = activeSessionId();
            int epoch = isNativeField ? nativeProducerEpoch : transparentEpoch;
            try {
                rebindActivityInternal(activity);
            } catch (Throwable e) {
                terminateFailedActivityRebind(activity, activeSessionId, epoch, e);
            }
        }
    }
}
