package com.valdelix.input;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.graphics.Rect;
import android.os.Build;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.inputmethod.BaseInputConnection;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UniTextNativeInput {

    public interface NativeFieldPresenter {

        View create(Activity activity,
                    EditText nativeInput,
                    NativeFieldContext context,
                    NativeFieldPresentation presentation);

        void update(View view,
                    EditText nativeInput,
                    NativeFieldContext context,
                    NativeFieldPresentation presentation);

        void layout(View view,
                    EditText nativeInput,
                    int x,
                    int y,
                    int width,
                    int height,
                    int containerWidth);

        void destroy(View view, EditText nativeInput);
    }

    public static final class NativeFieldPresentation {

        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        public String getPresenterId() {
            return presenterId;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getIdentifier() {
            return identifier;
        }

        public String getPresenterData() {
            return presenterData;
        }

        private NativeFieldPresentation(String presenterId,
                                        String placeholder,
                                        String identifier,
                                        String presenterData) {
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }

    private static final Map<String, NativeFieldPresenter> NATIVE_FIELD_PRESENTERS =
            new ConcurrentHashMap<String, NativeFieldPresenter>();
    private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();

    private static final int COMPOSITION_PRESERVE = 0;
    private static final int COMPOSITION_COMMIT = 1;
    private static final int COMPOSITION_CANCEL = 2;
    private static final int KBE_LINEAR = 0;
    private static final int KBE_EASE_IN = 1;
    private static final int KBE_EASE_OUT = 2;
    private static final int KBE_EASE_IN_OUT = 3;
    private static final int KBP_WILL_SHOW = 0;
    private static final int KBP_PROGRESS = 1;
    private static final int KBP_DID_SHOW = 2;
    private static final int KBP_WILL_HIDE = 3;
    private static final int KBP_DID_HIDE = 4;
    private static final int KBP_WILL_CHANGE = 5;
    private static final long KEYBOARD_FALLBACK_DURATION_MS = 250L;
    private static final int KEYBOARD_SHOW_ATTEMPTS = 10;
    private static final long KEYBOARD_SHOW_RETRY_MS = 50;
    private static final int KEYBOARD_KICK_ATTEMPT = KEYBOARD_SHOW_ATTEMPTS - 4;
    private static final long KEYBOARD_KICK_HOLD_MS = KEYBOARD_SHOW_RETRY_MS * 4;
    private static final int NKC_RETURN = 25;
    private static final int NKC_F10 = 43;
    private static final int NKC_CONTEXT_MENU = 44;
    private static final String RECEIVER = "_UniTextNativeInput";
    public static final int RETURN_KEY_DEFAULT = 0;
    public static final int RETURN_KEY_GO = 1;
    public static final int RETURN_KEY_SEARCH = 2;
    public static final int RETURN_KEY_SEND = 3;
    public static final int RETURN_KEY_NEXT = 4;
    public static final int RETURN_KEY_PREVIOUS = 5;
    public static final int RETURN_KEY_DONE = 6;
    public static final int RETURN_KEY_ENTER = 7;
    // Separator between the fields of an event envelope.
    private static final char SEP = '\u001f';
    private static UniTextNativeInput instance;
    private static final Interpolator KEYBOARD_FALLBACK_INTERPOLATOR = new DecelerateInterpolator();

    private static final class DeferredActivityAction {
        private final int sessionId;
        private final Runnable action;
        private final Runnable cancellation;

        private DeferredActivityAction(int sessionId, Runnable action, Runnable cancellation) {
            this.sessionId = sessionId;
            this.action = action;
            this.cancellation = cancellation;
        }

        private void cancel() {
            if (cancellation != null) {
                cancellation.run();
            }
        }
    }

    private final ArrayDeque<DeferredActivityAction> deferredActivityActions =
            new ArrayDeque<DeferredActivityAction>();
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<ReplicaOperation>();

    private final StringBuilder clauseBuilder = new StringBuilder(256);
    private final StringBuilder msgBuilder = new StringBuilder(96);
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();
    private final int[] containerLocBuf = new int[2];
    private final Rect safeInsetsBuf = new Rect();

    private volatile Activity activity;
    private volatile boolean activityRebindPending;
    private boolean activityRebindFrozen;
    private Activity rebindSourceActivity;
    private View rebindWaitingDecor;
    private View.OnAttachStateChangeListener rebindAttachListener;
    private boolean producerFrozenBeforeRebind;
    private boolean keyboardVisibleBeforeRebind;
    private int deferredActivitySessionId;
    private Application registeredApplication;
    private FrameLayout rootContainer;
    private View activeView;

    private boolean isNativeField;
    private ReplicaEditText nativeField;
    private View nativeFieldRoot;
    private NativeFieldPresenter nativeFieldPresenter;
    private NativeFieldContext nativeFieldContext;
    private NativeFieldPresentation nativeFieldPresentation;
    private int nativeSessionId;
    private int nativeProducerEpoch;
    private int nativeRevision;
    private int authorityRevision;
    private NativeFieldEvent inFlightNativeEvent;
    private boolean contextRestartPending;
    private ReplicaOperation activeNativeOperation;
    private boolean replayingNativeOperations;
    private boolean suppressNativeEvents;
    private String nativeMappingText;
    private ValueAnimator dockedFieldAnimator;
    private int dockedFieldBottom;
    private int presentationFrameTick;

    private int transparentSessionId;
    private int transparentEpoch;
    private int transparentRevision;
    private int transparentEditRevision;
    private int contextVersion;
    private int contextWindowStart;
    private UniTextInputConnection transparentInputConnection;
    private boolean transparentShowKeyboard;
    private boolean inputProducerFrozen;
    private int quiesceRequestId;
    private boolean quiesceBarrierDispatched;

    private String frozenNativeText;
    private int frozenNativeSelectionStart;
    private int frozenNativeSelectionEnd;

    private boolean hasPendingRect;
    private float pendingRectUnityX;
    private float pendingRectUnityY;
    private float pendingRectUnityW;
    private float pendingRectUnityH;

    private volatile int keyboardHeight;
    private volatile boolean keyboardVisible;
    private PopupWindow keyboardProbe;
    private View keyboardProbeView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    private Dialog imeControlKick;
    private boolean imeAnimationActive;
    private volatile int imeAnimationStamp;
    private volatile int imeShowCancelledStamp;
    private volatile int imeShowCompletedStamp;
    private boolean preAnimationImeVisible;
    private Object insetsAnimationCallback;
    private View insetsAnimationHost;
    private int savedAdjustMode;
    private boolean softInputModeOverridden;

    public static void abortInput(final int sessionId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        final UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, false, new Runnable() {
            @Override
            public void run() {
                self.abortInputInternal(sessionId);
            }
        });
    }

    /**
     * Aborting a session that is not active only drops its deferred activity actions; the deferred
     * session marker is cleared only if one of that session's actions was actually removed.
     */
    private void abortInputInternal(int sessionId) {
        boolean active = activeSessionId() == sessionId;
        boolean removedDeferredAction = removeDeferredActivityActions(sessionId);
        if (!active) {
            if (removedDeferredAction && deferredActivitySessionId == sessionId) {
                deferredActivitySessionId = 0;
            }
            return;
        }

        // During a pending activity rebind, teardown runs against the source activity so the hide
        // targets the window the input was shown in; the new owner is restored afterwards.
        Activity owner = activity;
        if (activityRebindPending && rebindSourceActivity != null) {
            activity = rebindSourceActivity;
        }
        // Freezing the producer first keeps callbacks fired during teardown from emitting further
        // edits.
        inputProducerFrozen = true;

        // Native teardown zeroes the session id before hiding, so activeSessionId() reads 0 and
        // queued or in-flight operations cannot be replayed into a dead session.
        if (isNativeField) {
            nativeSessionId = 0;
            inFlightNativeEvent = null;
            activeNativeOperation = null;
            replayingNativeOperations = false;
            suppressNativeEvents = true;
            nativeOperations.clear();
            if (nativeField != null) {
                // Callbacks stay suppressed on the field so removing composing spans does not echo
                // back as an edit.
                nativeField.suppressCallbacks = true;
                BaseInputConnection.removeComposingSpans(nativeField.getText());
                nativeField.clearCompositionState();
            }
        } else {
            transparentSessionId = 0;
            transparentInputConnection = null;
            // The shared editable is reused across transparent sessions, so composition, text,
            // spans and selection are all reset to leave an empty buffer with the caret at 0.
            BaseInputConnection.removeComposingSpans(sharedEditable);
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
        }
        hideInternal();

        // The pre-rebind snapshot is discarded so the rebind does not restore a frozen producer or
        // a visible keyboard for a session that was aborted.
        if (activityRebindPending) {
            activity = owner;
            producerFrozenBeforeRebind = false;
            keyboardVisibleBeforeRebind = false;
        }
    }

    public static void closeInput(final int sessionId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        final UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                // Unlike abort, close of a stale or mismatched session is an error rather than a
                // no-op, and it requires the release to be quiesced before hiding.
                if (self.activeSessionId() != sessionId) {
                    throw new IllegalStateException("Close requires the exact active input session.");
                }
                self.requireQuiescedRelease();
                self.hideInternal();
            }
        });
    }

    /**
     * Returns 0 when no view is active, so any positive session id never matches an idle input.
     */
    private int activeSessionId() {
        if (activeView == null) {
            return 0;
        }
        return isNativeField ? nativeSessionId : transparentSessionId;
    }

    /**
     * Resets every per-session counter and flag to its idle value; the shared editable and the
     * pre-rebind snapshot are left untouched.
     */
    private void clearProducerState() {
        activeView = null;
        isNativeField = false;
        nativeField = null;
        nativeFieldRoot = null;
        nativeFieldPresenter = null;
        nativeFieldContext = null;
        nativeFieldPresentation = null;
        nativeSessionId = 0;
        nativeProducerEpoch = 0;
        nativeRevision = 0;
        authorityRevision = 0;
        inFlightNativeEvent = null;
        activeNativeOperation = null;
        replayingNativeOperations = false;
        suppressNativeEvents = false;
        nativeOperations.clear();
        transparentSessionId = 0;
        transparentEpoch = 0;
        transparentRevision = 0;
        transparentEditRevision = 0;
        contextRestartPending = false;
        transparentInputConnection = null;
        transparentShowKeyboard = false;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        nativeMappingText = null;
        hasPendingRect = false;
        dockedFieldBottom = 0;
    }

    /**
     * Snapshot of the native field's text and selection; when there is no field the previous
     * snapshot is kept.
     */
    private void captureFrozenNativeState() {
        if (nativeField == null) return;
        frozenNativeText = nativeField.getText().toString();
        frozenNativeSelectionStart = nativeField.getSelectionStartSafe();
        frozenNativeSelectionEnd = nativeField.getSelectionEndSafe();
    }

    // Keeps the first text seen for mapping until it is reset.
    private String captureNativeMappingText(CharSequence text) {
        if (nativeMappingText == null) {
            nativeMappingText = text.toString();
        }
        return nativeMappingText;
    }

    private void adoptActivity(final Activity newActivity) {
        newActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beginActivityRebind(newActivity);
            }
        });
    }

    /**
     * A second rebind before the first completes keeps the original source activity, so teardown
     * during a chain of activity switches always targets the window the input started in.
     */
    private void beginActivityRebind(Activity newActivity) {
        if (newActivity == activity) return;

        if (!activityRebindPending)
            rebindSourceActivity = activity;
        activity = newActivity;
        activityRebindPending = true;
        bindWhenWindowReady(newActivity);
    }

    /**
     * Runs again from the attach listener; the identity check drops callbacks for an activity that
     * has since been replaced.
     */
    private void bindWhenWindowReady(final Activity targetActivity) {
        if (targetActivity != activity) return;

        freezeForActivityRebind();
        View decor = targetActivity.getWindow().getDecorView();
        if (decor.isAttachedToWindow()) {
            clearRebindAttachListener();
            rebindActivity(targetActivity);
            return;
        }

        // Avoids stacking a second listener on the same decor view that is still waiting to
        // attach.
        if (decor == rebindWaitingDecor && rebindAttachListener != null)
            return;

        clearRebindAttachListener();
        rebindWaitingDecor = decor;
        rebindAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // The listener removes itself before rebinding, so it fires at most once.
                clearRebindAttachListener();
                if (targetActivity != activity) return;
                rebindActivity(targetActivity);
            }

            @Override
            public void onViewDetachedFromWindow(View v) {
            }
        };
        decor.addOnAttachStateChangeListener(rebindAttachListener);
    }

    private void clearRebindAttachListener() {
        if (rebindWaitingDecor != null && rebindAttachListener != null) {
            rebindWaitingDecor.removeOnAttachStateChangeListener(rebindAttachListener);
        }
        rebindWaitingDecor = null;
        rebindAttachListener = null;
    }

    /**
     * Returns null while the container is detached, since its screen location would be
     * meaningless. Unity's y origin is at the bottom, so the rect's top is the converted y minus
     * its height. For example, with uy mapping to screen y 900, h 60 and the container at screen y
     * 100, the top margin is 900 - 60 - 100 = 740. Width and height are at least 1 and margins are
     * clamped to 0, so off-screen rects are pinned to the container edge.
     */
    private FrameLayout.LayoutParams buildOverlayLayoutParams(float ux, float uy, float uw, float uh) {
        if (rootContainer == null || !rootContainer.isAttachedToWindow()) return null;
        int w = Math.max(1, (int) uw);
        int h = Math.max(1, (int) uh);
        rootContainer.getLocationOnScreen(containerLocBuf);

        int x = UnityCoords.toScreenX(activity, ux) - containerLocBuf[0];
        int y = UnityCoords.toScreenY(activity, uy) - h - containerLocBuf[1];

        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(w, h);
        lp.leftMargin = Math.max(0, x);
        lp.topMargin = Math.max(0, y);
        lp.gravity = Gravity.TOP | Gravity.START;
        return lp;
    }

    /**
     * Only transparent overlays use the pending rect; native fields are laid out by their
     * presenter.
     */
    private void applyPendingRectIfPossible() {
        if (activeView == null || rootContainer == null || isNativeField) return;
        if (!hasPendingRect) return;
        FrameLayout.LayoutParams desired = buildOverlayLayoutParams(
                pendingRectUnityX, pendingRectUnityY, pendingRectUnityW, pendingRectUnityH);
        if (desired == null) return;

        ViewGroup.LayoutParams current = activeView.getLayoutParams();
        if (current instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams currentLp = (FrameLayout.LayoutParams) current;
            // Skipping equal params avoids a redundant requestLayout on every rect update.
            if (currentLp.width == desired.width && currentLp.height == desired.height
                    && currentLp.leftMargin == desired.leftMargin && currentLp.topMargin == desired.topMargin
                    && currentLp.gravity == desired.gravity) {
                return;
            }
        }
        activeView.setLayoutParams(desired);
    }

    /**
     * The presenter's layout result decides whether the input connection must restart, so the IME
     * picks up the moved field.
     */
    private void anchorDockedField(int bottom) {
        if (!isNativeField || nativeFieldRoot == null || nativeFieldPresenter == null) return;
        if (layoutPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField, bottom)) {
            restartNativeFieldInput();
        }
        dockedFieldBottom = bottom;
    }

    private void animateDockedField(int targetBottom) {
        if (!isNativeField || nativeFieldRoot == null) return;
        if (dockedFieldBottom == targetBottom) return;

        cancelDockedFieldAnimation();
        // The animation starts from the last anchored bottom, so an interrupted animation
        // continues from where it stopped instead of jumping.
        dockedFieldAnimator = ValueAnimator.ofInt(dockedFieldBottom, targetBottom);
        dockedFieldAnimator.setDuration(KEYBOARD_FALLBACK_DURATION_MS);
        dockedFieldAnimator.setInterpolator(KEYBOARD_FALLBACK_INTERPOLATOR);
        dockedFieldAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animator) {
                anchorDockedField((Integer) animator.getAnimatedValue());
            }
        });
        dockedFieldAnimator.start();
    }

    private void cancelDockedFieldAnimation() {
        if (dockedFieldAnimator == null) return;
        dockedFieldAnimator.cancel();
        dockedFieldAnimator = null;
    }

    // Negative: let the system decide; zero: exclude from autofill; positive: autofill with a hint.
    @TargetApi(26)
    private static void applyAutofillPolicy(EditText input, int autofillType) {
        if (Build.VERSION.SDK_INT < 26) return;
        if (autofillType < 0) {
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_AUTO);
            input.setAutofillHints((String[]) null);
            return;
        }
        if (autofillType == 0) {
            input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_NO);
            input.setAutofillHints((String[]) null);
            return;
        }
        input.setImportantForAutofill(View.IMPORTANT_FOR_AUTOFILL_YES);
        input.setAutofillHints(resolveAutofillHint(autofillType));
    }

    private StringBuilder appendNativeEnvelope(StringBuilder builder, int eventType) {
        return builder.append(nativeSessionId).append(SEP)
                .append(eventType).append(SEP)
                .append(authorityRevision);
    }

    /**
     * The revision is refused at Integer.MAX_VALUE instead of wrapping negative; the session is
     * terminated before throwing so no later revision can be compared out of order.
     */
    private int advanceNativeRevision() {
        if (nativeRevision == Integer.MAX_VALUE) {
            IllegalStateException error = new IllegalStateException(
                    "The native field revision space is exhausted.");
            terminateActiveInput(error);
            throw error;
        }
        return ++nativeRevision;
    }

    private int advanceTransparentRevision() {
        if (transparentRevision == Integer.MAX_VALUE) {
            IllegalStateException error = new IllegalStateException(
                    "The transparent input revision space is exhausted.");
            terminateActiveInput(error);
            throw error;
        }
        return ++transparentRevision;
    }

    /**
     * True only for a collapsed caret inside or at either edge of an active composition; a range
     * selection or a missing composing span (start -1) returns false.
     */
    private static boolean caretWithinComposition(Editable editable,
                                                  int selectionStart, int selectionEnd) {
        int compositionStart = BaseInputConnection.getComposingSpanStart(editable);
        int compositionEnd = BaseInputConnection.getComposingSpanEnd(editable);
        return compositionStart >= 0
                && selectionStart == selectionEnd
                && selectionEnd >= compositionStart
                && selectionEnd <= compositionEnd;
    }

    /**
     * Depth-first search of the view tree; the root itself counts as contained.
     */
    private static boolean containsView(View root, View target) {
        if (root == target) return true;
        if (!(root instanceof ViewGroup)) return false;

        ViewGroup group = (ViewGroup) root;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (containsView(group.getChildAt(i), target)) return true;
        }
        return false;
    }

    /**
     * Compares chars only, so span differences between the two sequences are ignored.
     */
    private static boolean contentEquals(CharSequence sequence, CharSequence expected) {
        int length = sequence.length();
        if (length != expected.length()) return false;
        for (int i = 0; i < length; i++) {
            if (sequence.charAt(i) != expected.charAt(i)) return false;
        }
        return true;
    }

    /**
     * Each lookup re-registers lifecycle callbacks and starts a rebind when Unity's current
     * activity has changed; the rebind itself runs later on the UI thread.
     */
    private static UniTextNativeInput current() {
        UniTextNativeInput self = instance;
        if (self == null) return null;
        Activity current = UnityPlayer.currentActivity;
        self.registerActivityLifecycle();
        if (current != null && current != self.activity)
            self.adoptActivity(current);
        return self;
    }

    /**
     * Presenter failures during cleanup are logged and swallowed so the remaining teardown still
     * runs.
     */
    private static void destroyPresentedField(NativeFieldPresenter presenter, View view,
                                              ReplicaEditText input) {
        if (presenter == null) return;
        try {
            presenter.destroy(view, input);
        } catch (Throwable cleanupFailure) {
            Log.e("UniText", "Native field presenter cleanup failed.", cleanupFailure);
        }
    }

    private static void detachFromParent(View view) {
        if (view != null && view.getParent() instanceof ViewGroup)
            ((ViewGroup) view.getParent()).removeView(view);
    }

    private static int clamp(int value, int min, int max) {
        if (value < min) return min;
        if (value > max) return max;
        return value;
    }

    /**
     * Returns UTF-16 units covering up to the requested code points before the cursor, so
     * surrogate pairs are never split. For example, with one emoji (2 units) before the cursor and
     * 3 requested, the result is 2. The cursor is clamped to the text, and a negative count gives
     * 0.
     */
    private static int codePointUnitsBefore(CharSequence text, int cursor, int codePoints) {
        int safeCursor = clamp(cursor, 0, text.length());
        int requested = Math.max(0, codePoints);
        int available = Character.codePointCount(text, 0, safeCursor);
        int actual = Math.min(requested, available);
        return safeCursor - Character.offsetByCodePoints(text, safeCursor, -actual);
    }

    /**
     * Mirror of codePointUnitsBefore, counting forward from the clamped cursor and stopping at the
     * end of the text.
     */
    private static int codePointUnitsAfter(CharSequence text, int cursor, int codePoints) {
        int safeCursor = clamp(cursor, 0, text.length());
        int requested = Math.max(0, codePoints);
        int available = Character.codePointCount(text, safeCursor, text.length());
        int actual = Math.min(requested, available);
        return Character.offsetByCodePoints(text, safeCursor, actual) - safeCursor;
    }

}
