/*
 * Connects Unity's text editing to the Android input method in two modes, with all state held on
 * one static instance. In transparent mode a 1x1 KeyReceiverView owns the IME connection, and
 * UniTextInputConnection edits sharedEditable, a window of Unity's text set by setTextContext,
 * reporting each change as a tagged message. In native mode a presenter hosts a ReplicaEditText,
 * and each IME call becomes a ReplicaOperation whose events go out one at a time, each held until
 * reconcileNativeField acknowledges it. Entry points run on the main thread, and an activity
 * change freezes input and defers work until rebindActivity rebuilds the field.
 */
package com.valdelix.input;

import android.animation.ValueAnimator;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Insets;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.ActionMode;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsAnimation;
import android.view.WindowInsetsAnimation.Callback;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.TextAttribute;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Bridges Unity text input to Android through one of two modes: a transparent session fed by a
 * shared editable, or a native EditText field presented on top of the activity. All state lives on
 * a single static instance.
 *
 * Android side of the UniText input bridge.
 *
 * Two field modes:
 *
 *   TRANSPARENT FIELD - a KeyReceiverView acts as the IME endpoint while
 *   Unity draws the field; text context from Unity is mirrored into a
 *   shared Editable.
 *
 *   NATIVE FIELD - a ReplicaEditText is hosted by a presenter and its input
 *   intents are queued as events for Unity.
 *
 * Public entry points run on the Android main thread; input transactions
 * called from another thread block until the transaction completed or
 * rethrow its failure.
 *
 * Routes Android IME input for a native field through a hidden editable replica.
 */
public final class UniTextNativeInput {
  /**
   * Hooks that present a managed native field.
   *
   * <p>A presenter receives the Android EditText that holds the field's text
   * and selection, and builds the view hierarchy that shows it.</p>
   */
    public interface NativeFieldPresenter {

        /**
         * Builds the root view for a field. createPresentedField rejects a null view, a view that
         * does not contain nativeInput and a view that already has a parent, then calls update
         * with the same arguments. While both run, the EditText's callbacks are suppressed, and
         * any change the presenter makes to its text, selection, composition or input traits is
         * undone by enforceSemantics before the view is used.
         */
        View create(Activity activity,
                    EditText nativeInput,
                    NativeFieldContext context,
                    NativeFieldPresentation presentation);

        /**
         * Called once right after create and again from updateNativeField with a possibly new
         * context and presentation. Afterwards the root must still sit in the root container and
         * still contain the EditText; otherwise the update throws and the previous field semantics
         * are reapplied.
         */
        void update(View view,
                    EditText nativeInput,
                    NativeFieldContext context,
                    NativeFieldPresentation presentation);

        /**
         * Receives the root container's insets for system bars and display cutout (see
         * readSafeInsets) and a keyboard offset. The offset starts at the current keyboard height
         * and then follows the docked-field animation or the IME insets animation frame by frame.
         * For any presenter other than the system one, a layout that changes replica state is
         * undone and makes the IME restart.
         */
        void layout(View view,
                    EditText nativeInput,
                    int visibleLeft,
                    int visibleTop,
                    int visibleRight,
                    int visibleBottom,
                    int accessoryOffset);

        /**
         * Called after the root has been taken out of the root container: on hide, on a failed
         * creation and when the field moves to a new activity. destroyPresentedField logs and
         * swallows whatever this throws, so the rest of the teardown still runs.
         */
        void destroy(View view, EditText nativeInput);
    }
    /** Presentation settings of a native field: presenter id, placeholder, identifier and presenter data. */
    public static final class NativeFieldPresentation {

        /**
         * Checked by requireManagedPresenterId, so it is never null, empty or padded with
         * whitespace.
         */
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
            // This check does not trim: an id registered as " chat " is stored as "chat" by
            // normalizeRegisteredPresenterId, but " chat " passed here is rejected instead of
            // being matched.
            this.presenterId = requireManagedPresenterId(presenterId);
            // Null strings become empty so presenters can call methods on them directly, as the
            // system presenter does with isEmpty on the identifier.
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }

    /**
     * Registration happens on the main thread, but resolvePresenter runs on whatever thread calls
     * showKeyboardNativeField or updateNativeField, so reads may come from other threads.
     */
    private static final Map<String, NativeFieldPresenter> NATIVE_FIELD_PRESENTERS =
            new ConcurrentHashMap<String, NativeFieldPresenter>();
    /**
     * Returned by resolvePresenter for the id "system", which registerNativeFieldPresenter refuses
     * to overwrite. layoutPresentedField runs its layout without mutation capture and without the
     * repair check.
     */
    private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();

    /**
     * Composition dispositions for quiesceInput, which rejects any value outside 0..2: keep the
     * composition as it is, commit it as text, or drop it.
     */
    private static final int COMPOSITION_PRESERVE = 0;
    private static final int COMPOSITION_COMMIT = 1;
    private static final int COMPOSITION_CANCEL = 2;
    /**
     * Easing codes carried in OnKeyboardEvent. mapInterpolatorToEasing picks one from the class of
     * the IME animation's interpolator; steps without an animation send ease-in-out.
     */
    private static final int KBE_LINEAR = 0;
    private static final int KBE_EASE_IN = 1;
    private static final int KBE_EASE_OUT = 2;
    private static final int KBE_EASE_IN_OUT = 3;
    /**
     * Keyboard phases carried in OnKeyboardEvent. resolveKeyboardPhase picks WILL_CHANGE when
     * visibility did not flip, so a height change while the keyboard stays open reports only that
     * phase.
     */
    private static final int KBP_WILL_SHOW = 0;
    private static final int KBP_PROGRESS = 1;
    private static final int KBP_DID_SHOW = 2;
    private static final int KBP_WILL_HIDE = 3;
    private static final int KBP_DID_HIDE = 4;
    private static final int KBP_WILL_CHANGE = 5;
    /**
     * Length of the docked-field animation used when keyboard steps arrive without an IME insets
     * animation to follow.
     */
    private static final long KEYBOARD_FALLBACK_DURATION_MS = 250L;
    /**
     * SoftKeyboardRequest makes at most ten attempts, the n-th posted n * 50 ms after the previous
     * one, so the whole sequence spans 50 + 100 + ... + 500 = 2750 ms. From the sixth attempt it
     * may run the focus kick, which holds its dialog for 4 * 50 = 200 ms.
     */
    private static final int KEYBOARD_SHOW_ATTEMPTS = 10;
    private static final long KEYBOARD_SHOW_RETRY_MS = 50;
    private static final int KEYBOARD_KICK_ATTEMPT = KEYBOARD_SHOW_ATTEMPTS - 4;
    private static final long KEYBOARD_KICK_HOLD_MS = KEYBOARD_SHOW_RETRY_MS * 4;
    /**
     * Key codes sent in OnKeyDown. mapKeyEvent yields them, and commitText sends NKC_RETURN for a
     * lone newline outside a composition.
     */
    private static final int NKC_RETURN = 25;
    private static final int NKC_F10 = 43;
    private static final int NKC_CONTEXT_MENU = 44;
    /**
     * Name of the Unity object that receives every UnitySendMessage call made here.
     */
    private static final String RECEIVER = "_UniTextNativeInput";
    /**
     * Return-key styles passed in by Unity. returnKeyCommits treats GO, SEARCH, SEND and DONE as
     * submitting, ReplicaEditText.returnKeyAction maps NEXT and PREVIOUS to focus moves, and the
     * system presenter picks its action button glyph from the same values.
     */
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
    /**
     * Created once by initialize and not replaced afterwards; static entry points reach it through
     * current() or requireCurrent().
     */
    private static UniTextNativeInput instance;
    /**
     * Decelerating curve for the docked-field animation, matching the KBE_EASE_OUT code that
     * mapInterpolatorToEasing gives DecelerateInterpolator.
     */
    private static final Interpolator KEYBOARD_FALLBACK_INTERPOLATOR = new DecelerateInterpolator();

    /**
     * Work posted through runWhenActivityReady while a rebind is pending. It keeps its session id
     * so abortInput and a failed rebind can cancel just that session's entries, and its
     * cancellation releases a thread blocked in runInputTransaction with an error.
     */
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

    /**
     * Run in arrival order by rebindActivityInternal once the new activity is bound, or cancelled
     * by removeDeferredActivityActions and terminateFailedActivityRebind.
     */
    private final ArrayDeque<DeferredActivityAction> deferredActivityActions =
            new ArrayDeque<DeferredActivityAction>();
    /**
     * Native operations in arrival order. The head owns the event being sent or awaiting
     * acknowledgement; entries behind it form the replay tail that replayNativeOperationsAfter
     * re-applies once Unity sends replacement text.
     */
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<ReplicaOperation>();

    /**
     * Reused across calls to avoid allocation; each user clears it first, so a string built from
     * it is valid only until its next use.
     */
    private final StringBuilder clauseBuilder = new StringBuilder(256);
    private final StringBuilder msgBuilder = new StringBuilder(96);
    // Editable shared by the transparent input sessions.
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();
    /**
     * Scratch buffers reused by buildOverlayLayoutParams and by the presenter layout pass.
     */
    private final int[] containerLocBuf = new int[2];
    private final Rect safeInsetsBuf = new Rect();

    /**
     * Volatile because runInputTransaction and runWhenActivityReady read it on the calling thread
     * before posting work to the main thread.
     */
    private volatile Activity activity;
    /**
     * True from the moment a new activity is adopted, or the bound one is destroyed, until
     * rebindActivityInternal or terminateFailedActivityRebind finishes. Meanwhile main-thread
     * transactions that need the activity throw, and posted work is deferred into
     * deferredActivityActions.
     */
    private volatile boolean activityRebindPending;
    /**
     * Makes freezeForActivityRebind record the pre-rebind producer and keyboard state only once
     * per rebind, although it is reached both from bindWhenWindowReady and from
     * rebindActivityInternal.
     */
    private boolean activityRebindFrozen;
    /**
     * The activity whose window still holds the views. Teardown makes it current for a moment so
     * hiding and view removal act on that window.
     */
    private Activity rebindSourceActivity;
    private View rebindWaitingDecor;
    private View.OnAttachStateChangeListener rebindAttachListener;
    /**
     * Saved by freezeForActivityRebind and restored after the rebind, so a session that had not
     * quiesced resumes unfrozen and a keyboard that was open is shown again.
     */
    private boolean producerFrozenBeforeRebind;
    private boolean keyboardVisibleBeforeRebind;
    /**
     * Session under which deferred actions without their own session id are filed; abortInput and
     * removeDeferredActivityActions match against it.
     */
    private int deferredActivitySessionId;
    /**
     * The Application whose lifecycle callbacks are installed; compared by identity so callbacks
     * are registered once per Application.
     */
    private Application registeredApplication;
    /**
     * Full-size FrameLayout added over the activity content to hold the receiver or the presented
     * field; releaseEmptyRootContainer removes it once it has no children.
     */
    private FrameLayout rootContainer;
    /**
     * The KeyReceiverView or the ReplicaEditText of the current session. Null means no session,
     * and activeSessionId then returns 0.
     */
    private View activeView;

    private boolean isNativeField;
    private ReplicaEditText nativeField;
    private View nativeFieldRoot;
    private NativeFieldPresenter nativeFieldPresenter;
    private NativeFieldContext nativeFieldContext;
    private NativeFieldPresentation nativeFieldPresentation;
    private int nativeSessionId;
    /**
     * Epoch given by Unity in showKeyboardNativeField or focusNativeField; passed into fault
     * reports for this session.
     */
    private int nativeProducerEpoch;
    /**
     * Revision of the last dispatched native event. It is advanced at dispatch, so revisions
     * follow send order, and it is kept when a quiesced field is replaced within the same session.
     */
    private int nativeRevision;
    /**
     * Latest authority revision received from Unity. It only moves forward: reconciles carrying an
     * older one are ignored and updates or replacements carrying one throw.
     */
    private int authorityRevision;
    /**
     * The single dispatched event still waiting for acknowledgement; while it is set,
     * drainNativeEvents sends nothing further.
     */
    private NativeFieldEvent inFlightNativeEvent;
    /**
     * Carries a restart request across contexts that setTextContextInternal skipped, until a
     * context is applied.
     */
    private boolean contextRestartPending;
    /**
     * Operation being applied right now. Replica callbacks that fire while it is set add their
     * events to it; callbacks that fire while it is null are edits from outside the IME, such as
     * touches, and are recorded as operations of their own.
     */
    private ReplicaOperation activeNativeOperation;
    /**
     * While true, drainNativeEvents holds back the events replay regenerates until the reconcile
     * that triggered the replay has settled the queue head.
     */
    private boolean replayingNativeOperations;
    /**
     * Makes enqueueNativeEvent drop events; set during abort and while a saved composition is
     * rebuilt.
     */
    private boolean suppressNativeEvents;
    /**
     * Base text for mapping positions of queued operations. captureNativeMappingText fills it with
     * the first text seen, beforeTextChanged clears it on each change, and reconciles and
     * semantics configuration set it to the text Unity knows.
     */
    private String nativeMappingText;
    private ValueAnimator dockedFieldAnimator;
    /**
     * Keyboard offset most recently given to the presenter's layout; the start value for the next
     * docked-field animation.
     */
    private int dockedFieldBottom;
    /**
     * Its parity picks one of two background colors in forcePresentationFrame.
     */
    private int presentationFrameTick;

    private int transparentSessionId;
    private int transparentEpoch;
    private int transparentRevision;
    /**
     * Revision of the last transparent message that reported an edit. Context from Unity that
     * acknowledges an older revision predates that edit and is skipped.
     */
    private int transparentEditRevision;
    /**
     * Version tag of the applied text context, echoed in OnSelectionChanged and OnTextReplacement
     * so Unity can tell which context the positions refer to.
     */
    private int contextVersion;
    /**
     * Offset of sharedEditable's first character within Unity's full text. It is added to local
     * positions in outgoing messages and subtracted from incoming selections; a window starting at
     * 100 with a local caret at 5 is reported as 105.
     */
    private int contextWindowStart;
    /**
     * Connection most recently handed out by the receiver; calls on any other connection are
     * ignored through isCurrent.
     */
    private UniTextInputConnection transparentInputConnection;
    /**
     * Whether the transparent session asked for the software keyboard; resumeTransparent hides the
     * keyboard when this was true and the new request is false.
     */
    private boolean transparentShowKeyboard;
    /**
     * While true, transparent IME calls are ignored and native edits are rolled back from the
     * frozen snapshot. Set by quiesce, abort and activity rebind; cleared by resumeInputProducer
     * or by the end of a rebind.
     */
    private boolean inputProducerFrozen;
    /**
     * The quiesce request being honored. A repeat with the same id is a no-op; a different id
     * throws until input resumes.
     */
    private int quiesceRequestId;
    /**
     * Set once the quiesce barrier has been sent to Unity; closing, replacing or resuming a frozen
     * session requires it.
     */
    private boolean quiesceBarrierDispatched;

    /**
     * Replica text and selection at the moment input froze; edits arriving while frozen are rolled
     * back to it. Null text means only the selection can be restored.
     */
    private String frozenNativeText;
    private int frozenNativeSelectionStart;
    private int frozenNativeSelectionEnd;

    /**
     * Last rect sent by setInputFieldRect, in Unity coordinates, kept until a transparent receiver
     * can be positioned with it; cleared with the session.
     */
    private boolean hasPendingRect;
    private float pendingRectUnityX;
    private float pendingRectUnityY;
    private float pendingRectUnityW;
    private float pendingRectUnityH;

    /**
     * Last published keyboard state, with height already converted through UnityCoords and forced
     * to 0 while hidden. SoftKeyboardRequest snapshots the visibility when it is created and
     * compares it on each attempt.
     */
    private volatile int keyboardHeight;
    private volatile boolean keyboardVisible;
    /**
     * Legacy detection state: a probe PopupWindow, its content view and the layout listener that
     * measures its visible frame; all null while the listener is off.
     */
    private PopupWindow keyboardProbe;
    private View keyboardProbeView;
    private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
    /**
     * Dialog shown by runImeControlKick; non-null while a kick is in progress, which blocks a
     * second one.
     */
    private Dialog imeControlKick;
    /**
     * True between onPrepare and onEnd of an IME insets animation; applied-insets updates are
     * ignored meanwhile so only the animation reports keyboard steps.
     */
    private boolean imeAnimationActive;
    /**
     * Counters bumped by the insets animation callback. SoftKeyboardRequest copies them when
     * created and compares later to learn whether a show completed or was cut short after its
     * request.
     */
    private volatile int imeAnimationStamp;
    private volatile int imeShowCancelledStamp;
    private volatile int imeShowCompletedStamp;
    // IME visibility captured in onPrepare, before the insets animation starts.
    private boolean preAnimationImeVisible;
    /**
     * Non-null while the listener of startKeyboardListenerR is installed; start and stop both use
     * it as the installed flag.
     */
    private Object insetsAnimationCallback;
    // View that hosts the insets animation callback and the applied-insets listener.
    private View insetsAnimationHost;
    /**
     * Adjust bits saved by overrideSoftInputAdjust and put back by restoreSoftInputAdjust. The
     * flag keeps a second override from saving ADJUST_NOTHING as the original.
     */
    private int savedAdjustMode;
    private boolean softInputModeOverridden;

    /**
     * Ends a session from any state, even during a rebind, because the transaction does not
     * require the activity. An inactive session only loses its deferred actions; an active one is
     * frozen, its pending work dropped and its views hidden. Non-positive ids throw before the
     * instance is touched.
     */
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

    private void abortInputInternal(int sessionId) {
        boolean active = activeSessionId() == sessionId;
        boolean removedDeferredAction = removeDeferredActivityActions(sessionId);
        if (!active) {
            // removeDeferredActivityActions has already recomputed the deferred session; if it
            // still names this session, no entry for it is left, so it is cleared.
            if (removedDeferredAction && deferredActivitySessionId == sessionId) {
                deferredActivitySessionId = 0;
            }
            return;
        }

        Activity owner = activity;
        // During a rebind the views still live in the source activity's window, so that activity
        // is made current while hideInternal runs and the new one is put back afterwards.
        if (activityRebindPending && rebindSourceActivity != null) {
            activity = rebindSourceActivity;
        }
        // Freezing first makes any replica callback fired during teardown drop its work instead of
        // queueing events.
        inputProducerFrozen = true;

        if (isNativeField) {
            nativeSessionId = 0;
            inFlightNativeEvent = null;
            activeNativeOperation = null;
            replayingNativeOperations = false;
            // Both flags keep the removal of composing spans below from producing events or
            // recorded edits.
            suppressNativeEvents = true;
            nativeOperations.clear();
            if (nativeField != null) {
                nativeField.suppressCallbacks = true;
                BaseInputConnection.removeComposingSpans(nativeField.getText());
                nativeField.clearCompositionState();
            }
        } else {
            transparentSessionId = 0;
            transparentInputConnection = null;
            // The mirror is emptied so a later session cannot see this session's text or spans.
            BaseInputConnection.removeComposingSpans(sharedEditable);
            sharedEditable.clear();
            sharedEditable.clearSpans();
            Selection.setSelection(sharedEditable, 0);
        }
        hideInternal();

        // Nothing is left to rebuild, so the pending rebind must not restore a frozen producer or
        // reopen the keyboard.
        if (activityRebindPending) {
            activity = owner;
            producerFrozenBeforeRebind = false;
            keyboardVisibleBeforeRebind = false;
        }
    }

    /**
     * Releases the exact active session after it has quiesced. It throws, leaving the session in
     * place, if the session differs, if the barrier has not been sent, or if a native session
     * still has queued or unacknowledged events.
     */
    public static void closeInput(final int sessionId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        final UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override
            public void run() {
                if (self.activeSessionId() != sessionId) {
                    throw new IllegalStateException("Close requires the exact active input session.");
                }
                self.requireQuiescedRelease();
                self.hideInternal();
            }
        });
    }

    /**
     * Session id of whichever mode is active, or 0 without an active view.
     */
    private int activeSessionId() {
        if (activeView == null) {
            return 0;
        }
        return isNativeField ? nativeSessionId : transparentSessionId;
    }

    /**
     * Resets every per-session field. The activity, root container, keyboard state, shared mirror
     * and context version survive, and callers remove views and the container separately. The
     * pending rect is dropped, so a new transparent session must receive its rect again.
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
     * Snapshot that restoreFrozenNativeState and restoreFrozenNativeSelection roll the replica
     * back to while input is frozen.
     */
    private void captureFrozenNativeState() {
        if (nativeField == null) return;
        frozenNativeText = nativeField.getText().toString();
        frozenNativeSelectionStart = nativeField.getSelectionStartSafe();
        frozenNativeSelectionEnd = nativeField.getSelectionEndSafe();
    }

    // Keeps the first text seen for mapping until it is reset.
    private String captureNativeMappingText(CharSequence text) {
        // Later callers get the same string, so operations queued after one text change share the
        // base captured for the first of them; beforeTextChanged clears it on the next change.
        if (nativeMappingText == null) {
            nativeMappingText = text.toString();
        }
        return nativeMappingText;
    }

    /**
     * Posted to the new activity's UI thread because current() and the lifecycle callbacks can
     * reach this from any thread, while the rebind touches views.
     */
    private void adoptActivity(final Activity newActivity) {
        newActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                beginActivityRebind(newActivity);
            }
        });
    }

    private void beginActivityRebind(Activity newActivity) {
        if (newActivity == activity) return;

        // On a second switch during a pending rebind the first source is kept, since that activity
        // still holds the views.
        if (!activityRebindPending)
            rebindSourceActivity = activity;
        activity = newActivity;
        activityRebindPending = true;
        bindWhenWindowReady(newActivity);
    }

    private void bindWhenWindowReady(final Activity targetActivity) {
        // A later adopt has superseded this target, so it is abandoned.
        if (targetActivity != activity) return;

        // Input freezes now, before the new window attaches, so nothing is produced into views
        // that are about to move.
        freezeForActivityRebind();
        View decor = targetActivity.getWindow().getDecorView();
        if (decor.isAttachedToWindow()) {
            clearRebindAttachListener();
            rebindActivity(targetActivity);
            return;
        }

        // Already waiting for this decor view to attach; a second listener would rebind twice.
        if (decor == rebindWaitingDecor && rebindAttachListener != null)
            return;

        clearRebindAttachListener();
        rebindWaitingDecor = decor;
        rebindAttachListener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View v) {
                // Removes itself first, then checks the target is still the bound activity, since
                // another adopt may have replaced it while waiting.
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
     * Converts a Unity rect into layout params inside the root container, treating the converted
     * uy as the rect's bottom edge. Example: container at screen (0, 100), converted x 40,
     * converted y 900 and height 60 give leftMargin 40 and topMargin 900 - 60 - 100 = 740. Sizes
     * are truncated with a 1 px minimum, negative margins clamp to 0, and null is returned while
     * the container is not attached, since its screen position is then unknown.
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
     * Positions only the transparent receiver; the native field is placed by its presenter. Params
     * equal to the current ones are not set again, which avoids a layout pass on every call.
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
            if (currentLp.width == desired.width && currentLp.height == desired.height
                    && currentLp.leftMargin == desired.leftMargin && currentLp.topMargin == desired.topMargin
                    && currentLp.gravity == desired.gravity) {
                return;
            }
        }
        activeView.setLayoutParams(desired);
    }

    /**
     * Lays the presented field out above a keyboard of the given height. A custom presenter layout
     * that had to repair replica state returns true, and the IME restarts so it reads the repaired
     * state.
     */
    private void anchorDockedField(int bottom) {
        if (!isNativeField || nativeFieldRoot == null || nativeFieldPresenter == null) return;
        if (layoutPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField, bottom)) {
            restartNativeFieldInput();
        }
        dockedFieldBottom = bottom;
    }

    /**
     * Moves the field from its last anchored offset to the target over 250 ms with deceleration,
     * re-laying it out on each frame. On R and later onPrepare cancels this animation so the IME
     * insets animation moves the field instead.
     */
    private void animateDockedField(int targetBottom) {
        if (!isNativeField || nativeFieldRoot == null) return;
        if (dockedFieldBottom == targetBottom) return;

        cancelDockedFieldAnimation();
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
    @TargetApi(Build.VERSION_CODES.O)
    private static void applyAutofillPolicy(EditText input, int autofillType) {
        // Autofill properties exist only from Android O, so earlier versions keep their defaults.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) return;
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

    /**
     * Common prefix of native event payloads: session, revision and authority revision joined by
     * SEP, for example 7, 12 and 3 for session 7 sending its twelfth event under authority 3.
     */
    private StringBuilder appendNativeEnvelope(StringBuilder builder, int revision) {
        return builder.append(nativeSessionId).append(SEP)
                .append(revision).append(SEP)
                .append(authorityRevision);
    }

    /**
     * At Integer.MAX_VALUE the session is aborted and a fault reported rather than wrapping to a
     * negative revision, which the ordering checks in reconcileNativeFieldInternal would misread.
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

    /**
     * Same guard for transparent messages, whose revisions tag every outgoing message of the
     * session.
     */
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
     * True only for a collapsed caret inside the composing span or on its edges. With a span of
     * 3..6, caret 6 gives true, caret 7 false, and the selection 4..5 false.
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
     * Depth-first search by identity; used to check that a presenter kept the replica inside its
     * root.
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
     * Compares without building a String, so checking a large editable against incoming text
     * allocates nothing.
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
     * Besides returning the instance, re-registers lifecycle callbacks and adopts Unity's current
     * activity when it changed, so every entry point notices an activity switch. Returns null
     * before initialize.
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
     * Cleanup failures are logged, not thrown, so teardown and error paths continue.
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
     * Turns a count of code points before the cursor into UTF-16 units, capped by what exists. For
     * "a", an emoji and "b" with the cursor after the emoji (index 3), one code point is 2 units,
     * and five code points give 3 since only two exist.
     */
    private static int codePointUnitsBefore(CharSequence text, int cursor, int codePoints) {
        int safeCursor = clamp(cursor, 0, text.length());
        int requested = Math.max(0, codePoints);
        int available = Character.codePointCount(text, 0, safeCursor);
        int actual = Math.min(requested, available);
        return safeCursor - Character.offsetByCodePoints(text, safeCursor, -actual);
    }

    /**
     * Mirror of codePointUnitsBefore towards the end of the text.
     */
    private static int codePointUnitsAfter(CharSequence text, int cursor, int codePoints) {
        int safeCursor = clamp(cursor, 0, text.length());
        int requested = Math.max(0, codePoints);
        int available = Character.codePointCount(text, safeCursor, text.length());
        int actual = Math.min(requested, available);
        return Character.offsetByCodePoints(text, safeCursor, actual) - safeCursor;
    }

    /**
     * Revisions are assigned here, at send time, so they follow the order in which Unity receives
     * events. Each kind sends its own message after the common envelope; a barrier instead sends
     * OnNativeInputQuiesced with epoch 0 and marks the barrier as delivered, which unlocks close
     * and resume.
     */
    private void dispatchNativeEvent(NativeFieldEvent event) {
        event.revision = advanceNativeRevision();
        switch (event.kind) {
            case NativeFieldEvent.EDIT: {
                StringBuilder builder = new StringBuilder(event.text.length() + 80);
                appendNativeEnvelope(builder, event.revision).append(SEP).append(event.start).append(SEP)
                        .append(event.length).append(SEP).append(event.selectionStart).append(SEP)
                        .append(event.selectionEnd).append(SEP).append(event.text);
                sendRequiredMessage("OnNativeFieldEdit", builder.toString());
                return;
            }
            case NativeFieldEvent.COMPOSITION: {
                StringBuilder builder = new StringBuilder(event.text.length() + 80);
                appendNativeEnvelope(builder, event.revision).append(SEP).append(event.phase).append(SEP)
                        .append(event.start).append(SEP).append(event.length).append(SEP)
                        .append(event.cursor).append(SEP).append(event.text);
                sendRequiredMessage("OnNativeFieldComposition", builder.toString());
                return;
            }
            case NativeFieldEvent.SELECTION: {
                StringBuilder builder = new StringBuilder(64);
                appendNativeEnvelope(builder, event.revision).append(SEP).append(event.selectionStart)
                        .append(SEP).append(event.selectionEnd);
                sendRequiredMessage("OnNativeFieldSelection", builder.toString());
                return;
            }
            case NativeFieldEvent.ACTION: {
                StringBuilder builder = new StringBuilder(event.text.length() + 48);
                appendNativeEnvelope(builder, event.revision).append(SEP).append(event.modifiers)
                        .append(SEP).append(event.text);
                sendRequiredMessage("OnNativeFieldAction", builder.toString());
                return;
            }
            case NativeFieldEvent.BARRIER:
                emitQuiesced(nativeSessionId, 0, event.revision, authorityRevision, event.requestId);
                quiesceBarrierDispatched = true;
                return;
            default:
                throw new IllegalStateException("Unknown native field event kind: " + event.kind);
        }
    }

    /**
     * Sends queued events in order until one needs acknowledgement, then stops with that one in
     * flight. Operations whose events are used up are removed. Nothing is sent while an
     * acknowledgement is outstanding or during replay. Example: an operation holding an edit and
     * then a selection sends the edit, and the selection waits until reconcileNativeField
     * acknowledges the edit's revision.
     */
    private void drainNativeEvents() {
        if (inFlightNativeEvent == null && !replayingNativeOperations) {
            while (!nativeOperations.isEmpty()) {
                ReplicaOperation operation = nativeOperations.peekFirst();
                NativeFieldEvent event = operation.events.pollFirst();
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
                if (operation.events.isEmpty()) {
                    nativeOperations.removeFirst();
                }
            }
        }
    }

    /**
     * Payload: session, epoch, revision, authority and request id joined by SEP. Transparent
     * sessions pass their epoch and authority 1; native sessions pass epoch 0 and their current
     * authority.
     */
    private static void emitQuiesced(int sessionId, int epoch, int revision, int authority, int requestId) {
        sendRequiredMessage("OnNativeInputQuiesced",
                sessionId + String.valueOf(SEP) + epoch + SEP + revision + SEP + authority
                        + SEP + requestId);
    }

    /**
     * Unlike sendTransparentMessage this throws when the session or epoch does not match, and it
     * ignores the frozen flag, so a quiesce can still report after input froze. Each message takes
     * the next revision; all but OnKeyDown and OnTextAction also become the latest edit revision.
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
                new StringBuilder().append(sessionId).append(SEP).append(epoch).append(SEP)
                        .append(revision).append(SEP).append(payload == null ? "" : payload).toString());
    }

    /**
     * Outside an operation an event would have no place in the acknowledgement order, so it throws
     * instead of being sent.
     */
    private void enqueueNativeEvent(NativeFieldEvent event) {
        if (suppressNativeEvents) {
            return;
        }
        if (activeNativeOperation == null) {
            throw new IllegalStateException("A native field event has no owning operation.");
        }
        activeNativeOperation.events.addLast(event);
    }

    /**
     * Created lazily with the current activity and added over its content at full size.
     */
    private void ensureRootContainer() {
        if (rootContainer != null) {
            return;
        }
        rootContainer = new FrameLayout(activity);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT);
        activity.addContentView(rootContainer, params);
    }

    /**
     * Makes the native field focused and producing again under a new epoch and opens the keyboard.
     * A frozen session must already have sent its barrier, else resumeInputProducer throws after
     * focus and keyboard were requested.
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
     * Forces the window to lay out and draw again; SoftKeyboardRequest calls it between show
     * attempts.
     */
    private void forcePresentationFrame() {
        if (activeView instanceof KeyReceiverView) {
            // Alternate between two nearly transparent colors so that a new frame is drawn.
            activeView.setBackgroundColor((++presentationFrameTick & 1) == 0 ? 0x01000000 : 0x02000000);
        }
        View decorView = activity.getWindow().getDecorView();
        decorView.requestLayout();
        decorView.invalidate();
    }

    /**
     * Records producer and keyboard state once per rebind and freezes any active session,
     * snapshotting the native field so edits arriving before the move can be rolled back.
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

    @TargetApi(Build.VERSION_CODES.R)
    private void handleAppliedImeInsets(WindowInsets insets) {
        if (imeAnimationActive) {
            return;
        }
        publishKeyboardStep(insets.isVisible(WindowInsets.Type.ime()),
                UnityCoords.heightBelowWindowInset(activity, insets.getInsets(WindowInsets.Type.ime()).bottom));
    }

    /**
     * Whether an event awaits acknowledgement or operations are queued; while so, new operations
     * capture base text for a possible replay.
     */
    private boolean hasOutstandingNativeOperation() {
        return inFlightNativeEvent != null || !nativeOperations.isEmpty();
    }

    /**
     * Tears down the active session. Keyboard listeners stop first so removal does not publish
     * intermediate steps, the presenter is destroyed after its root leaves the container, and
     * state is cleared only once the views are gone. The final hidden step sends WILL_HIDE and
     * DID_HIDE if the keyboard was visible, nothing otherwise.
     */
    private void hideInternal() {
        stopKeyboardListener();
        cancelDockedFieldAnimation();
        if (activeView != null) {
            hideSoftInput(activeView);
            activeView.clearFocus();
        }
        if (isNativeField) {
            if (rootContainer != null) {
                if (nativeFieldRoot != null) {
                    ViewParent parent = nativeFieldRoot.getParent();
                    if (parent == rootContainer) {
                        rootContainer.removeView(nativeFieldRoot);
                    }
                }
            }
            destroyPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField);
            detachFromParent(nativeField);
        } else {
            if (activeView != null && rootContainer != null) {
                ViewParent parent = activeView.getParent();
                if (parent == rootContainer) {
                    rootContainer.removeView(activeView);
                }
            }
        }
        clearProducerState();
        releaseEmptyRootContainer();
        restoreSoftInputAdjust();
        publishKeyboardStep(false, 0);
    }

    /**
     * On R and later uses the view's insets controller when it has one, otherwise
     * InputMethodManager with the view's window token.
     */
    private void hideSoftInput(View view) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            WindowInsetsController windowInsetsController = view.getWindowInsetsController();
            if (windowInsetsController != null) {
                windowInsetsController.hide(WindowInsets.Type.ime());
                return;
            }
        }
        InputMethodManager inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }

    /**
     * The first call creates the instance bound to Unity's current activity and throws if there is
     * none. Later calls re-register lifecycle callbacks and adopt a changed activity through
     * current().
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
     * Whether the composing span covers exactly the requested range after ordering and clamping.
     * On a 4-character text, start 5 and end 2 are compared as 2..4.
     */
    private static boolean isComposingRegion(Editable editable, int start, int end) {
        int length = editable.length();
        return BaseInputConnection.getComposingSpanStart(editable) == clamp(Math.min(start, end), 0, length)
                && BaseInputConnection.getComposingSpanEnd(editable) == clamp(Math.max(start, end), 0, length);
    }

    /**
     * Lays the presented field out with the current insets and returns whether replica state had
     * to be repaired. The hierarchy is checked before and after, because a presenter that detached
     * its root or dropped the replica would leave the session unusable.
     */
    private boolean layoutPresentedField(NativeFieldPresenter presenter, View view, ReplicaEditText text,
            int accessoryOffset) {
        try {
            if (rootContainer == null || view.getParent() != rootContainer || !containsView(view, text)) {
                throw new IllegalStateException("A native field presenter has an invalid presented view hierarchy.");
            }
            // The system presenter's layout changes only layout params and its action button, so
            // it runs without mutation capture and never asks for a restart.
            if (presenter == SYSTEM_PRESENTER) {
                readSafeInsets(safeInsetsBuf);
                presenter.layout(view, text, safeInsetsBuf.left, safeInsetsBuf.top, safeInsetsBuf.right,
                        safeInsetsBuf.bottom, accessoryOffset);
                return false;
            }
            // Built without text: if the presenter edits the text, beforeTextChanged records the
            // text before the first change into this state, and enforceSemantics puts it back.
            ReplicaState state = new ReplicaState(text, false);
            boolean previousSuppressCallbacks = text.suppressCallbacks;
            text.suppressCallbacks = true;
            try {
                readSafeInsets(safeInsetsBuf);
                text.beginPresenterMutationCapture(state);
                try {
                    presenter.layout(view, text, safeInsetsBuf.left, safeInsetsBuf.top, safeInsetsBuf.right,
                            safeInsetsBuf.bottom, accessoryOffset);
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
            throw rethrow(failure);
        }
    }

    /**
     * Interpolators outside the three named classes, including any path interpolator, are reported
     * as ease-in-out.
     */
    private static int mapInterpolatorToEasing(Interpolator interpolator) {
        if (interpolator instanceof LinearInterpolator) {
            return KBE_LINEAR;
        }
        if (interpolator instanceof AccelerateInterpolator) {
            return KBE_EASE_IN;
        }
        if (interpolator instanceof DecelerateInterpolator) {
            return KBE_EASE_OUT;
        }
        return KBE_EASE_IN_OUT;
    }

    /**
     * Trims the id, so " chat " registers as "chat"; null and blank ids throw.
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
     * Saves only the adjust bits and switches the window to adjust nothing while keeping its state
     * bits, so the keyboard does not pan or resize the activity. The flag makes repeated calls
     * keep the first saved value.
     */
    private void overrideSoftInputAdjust() {
        if (softInputModeOverridden || activity == null) {
            return;
        }
        int softInputMode = activity.getWindow().getAttributes().softInputMode;
        savedAdjustMode = softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_ADJUST;
        // Keep the state bits and switch the adjust bits to "adjust nothing".
        activity.getWindow().setSoftInputMode(softInputMode & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE
                | WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        softInputModeOverridden = true;
    }

    /**
     * Runs one IME operation against the replica and sends its events. Calls arriving through a
     * connection that is no longer the replica's current one return false and do nothing, as do
     * calls while input is frozen. Nested calls and calls without a native session throw. The
     * return value is the operation's handled flag.
     */
    private boolean performNativeOperation(ReplicaOperation operation, ReplicaInputConnection connection) {
        if (connection != null) {
            if (connection.editor != nativeField || connection != nativeField.inputConnection) {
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
        // Base text and composition are captured only when earlier work is unsettled, since only
        // then can a reconcile replace the text and force this operation to be replayed.
        if (hasOutstandingNativeOperation()) {
            operation.captureMappingBase(this, this.nativeField);
            operation.captureCompositionBase(this.nativeField);
        }
        // Queued before applying so its events land in it and stay behind earlier operations.
        nativeOperations.addLast(operation);
        this.activeNativeOperation = operation;
        try {
            operation.apply(this, connection == null ? this.nativeField.inputConnection : connection, false);
        } finally {
            this.activeNativeOperation = null;
        }
        // Operations that produced no events need no acknowledgement and are dropped at once.
        if (operation.events.isEmpty()) {
            nativeOperations.removeLastOccurrence(operation);
        }
        drainNativeEvents();
        return operation.handled;
    }

    /**
     * Queues the quiesce as an operation, so its barrier goes out only after every earlier event
     * is acknowledged. The frozen check of performNativeOperation is skipped because input is
     * already frozen when this runs.
     */
    private void performNativeQuiesce(int disposition, int requestId) {
        ReplicaOperation operation = new ReplicaOperation(ReplicaOperation.QUIESCE, disposition, requestId, null);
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
     * Returns runtime exceptions unchanged for the caller to throw, throws errors directly, and
     * wraps checked throwables.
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
     * Throws {@code failure} on unchanged, checked or not; declared to return so callers can write
     * {@code throw rethrow(failure)}.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable failure) throws T {
        throw (T) failure;
    }

    /**
     * Publishes a keyboard change that has no animation and does nothing when visibility and
     * height are unchanged. It starts the docked-field animation and sends the phase with zero
     * duration, then the matching DID event right away for a show or hide. Example: hidden to 800
     * sends WILL_SHOW 800 then DID_SHOW 800; 800 to 600 while open sends only WILL_CHANGE 600.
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
            sendKeyboardEvent(phase, 0, 0, viewWidth, keyboardHeight, 0.0F, KBE_EASE_IN_OUT, 0.0F, false);
            if (phase == KBP_WILL_SHOW) {
                sendKeyboardEvent(KBP_DID_SHOW, 0, 0, viewWidth, keyboardHeight, 0.0F, KBE_EASE_IN_OUT, 0.0F, false);
                return;
            }
            if (phase == KBP_WILL_HIDE) {
                sendKeyboardEvent(KBP_DID_HIDE, 0, 0, viewWidth, 0, 0.0F, KBE_EASE_IN_OUT, 0.0F, false);
            }
        }
    }

    /**
     * Asks the active session to stop producing input and to send a barrier once everything before
     * it has reached Unity. Arguments are validated on the calling thread before anything is
     * scheduled.
     */
    public static void quiesceInput(int sessionId, int disposition, int requestId) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (disposition < COMPOSITION_PRESERVE || disposition > COMPOSITION_CANCEL) {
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

    private void quiesceInputInternal(int sessionId, int disposition, int requestId) {
        if (activeSessionId() != sessionId) {
            throw new IllegalStateException("Quiesce requires the exact active input session.");
        }
        // A repeat of the current request returns quietly; a different request while frozen
        // throws.
        if (inputProducerFrozen) {
            if (this.quiesceRequestId != requestId) {
                throw new IllegalStateException("An input quiesce request is already active.");
            }
            return;
        }
        inputProducerFrozen = true;
        this.quiesceRequestId = requestId;
        quiesceBarrierDispatched = false;
        // Native sessions snapshot the replica and queue the quiesce behind pending events, so the
        // barrier may be sent later from drainNativeEvents.
        if (isNativeField) {
            captureFrozenNativeState();
            performNativeQuiesce(disposition, requestId);
            return;
        }
        // Transparent sessions settle the composition now and send the barrier at once, since
        // their messages need no acknowledgement.
        boolean composing = BaseInputConnection.getComposingSpanStart(sharedEditable) >= 0;
        if (composing && disposition == COMPOSITION_COMMIT) {
            if (transparentInputConnection == null) {
                throw new IllegalStateException("A composing transparent session has no InputConnection.");
            }
            // Commits through the connection so Unity receives the composed text as OnTextInput
            // before the barrier.
            transparentInputConnection.finishComposingForQuiesce();
        } else if (composing && disposition == COMPOSITION_CANCEL) {
            // Dropping the spans keeps the mirror text; Unity is told only that composition ended.
            BaseInputConnection.removeComposingSpans(sharedEditable);
            emitTransparentMessage(sessionId, transparentEpoch, "OnCompositionEnded", "");
        }
        emitQuiesced(sessionId, transparentEpoch, advanceTransparentRevision(), 1, requestId);
        quiesceBarrierDispatched = true;
    }

    /**
     * Fills rect with the root container's insets. On R and later it is the union of system bars
     * and display cutout; earlier it is the stable insets, widened on P and later by the cutout's
     * insets. It stays empty without a container or attached insets.
     */
    private void readSafeInsets(Rect rect) {
        rect.setEmpty();
        if (rootContainer != null) {
            int sdk = Build.VERSION.SDK_INT;
            WindowInsets rootWindowInsets = rootContainer.getRootWindowInsets();
            if (rootWindowInsets != null) {
                if (sdk >= Build.VERSION_CODES.R) {
                    Insets insets = rootWindowInsets.getInsets(WindowInsets.Type.systemBars()
                            | WindowInsets.Type.displayCutout());
                    rect.set(insets.left, insets.top, insets.right, insets.bottom);
                    return;
                }
                rect.set(rootWindowInsets.getStableInsetLeft(), rootWindowInsets.getStableInsetTop(),
                        rootWindowInsets.getStableInsetRight(), rootWindowInsets.getStableInsetBottom());
                if (sdk >= Build.VERSION_CODES.P && rootWindowInsets.getDisplayCutout() != null) {
                    rect.left = Math.max(rect.left, rootWindowInsets.getDisplayCutout().getSafeInsetLeft());
                    rect.top = Math.max(rect.top, rootWindowInsets.getDisplayCutout().getSafeInsetTop());
                    rect.right = Math.max(rect.right, rootWindowInsets.getDisplayCutout().getSafeInsetRight());
                    rect.bottom = Math.max(rect.bottom, rootWindowInsets.getDisplayCutout().getSafeInsetBottom());
                }
            }
        }
    }

    /**
     * Captures session and epoch before the rebind, since a failure is reported after teardown has
     * cleared them. Runs only while the rebind is still pending for this activity.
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

  /**
   * Moves the active field from the previous activity to the given one,
   * then runs the actions deferred while the rebind was pending.
   */
  private void rebindActivityInternal(Activity activity) {
    freezeForActivityRebind();
    Activity sourceActivity = rebindSourceActivity;
    View previousView = activeView;
    ReplicaEditText previousField = nativeField;
    View previousFieldRoot = nativeFieldRoot;
    NativeFieldPresenter presenter = nativeFieldPresenter;
    ViewGroup previousContainer = rootContainer;
    boolean hadView = previousView != null;
    boolean wasNativeField = hadView && isNativeField;
    // Transparent traits are read from the old receiver so the new one is created with the same
    // input type and IME options.
    int inputType = !wasNativeField && previousView instanceof KeyReceiverView
        ? ((KeyReceiverView) previousView).inputType : 0;
    int imeOptions = !wasNativeField && previousView instanceof KeyReceiverView
        ? ((KeyReceiverView) previousView).imeOptions : 0;
    boolean showKeyboard = transparentShowKeyboard;
    // Full replica state, including text, selection and composing spans, so the new replica can
    // resume in the middle of a composition.
    ReplicaState state =
        wasNativeField && previousField != null ? new ReplicaState(previousField) : null;
    // Teardown runs against the source activity, whose window still holds the views.
    if (sourceActivity != null) {
      this.activity = sourceActivity;
    }
    stopKeyboardListener();
    cancelDockedFieldAnimation();
    restoreSoftInputAdjust();
    if (wasNativeField) {
      if (previousContainer != null && previousFieldRoot != null
          && previousFieldRoot.getParent() == previousContainer) {
        previousContainer.removeView(previousFieldRoot);
      }
      destroyPresentedField(presenter, previousFieldRoot, previousField);
      detachFromParent(previousField);
    } else if (previousView != null && previousContainer != null
        && previousView.getParent() == previousContainer) {
      previousContainer.removeView(previousView);
    }
    // The old container belongs to the old window; a new one is created in the new activity when
    // needed.
    detachFromParent(previousContainer);

    this.activity = activity;
    rootContainer = null;
    activeView = null;
    nativeField = null;
    nativeFieldRoot = null;
    transparentInputConnection = null;
    // These references point at old-window objects and are only dropped, since
    // stopKeyboardListener and cancelDockedFieldAnimation already ran above.
    layoutListener = null;
    keyboardProbe = null;
    keyboardProbeView = null;
    insetsAnimationCallback = null;
    preAnimationImeVisible = false;
    imeAnimationActive = false;
    dockedFieldAnimator = null;
    dockedFieldBottom = 0;
    softInputModeOverridden = false;
    UnityCoords.reset();

    if (wasNativeField) {
      rebindNativeField(state);
    } else if (hadView) {
      rebindTransparentField(inputType, imeOptions, showKeyboard);
    }

    View reboundView = activeView;
    boolean keyboardWasVisible = keyboardVisibleBeforeRebind;
    // A session that was quiesced before the rebind stays frozen; otherwise the freeze imposed by
    // the rebind is lifted and its snapshot discarded.
    inputProducerFrozen = producerFrozenBeforeRebind;
    if (!inputProducerFrozen) {
      frozenNativeText = null;
    }
    // Flags are cleared before deferred actions run, so those actions see a bound activity and run
    // at once instead of deferring again.
    activityRebindPending = false;
    activityRebindFrozen = false;
    producerFrozenBeforeRebind = false;
    keyboardVisibleBeforeRebind = false;
    rebindSourceActivity = null;
    clearRebindAttachListener();
    while (!deferredActivityActions.isEmpty()) {
      deferredActivityActions.removeFirst().action.run();
    }
    deferredActivitySessionId = 0;
    // Reopens the keyboard for a native field that was showing it, if that field is still the one
    // rebuilt and is producing; transparent fields reopen through showKeyboard in
    // rebindTransparentField.
    if (keyboardWasVisible && reboundView != null && activeView == reboundView
        && !inputProducerFrozen && isNativeField) {
      showSoftInput(reboundView);
    }
  }

  /** Recreates the native field replica in the current activity from the saved state. */
  private void rebindNativeField(ReplicaState state) {
    NativeFieldContext context = nativeFieldContext;
    NativeFieldPresenter presenter = nativeFieldPresenter;
    // Presentation state must survive the rebind, otherwise the field cannot be rebuilt and the
    // rebind fails.
    if (presenter == null || context == null || nativeFieldPresentation == null) {
      throw new IllegalStateException(
          "An active native field has incomplete presentation state.");
    }
    if (state == null) {
      throw new IllegalStateException("An active native field has no replica state.");
    }
    // The new window gets the same adjust-nothing mode.
    overrideSoftInputAdjust();

    ReplicaEditText field = new ReplicaEditText(replicaContext(), this);
    // The replica's watchers stay silent while it is filled, so rebuilding reports nothing to
    // Unity.
    field.suppressCallbacks = true;
    String text = state.text;
    field.setText(text);
    field.setSelection(
        clamp(state.selectionStart, 0, text.length()),
        clamp(state.selectionEnd, 0, text.length()));
    ReplicaState bindState = new ReplicaState(field);
    field.configureSemantics(
        context.inputType,
        context.imeOptions,
        context.wraps,
        context.acceptsNewlines,
        context.returnKey,
        context.readOnly,
        context.copyAllowed,
        context.passwordMode,
        context.autofillHint,
        bindState,
        bindState.typeface);
    View presentedRoot = createPresentedField(
        presenter,
        context,
        nativeFieldPresentation,
        field);
    if (presentedRoot.getParent() != null) {
      throw new IllegalStateException(
          "A native field presenter returned an attached root view.");
    }

    nativeField = field;
    nativeFieldRoot = presentedRoot;
    activeView = field;
    ensureRootContainer();
    rootContainer.addView(presentedRoot);
    // Placed at the last known keyboard height until new insets arrive.
    anchorDockedField(keyboardHeight);

    // A read-only replica has no input connection. Writable mode is enabled briefly so
    // onCreateInputConnection creates one, the composition is restored, and read-only mode is
    // applied again below.
    if (context.readOnly && state.compositionActive) {
      field.setReadOnly(false);
    }
    field.onCreateInputConnection(new EditorInfo());
    // Restore the saved composition without reporting it as native events.
    boolean previousSuppression = suppressNativeEvents;
    suppressNativeEvents = true;
    try {
      state.restoreComposingSpans(field.getText());
      field.suppressCallbacks = true;
      field.compositionActive = state.compositionActive;
      field.compositionStart = state.compositionStart;
      field.compositionLength = state.compositionLength;
      field.compositionText = state.compositionText;
      field.setSelection(
          clamp(state.selectionStart, 0, field.length()),
          clamp(state.selectionEnd, 0, field.length()));
    } finally {
      suppressNativeEvents = previousSuppression;
    }
    // Reapplies read-only mode after the restore and drops the connection a read-only field must
    // not have.
    field.setReadOnly(context.readOnly);
    if (context.readOnly) {
      field.inputConnection = null;
    }
    field.suppressCallbacks = false;
    // The rebuilt text is what Unity last knew, so it becomes the mapping base.
    nativeMappingText = text;

    field.requestFocus();
    startKeyboardListener();
  }

  /**
   * Rebuilds the receiver in the new activity with the same session, epoch and traits.
   * sharedEditable is reused, so the text context survives without a new setTextContext.
   */
  private void rebindTransparentField(
      int inputType, int imeOptions, boolean showKeyboard) {
    overrideSoftInputAdjust();

    KeyReceiverView keyView = new KeyReceiverView(
        activity, this, transparentSessionId, transparentEpoch,
        inputType, imeOptions, sharedEditable);
    ensureRootContainer();
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
    params.gravity = Gravity.START | Gravity.BOTTOM;
    rootContainer.addView(keyView, params);
    activeView = keyView;
    transparentShowKeyboard = showKeyboard;
    applyPendingRectIfPossible();
    // Applied again after the first layout pass, since the container may not be attached yet when
    // the view is added.
    keyView.post(new Runnable() {
      @Override public void run() {
        applyPendingRectIfPossible();
      }
    });

    keyView.onCreateInputConnection(new EditorInfo());
    keyView.requestFocus();
    startKeyboardListener();
    if (showKeyboard) showSoftInput(keyView);
  }

  /**
   * Applies an authoritative native-field reconciliation.
   *
   * <p>A nonnegative source revision acknowledges the in-flight event with
   * that revision. A source revision of -1 is an authoritative reconcile that
   * settles the in-flight event, if any. Later retained operations are
   * replayed onto new mapping text. Reconciles whose authority revision is
   * older than the field's are ignored.</p>
   */
  public static void reconcileNativeField(
      final int sessionId,
      final int sourceNativeRevision,
      final int nextAuthorityRevision,
      final String text,
      final int selectionStart,
      final int selectionEnd) {
    final UniTextNativeInput self = requireCurrent();
    self.runInputTransaction(sessionId, true, () ->
        self.reconcileNativeFieldInternal(
            sessionId,
            sourceNativeRevision,
            nextAuthorityRevision,
            text,
            selectionStart,
            selectionEnd));
  }

  private void reconcileNativeFieldInternal(
      int sessionId,
      int sourceNativeRevision,
      int authorityRevision,
      String text,
      int selectionStart,
      int selectionEnd) {
    // -1 marks an authoritative reconcile; any other negative value is invalid.
    if (sourceNativeRevision < -1) {
      throw new IllegalArgumentException(
          "sourceNativeRevision must be -1 or a native revision.");
    }
    // A reconcile for another session or an older authority is dropped silently, since it may
    // arrive after a replacement or a newer update.
    if (!isNativeField || nativeSessionId != sessionId || nativeField == null
        || authorityRevision < this.authorityRevision) {
      return;
    }

    ReplicaOperation acknowledged = null;
    NativeFieldEvent authoritative = null;
    if (sourceNativeRevision >= 0) {
      // With nothing in flight, an acknowledgement of a revision already sent is late and ignored,
      // while one for a revision never sent throws.
      if (inFlightNativeEvent == null) {
        if (sourceNativeRevision > nativeRevision) {
          throw new IllegalStateException(
              "A native field acknowledgement has no pending event.");
        }
        return;
      }
      // An older revision is stale and ignored; a newer one would mean acknowledgements arrived
      // out of order.
      if (sourceNativeRevision != inFlightNativeEvent.revision) {
        if (sourceNativeRevision >= inFlightNativeEvent.revision) {
          throw new IllegalStateException(
              "Native field acknowledgements must be ordered.");
        }
        return;
      }
      // The queue head owns the in-flight event, since drainNativeEvents sends only from the head.
      acknowledged = nativeOperations.peekFirst();
      if (acknowledged == null) {
        throw new IllegalStateException("A native field acknowledgement has no operation.");
      }
      authoritative = inFlightNativeEvent;
      inFlightNativeEvent = null;
    } else if (inFlightNativeEvent != null) {
      acknowledged = nativeOperations.peekFirst();
      if (acknowledged == null) {
        throw new IllegalStateException("An authoritative reconcile has no operation.");
      }
      authoritative = inFlightNativeEvent;
      inFlightNativeEvent = null;
    }

    this.authorityRevision = authorityRevision;
    boolean textChanged = false;
    // Operations behind the acknowledged one must be replayed if the text gets replaced.
    boolean hasReplayTail = acknowledged != null && nativeOperations.size() > 1;
    nativeField.suppressCallbacks = true;
    try {
      if (text != null) {
        Editable editable = nativeField.getText();
        // Dropping a composition counts as a text change, so the IME restarts and forgets its
        // composing region.
        textChanged =
            BaseInputConnection.getComposingSpanStart(editable) >= 0;
        BaseInputConnection.removeComposingSpans(editable);
        nativeField.clearCompositionState();
        if (!contentEquals(editable, text)) {
          nativeField.setText(text);
          textChanged = true;
        }
        nativeMappingText = text;
      }

      // Event kind 1 in phase 0 carries a selection that stays as it is.
      boolean authoritativeSelection =
          authoritative != null
              && authoritative.kind == NativeFieldEvent.COMPOSITION
              && authoritative.phase == 0;
      // The selection is applied when text was sent, or when nothing follows and the settled event
      // is not a composition update; otherwise the replica keeps the selection that later
      // operations or the composition produced. Without text, an acknowledged edit followed by
      // queued operations leaves the replica's current selection in place.
      if (text != null || (!hasReplayTail && !authoritativeSelection)) {
        int length = nativeField.length();
        nativeField.setSelection(
            clamp(selectionStart, 0, length),
            clamp(selectionEnd, 0, length));
      }
    } finally {
      nativeField.suppressCallbacks = false;
    }

    // Replay happens only when the text was replaced; without text, queued operations already
    // apply to the current replica.
    if (text != null && acknowledged != null && hasReplayTail) {
      replayNativeOperationsAfter(acknowledged);
    }
    // The acknowledged operation leaves the queue once all its events are out; otherwise its next
    // event is sent by drainNativeEvents below.
    if (acknowledged != null && acknowledged.events.isEmpty()) {
      if (nativeOperations.peekFirst() != acknowledged) {
        throw new IllegalStateException("Native field operation ordering was corrupted.");
      }
      nativeOperations.removeFirst();
    }
    // While frozen, the snapshot is refreshed so rollbacks restore Unity's text rather than the
    // text before this reconcile.
    if (inputProducerFrozen) {
      captureFrozenNativeState();
    }
    // The IME restarts whenever the replica's text or composition changed under it.
    if (textChanged) restartNativeFieldInput();
    drainNativeEvents();
  }

  /**
   * Records a raw edit already applied to the native field as an operation
   * and reports it. The base text and selection describe the field before
   * the edit.
   */
  private void recordAppliedRawEdit(
      int replaceStart,
      int replaceLength,
      String text,
      int selectionStart,
      int selectionEnd,
      String baseText,
      int baseSelectionStart,
      int baseSelectionEnd) {
    // Edits arriving while frozen are rolled back instead of recorded.
    if (inputProducerFrozen) {
      restoreFrozenNativeState();
      return;
    }
    // Operation type 7: applied raw edit.
    ReplicaOperation operation =
        new ReplicaOperation(
            ReplicaOperation.RAW_EDIT,
            replaceStart,
            replaceLength,
            text);
    // Base text may be null when nothing was pending; mapPosition then only clamps the stored
    // positions.
    operation.baseText = baseText;
    operation.baseSelectionStart = baseSelectionStart;
    operation.baseSelectionEnd = baseSelectionEnd;
    nativeOperations.addLast(operation);
    activeNativeOperation = operation;
    try {
      sendNativeEdit(
          replaceStart, replaceLength, text, selectionStart, selectionEnd);
    } finally {
      activeNativeOperation = null;
    }
    drainNativeEvents();
  }

  /**
   * Records a selection change made outside any IME operation, such as a touch, as an operation of
   * its own so it is acknowledged and can be replayed. While frozen the selection is rolled back
   * instead.
   */
  private void recordAppliedSelection(
      int baseSelectionStart,
      int baseSelectionEnd,
      int selectionStart,
      int selectionEnd) {
    if (inputProducerFrozen) {
      restoreFrozenNativeSelection();
      return;
    }
    // Operation type 8: applied selection.
    ReplicaOperation operation =
        new ReplicaOperation(
            ReplicaOperation.APPLIED_SELECTION,
            selectionStart,
            selectionEnd,
            null);
    // Base text is only needed when a later reconcile could force a replay.
    if (hasOutstandingNativeOperation()) {
      operation.baseText = captureNativeMappingText(nativeField.getText());
    }
    operation.baseSelectionStart = baseSelectionStart;
    operation.baseSelectionEnd = baseSelectionEnd;
    nativeOperations.addLast(operation);
    activeNativeOperation = operation;
    try {
      sendNativeSelection(selectionStart, selectionEnd);
    } finally {
      activeNativeOperation = null;
    }
    drainNativeEvents();
  }

  /**
   * Synchronized because current() may call it from several threads. The Application is compared
   * by identity, so callbacks are added once per Application.
   */
  private synchronized void registerActivityLifecycle() {
    Activity currentActivity = UnityPlayer.currentActivity;
    if (currentActivity == null) return;
    Application application = currentActivity.getApplication();
    if (application == registeredApplication) return;
    registeredApplication = application;
    application.registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityCreated(
              Activity activity, Bundle savedInstanceState) {
          }

          @Override public void onActivityStarted(Activity activity) {
          }

          // A resumed activity is adopted only when Unity also reports it as current, so other
          // activities of the app do not take over the field.
          @Override public void onActivityResumed(Activity activity) {
            UniTextNativeInput owner = instance;
            if (owner != null && UnityPlayer.currentActivity == activity
                && owner.activity != activity) {
              owner.adoptActivity(activity);
            }
          }

          @Override public void onActivityPaused(Activity activity) {
          }

          @Override public void onActivityStopped(Activity activity) {
          }

          @Override public void onActivitySaveInstanceState(
              Activity activity, Bundle outState) {
          }

          @Override public void onActivityDestroyed(Activity activity) {
            UniTextNativeInput owner = instance;
            if (owner != null && owner.activity == activity
                && !owner.activityRebindPending) {
              // The bound activity died with no replacement yet: input freezes and the dead
              // activity becomes the source, so a later adopt tears down its views and rebuilds in
              // the new one.
              owner.rebindSourceActivity = activity;
              owner.activityRebindPending = true;
              owner.freezeForActivityRebind();
            }
          }
        });
  }

  /**
   * Registers a presenter for managed native fields under the given id.
   *
   * <p>A null presenter unregisters the id. The system presenter and the
   * presenter of an active native field cannot be replaced. Must be called
   * on the Android main thread.</p>
   */
  public static void registerNativeFieldPresenter(
      String presenterId, NativeFieldPresenter presenter) {
    if (Looper.myLooper() != Looper.getMainLooper()) {
      throw new IllegalStateException(
          "Native field presenter registration requires the Android main thread.");
    }
    String normalized = normalizeRegisteredPresenterId(presenterId);
    if ("system".equals(normalized)) {
      throw new IllegalArgumentException(
          "The system native field presenter cannot be replaced.");
    }
    UniTextNativeInput owner = instance;
    if (owner != null && owner.isNativeField) {
      NativeFieldPresentation presentation = owner.nativeFieldPresentation;
      if (presentation != null && normalized.equals(presentation.presenterId)) {
        throw new IllegalStateException(
            "An active native field presenter cannot be replaced.");
      }
    }
    if (presenter == null) {
      NATIVE_FIELD_PRESENTERS.remove(normalized);
    } else {
      NATIVE_FIELD_PRESENTERS.put(normalized, presenter);
    }
  }

  /**
   * Re-lays out the system presenter after each text change, which keeps its submit button enabled
   * only while the field has text.
   */
  private void relayoutSystemPresenterForContent() {
    if (nativeFieldPresenter != SYSTEM_PRESENTER || nativeFieldRoot == null || nativeField == null
        || rootContainer == null) return;
    layoutPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField, dockedFieldBottom);
  }

  /**
   * Once no session views remain, the activity content is left as it was before.
   */
  private void releaseEmptyRootContainer() {
    if (rootContainer != null && rootContainer.getChildCount() == 0) {
      detachFromParent(rootContainer);
      rootContainer = null;
    }
  }

  /**
   * Cancels and removes every deferred action of the session while keeping the others in order.
   * The deferred session is then recomputed as the last nonzero session still queued, or the
   * active session if none; the result tells whether anything was removed.
   */
  private boolean removeDeferredActivityActions(int sessionId) {
    if (deferredActivityActions.isEmpty()) return false;
    boolean removed = false;
    ArrayDeque<DeferredActivityAction> retained = new ArrayDeque<>();
    while (!deferredActivityActions.isEmpty()) {
      DeferredActivityAction action = deferredActivityActions.removeFirst();
      if (action.sessionId == sessionId) {
        action.cancel();
        removed = true;
      } else {
        retained.addLast(action);
      }
    }
    deferredActivityActions.addAll(retained);
    deferredActivitySessionId = activeSessionId();
    for (DeferredActivityAction action : deferredActivityActions) {
      if (action.sessionId != 0) deferredActivitySessionId = action.sessionId;
    }
    return removed;
  }

  /** Replays the operations retained after the acknowledged one. */
  private void replayNativeOperationsAfter(ReplicaOperation acknowledged) {
    ArrayList<ReplicaOperation> subsequent = new ArrayList<>();
    boolean found = false;
    for (ReplicaOperation operation : nativeOperations) {
      if (operation == acknowledged) {
        found = true;
        continue;
      }
      if (!found) continue;
      // Events from the first application are dropped; replay regenerates them against the new
      // text.
      operation.events.clear();
      subsequent.add(operation);
    }
    if (subsequent.isEmpty()) return;

    ReplicaInputConnection input = nativeField.inputConnection;
    // Blocks drainNativeEvents so replayed events are sent only after the reconcile finishes.
    replayingNativeOperations = true;
    try {
      for (ReplicaOperation operation : subsequent) {
        if (activeNativeOperation != null) {
          throw new IllegalStateException(
              "Native field replay cannot nest operations.");
        }
        activeNativeOperation = operation;
        try {
          operation.apply(this, input, true);
        } finally {
          activeNativeOperation = null;
        }
      }
    } finally {
      replayingNativeOperations = false;
    }
  }

  /**
   * Theme for the replica: DayNight from Android Q, Light before it, applied over the activity's
   * own theme.
   */
  private Context replicaContext() {
    Activity attached = activity;
    if (attached == null) {
      throw new IllegalStateException("A replica context requires an attached Activity.");
    }
    return new ContextThemeWrapper(
        attached,
        Build.VERSION.SDK_INT < Build.VERSION_CODES.Q
            ? android.R.style.Theme_DeviceDefault_Light
            : android.R.style.Theme_DeviceDefault_DayNight);
  }

  /** Reports a contained native-input fault for a positive session id. */
  private static void reportInputFault(int sessionId, int category, Throwable error) {
    // Non-positive ids mean no session to report to. The payload is session, category, and the
    // exception's class name with its message, joined by SEP; delivery failures are logged so
    // reporting does not throw.
    if (sessionId <= 0) return;
    String message = error.getClass().getName();
    if (error.getMessage() != null && !error.getMessage().isEmpty()) {
      message += ": " + error.getMessage();
    }
    try {
      sendRequiredMessage(
          "OnNativeInputFault", sessionId + String.valueOf(SEP) + category
              + SEP + message);
    } catch (Throwable delivery) {
      Log.e("UniText", "Native input fault reporting failed.", delivery);
    }
  }

  /**
   * Key and action messages carry no text change, so they do not move the edit revision.
   */
  private static boolean reportsEdit(String methodName) {
    return !methodName.equals("OnKeyDown") && !methodName.equals("OnTextAction");
  }

  /**
   * Throws before initialize has run.
   */
  private static UniTextNativeInput requireCurrent() {
    UniTextNativeInput owner = current();
    if (owner == null) throw new IllegalStateException("UniText native input is not initialized.");
    return owner;
  }

  private static String requireManagedPresenterId(String presenterId) {
    if (presenterId == null || presenterId.isEmpty() || !presenterId.equals(presenterId.trim())) {
      throw new IllegalArgumentException(
          "Managed native field presenter ids must be nonempty and normalized.");
    }
    return presenterId;
  }

    /**
     * Release requires a quiesce whose barrier went out and, for native sessions, no queued or
     * unacknowledged events.
     */
    private void requireQuiescedRelease() {
        if (!inputProducerFrozen || !quiesceBarrierDispatched) {
            throw new IllegalStateException("An active input session must quiesce before release.");
        }
        if (isNativeField && (inFlightNativeEvent != null || !nativeOperations.isEmpty())) {
            throw new IllegalStateException("A native input session cannot release with pending intents.");
        }
    }

    /**
     * Maps Unity's autofill hint numbers 1 to 13 to hint strings, and any other value throws.
     * hasExpectedAutofillPolicy compares against the same mapping.
     */
    private static String resolveAutofillHint(int autofillHint) {
        switch (autofillHint) {
            case 1:
                return "username";
            case 2:
                return "password";
            case 3:
                return "newPassword";
            case 4:
                return "smsOTPCode";
            case 5:
                return "emailAddress";
            case 6:
                return "phone";
            case 7:
                return "name";
            case 8:
                return "personGivenName";
            case 9:
                return "personFamilyName";
            case 10:
                return "postalAddress";
            case 11:
                return "postalCode";
            case 12:
                return "creditCardNumber";
            case 13:
                return "url";
            default:
                throw new IllegalArgumentException("Unknown native autofill hint: " + autofillHint);
        }
    }

    /** Maps a keyboard visibility change to its phase number (no change, shown, hidden). */
    private static int resolveKeyboardPhase(boolean wasShown, boolean shown) {
        if (wasShown == shown) {
            return KBP_WILL_CHANGE;
        }
        if (shown) {
            return KBP_WILL_SHOW;
        }
        return KBP_WILL_HIDE;
    }

    /**
     * Runs on the entry point's thread, so an unknown id throws there before any work is
     * scheduled.
     */
    private static NativeFieldPresenter resolvePresenter(String presenterId) {
        if ("system".equals(presenterId)) {
            return SYSTEM_PRESENTER;
        }
        NativeFieldPresenter presenter = NATIVE_FIELD_PRESENTERS.get(presenterId);
        if (presenter == null) {
            throw new IllegalArgumentException("Unknown native field presenter: " + presenterId);
        }
        return presenter;
    }

    /**
     * Makes the IME drop its cached state and read the replica's text, selection and composition
     * again.
     */
    private void restartNativeFieldInput() {
        if (nativeField != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.restartInput(nativeField);
            }
        }
    }

    /**
     * Puts back the frozen selection without reporting it.
     */
    private void restoreFrozenNativeSelection() {
        ReplicaEditText field = this.nativeField;
        if (field == null) {
            return;
        }
        field.suppressCallbacks = true;
        try {
            int length = field.length();
            field.setSelection(clamp(frozenNativeSelectionStart, 0, length),
                clamp(frozenNativeSelectionEnd, 0, length));
        } finally {
            field.suppressCallbacks = false;
        }
    }

    /**
     * Puts back the frozen text and selection without reporting them; skipped when no text
     * snapshot exists.
     */
    private void restoreFrozenNativeState() {
        ReplicaEditText field = this.nativeField;
        if (field == null || frozenNativeText == null) {
            return;
        }
        field.suppressCallbacks = true;
        try {
            if (!contentEquals(field.getText(), frozenNativeText)) {
                field.setText(frozenNativeText);
            }
            int length = field.length();
            field.setSelection(clamp(frozenNativeSelectionStart, 0, length),
                clamp(frozenNativeSelectionEnd, 0, length));
        } finally {
            field.suppressCallbacks = false;
        }
    }

    /**
     * Rebuilds a composition captured before a replay without sending events. The cursor offset is
     * relative to the composition start and clamped into it: "abc" recreated at 4 with offset 1
     * puts the caret at 5.
     */
    private void restoreNativeComposition(ReplicaInputConnection connection, String composingText,
        int cursorOffset) {
        boolean previousSuppress = this.suppressNativeEvents;
        this.suppressNativeEvents = true;
        try {
            connection.applySetComposingText(composingText, 1);
            Editable editable = nativeField.getText();
            int composingStart = BaseInputConnection.getComposingSpanStart(editable);
            if (composingStart >= 0) {
                int cursor = clamp(cursorOffset + composingStart, composingStart,
                    Math.min(editable.length(), composingText.length() + composingStart));
                connection.applySetSelection(cursor, cursor);
            }
        } finally {
            this.suppressNativeEvents = previousSuppress;
        }
    }

    /**
     * Restores the saved adjust bits while keeping the window's current state bits; without an
     * activity the flag is simply cleared.
     */
    private void restoreSoftInputAdjust() {
        if (!softInputModeOverridden) {
            return;
        }
        if (activity == null) {
            softInputModeOverridden = false;
            return;
        }
        // Keep the current state bits and put the saved adjust mode back.
        int stateBits = activity.getWindow().getAttributes().softInputMode
            & WindowManager.LayoutParams.SOFT_INPUT_MASK_STATE;
        activity.getWindow().setSoftInputMode(stateBits | savedAdjustMode);
        softInputModeOverridden = false;
    }

    /**
     * Unfreezes input. A frozen session whose barrier was not sent cannot resume, since Unity
     * would then see input after a quiesce it never had confirmed.
     */
    private void resumeInputProducer() {
        if (inputProducerFrozen && !quiesceBarrierDispatched) {
            throw new IllegalStateException("Input cannot resume before its quiesce barrier.");
        }
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
    }

    /**
     * Reuses the existing receiver for a new session or epoch. Revision counters restart because
     * Unity keys messages by session and epoch, input restarts so the IME sees the new traits, and
     * the keyboard opens if asked or closes if it was asked before and not now.
     */
    private void resumeTransparent(KeyReceiverView view, int transparentSessionId, int transparentEpoch,
        int inputTypeFlags, int imeActionFlags, boolean transparentShowKeyboard) {
        boolean wasShowingKeyboard = this.transparentShowKeyboard;
        view.rebind(transparentSessionId, transparentEpoch, inputTypeFlags, imeActionFlags);
        this.transparentSessionId = transparentSessionId;
        this.transparentEpoch = transparentEpoch;
        transparentRevision = 0;
        transparentEditRevision = 0;
        contextRestartPending = false;
        transparentInputConnection = null;
        this.transparentShowKeyboard = transparentShowKeyboard;
        resumeInputProducer();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        if (imm != null) {
            imm.restartInput(view);
        }
        if (transparentShowKeyboard) {
            showSoftInput(view);
            return;
        }
        if (wasShowingKeyboard) {
            hideSoftInput(view);
        }
    }

    /**
     * Return keys that submit rather than move focus or insert a line.
     */
    public static boolean returnKeyCommits(int returnKey) {
        return returnKey == RETURN_KEY_GO || returnKey == RETURN_KEY_SEARCH || returnKey == RETURN_KEY_SEND
            || returnKey == RETURN_KEY_DONE;
    }

    /**
     * Briefly shows a 1x1, untouchable dialog so window focus moves away and
     * back, then refocuses the view if it is still the active one.
     */
    private void runImeControlKick(final View view) {
        // One kick at a time, and none for a finishing activity.
        if (imeControlKick == null && activity != null && !activity.isFinishing()) {
            Log.i("UniText", "Ime control kick: pulsing window focus");
            final Dialog kick = new Dialog(activity);
            kick.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = kick.getWindow();
            window.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            window.setLayout(1, 1);
            window.clearFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
            window.addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
            window.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING
                | WindowManager.LayoutParams.SOFT_INPUT_STATE_UNCHANGED);
            WindowManager.LayoutParams attributes = window.getAttributes();
            attributes.gravity = Gravity.TOP | Gravity.START;
            window.setAttributes(attributes);
            kick.setCancelable(false);
            imeControlKick = kick;
            kick.show();
            // The kick ends after 200 ms: the dialog is dismissed, ignoring a window that is
            // already gone, and focus returns to the view if it is still the active one.
            view.postDelayed(new Runnable() {
                @Override public void run() {
                    if (UniTextNativeInput.this.imeControlKick == kick) {
                        UniTextNativeInput.this.imeControlKick = null;
                    }
                    try {
                        kick.dismiss();
                    } catch (RuntimeException e) {
                        // The dialog's window may already be gone.
                    }
                    if (view == UniTextNativeInput.this.activeView) {
                        view.requestFocus();
                    }
                }
            }, KEYBOARD_KICK_HOLD_MS);
        }
    }

    /**
     * Runs action on the main thread. On that thread it runs inline, or throws when it needs an
     * activity that is being rebound, since the rebind cannot finish while this thread waits for
     * it. Other threads post it, block until it finishes or is cancelled, and rethrow its failure.
     */
    private void runInputTransaction(int sessionId, boolean requiresActivity, final Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            if (requiresActivity && activityRebindPending) {
                throw new IllegalStateException("An input transaction cannot run on the Android main thread while the Activity is rebinding.");
            }
            action.run();
            return;
        }
        final CountDownLatch completed = new CountDownLatch(1);
        final AtomicReference<Throwable> failure = new AtomicReference<Throwable>();
        Runnable task = new Runnable() {
            @Override public void run() {
                try {
                    action.run();
                } catch (Throwable t) {
                    failure.set(t);
                } finally {
                    completed.countDown();
                }
            }
        };
        // The cancellation runs if the deferred action is dropped, releasing the caller with an
        // error instead of leaving it waiting.
        if (requiresActivity) {
            runWhenActivityReady(sessionId, task, new Runnable() {
                @Override public void run() {
                    failure.compareAndSet(null,
                        new IllegalStateException("The input transaction was aborted during Activity rebind."));
                    completed.countDown();
                }
            });
        } else {
            Activity activity = this.activity;
            if (activity == null) {
                activity = UnityPlayer.currentActivity;
            }
            if (activity == null) {
                throw new IllegalStateException("Unity has no active Activity.");
            }
            activity.runOnUiThread(task);
        }
        // Waiting continues through interrupts, and the thread's interrupt flag is set again
        // afterwards.
        boolean interrupted = false;
        while (true) {
            try {
                completed.await();
                break;
            } catch (InterruptedException e) {
                interrupted = true;
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
        Throwable error = failure.get();
        if (error != null) {
            throw propagate(error);
        }
    }

    private void runWhenActivityReady(Runnable runnable) {
        runWhenActivityReady(0, runnable, null);
    }

    /**
     * Payload of OnKeyboardEvent: phase, x, y, width, height, duration in milliseconds, easing,
     * fraction times 10000 and animated as 1 or 0. A 0.25 s animation at half progress sends 250
     * and 5000.
     */
    private void sendKeyboardEvent(int phase, int x, int y, int width, int height,
        float seconds, int curve, float fraction, boolean animated) {
        msgBuilder.setLength(0);
        sendMessage("OnKeyboardEvent",
            msgBuilder.append(phase).append(SEP).append(x).append(SEP).append(y)
                .append(SEP).append(width).append(SEP).append(height).append(SEP)
                .append(Math.round(seconds * 1000.0F)).append(SEP).append(curve).append(SEP)
                .append(Math.round(fraction * 10000.0F)).append(SEP).append(animated ? 1 : 0)
                .toString());
    }

    /**
     * Failures are logged, not thrown, unlike sendRequiredMessage.
     */
    private static void sendMessage(String method, String message) {
        try {
            UnityPlayer.UnitySendMessage(RECEIVER, method, message == null ? "" : message);
        } catch (Exception e) {
            Log.w("UniText", "sendMessage failed: " + method, e);
        }
    }

    /**
     * Action events carry the modifier mask and the action id as text; cursor -1 marks the field
     * unused.
     */
    private void sendNativeAction(String action, int modifiers) {
        NativeFieldEvent event = new NativeFieldEvent(NativeFieldEvent.ACTION, 0, 0, 0, 0, 0, -1, action);
        event.modifiers = modifiers;
        enqueueNativeEvent(event);
    }

    /**
     * The barrier carries the quiesce request id and needs no acknowledgement.
     */
    private void sendNativeBarrier(int requestId) {
        enqueueNativeEvent(new NativeFieldEvent(NativeFieldEvent.BARRIER, 0, 0, 0, 0, 0, -1, null, requestId));
    }

    private void sendNativeComposition(int phase, int start, int length, String text, int cursor) {
        enqueueNativeEvent(new NativeFieldEvent(NativeFieldEvent.COMPOSITION, phase, start, length, 0, 0, cursor,
            text));
    }

    private void sendNativeEdit(int start, int length, String replacement, int selectionStart, int selectionEnd) {
        enqueueNativeEvent(new NativeFieldEvent(NativeFieldEvent.EDIT, 0, start, length, selectionStart, selectionEnd, -1,
            replacement));
    }

    private void sendNativeSelection(int selectionStart, int selectionEnd) {
        enqueueNativeEvent(new NativeFieldEvent(NativeFieldEvent.SELECTION, 0, 0, 0, selectionStart, selectionEnd, -1, null));
    }

    /**
     * Lets UnitySendMessage failures reach the caller.
     */
    private static void sendRequiredMessage(String method, String message) {
        UnityPlayer.UnitySendMessage(RECEIVER, method, message == null ? "" : message);
    }

    /**
     * Sends only for the current transparent session while it is producing; otherwise the message
     * is dropped and false returned.
     */
    private static boolean sendTransparentMessage(int sessionId, int epoch, String method, String message) {
        UniTextNativeInput current = UniTextNativeInput.instance;
        if (current != null && !current.isNativeField && current.transparentSessionId == sessionId
            && current.transparentEpoch == epoch && !current.inputProducerFrozen) {
            emitTransparentMessage(sessionId, epoch, method, message);
            return true;
        }
        return false;
    }

    /** Stores the visible field's Unity rect and applies it once possible. */
    public static void setInputFieldRect(final float unityX, final float unityY,
        final float unityW, final float unityH) {
        final UniTextNativeInput self = requireCurrent();
        self.runWhenActivityReady(new Runnable() {
            @Override public void run() {
                self.setInputFieldRectInternal(unityX, unityY, unityW, unityH);
            }
        });
    }

    /**
     * Stores the rect even without a receiver; applyPendingRectIfPossible uses it once one exists.
     */
    private void setInputFieldRectInternal(float pendingRectUnityX, float pendingRectUnityY,
        float pendingRectUnityW, float pendingRectUnityH) {
        this.pendingRectUnityX = pendingRectUnityX;
        this.pendingRectUnityY = pendingRectUnityY;
        this.pendingRectUnityW = pendingRectUnityW;
        this.pendingRectUnityH = pendingRectUnityH;
        hasPendingRect = true;
        applyPendingRectIfPossible();
    }

    /**
     * Mirrors Unity's text window into sharedEditable on the main thread. There is no session
     * argument: whatever receiver is active takes the context.
     */
    public static void setTextContext(final int version, final int acknowledgedRevision,
        final String text, final int windowStart, final int selStart, final int selEnd,
        final boolean forceRestart) {
        final UniTextNativeInput self = requireCurrent();
        self.runWhenActivityReady(new Runnable() {
            @Override public void run() {
                self.setTextContextInternal(version, acknowledgedRevision, text,
                    windowStart, selStart, selEnd, forceRestart);
            }
        });
    }

    private void setTextContextInternal(int contextVersion, int acknowledgedRevision, String text,
        int contextWindowStart, int selStart, int selEnd, boolean forceRestart) {
        if (isNativeField || !(activeView instanceof KeyReceiverView)) {
            return;
        }
        boolean restart = forceRestart || contextRestartPending;
        // Context older than the latest local edit is skipped; a requested restart is kept for later.
        if (acknowledgedRevision < transparentEditRevision) {
            // The restart request is kept so the next applied context performs it.
            contextRestartPending = restart;
            return;
        }
        if (text == null) {
            text = "";
        }
        // Applied when a restart is wanted, when the text is unchanged, or when no composition is
        // active; changed text during a composition is ignored so the IME's composing region is
        // not overwritten.
        boolean unchanged = contentEquals(sharedEditable, text);
        if (restart || unchanged || BaseInputConnection.getComposingSpanStart(sharedEditable) < 0) {
            contextRestartPending = false;
            this.contextVersion = contextVersion;
            this.contextWindowStart = contextWindowStart;
            // Selections arrive as positions in Unity's full text and are moved into the window:
            // selStart 120 with window start 100 becomes 20, then clamps to the text length.
            int start = clamp(selStart - contextWindowStart, 0, text.length());
            int end = clamp(selEnd - contextWindowStart, 0, text.length());
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Unchanged text needs only the new selection reported to the IME.
            if (!restart && unchanged) {
                Selection.setSelection(sharedEditable, start, end);
                UniTextInputConnection connection = this.transparentInputConnection;
                if (connection != null) {
                    connection.reportEditableState();
                }
            } else {
                sharedEditable.replace(0, sharedEditable.length(), text);
                Selection.setSelection(sharedEditable, start, end);
                // A restart makes the IME reread everything; otherwise the new text and selection
                // are reported through the connection.
                if (restart) {
                    if (imm != null) {
                        imm.restartInput(activeView);
                    }
                } else {
                    UniTextInputConnection connection = this.transparentInputConnection;
                    if (connection != null) {
                        connection.reportEditableState();
                    }
                }
            }
        }
    }

    /**
     * Builds the presentation and resolves the presenter on the calling thread, so bad ids fail
     * there, then creates or replaces the native field on the main thread.
     */
    public static void showKeyboardNativeField(final int sessionId, final int producerEpoch,
        final int initialAuthorityRevision, final int inputTypeFlags, final int imeActionFlags,
        final int returnKey, final boolean wraps, final boolean acceptsNewlines,
        final boolean readOnly, final boolean copyAllowed, final boolean passwordMode,
        final int autofillHint, final String initialText, final int selectionStart,
        final int selectionEnd, String presenterId, String placeholder,
        String presenterIdentifier, String presenterData) {
        final NativeFieldPresentation presentation = new NativeFieldPresentation(
            presenterId, placeholder, presenterIdentifier, presenterData);
        final NativeFieldPresenter presenter = resolvePresenter(presentation.presenterId);
        final UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override public void run() {
                self.showNativeFieldInternal(sessionId, producerEpoch,
                    initialAuthorityRevision, inputTypeFlags, imeActionFlags, returnKey,
                    wraps, acceptsNewlines, readOnly, copyAllowed, passwordMode,
                    autofillHint, initialText, selectionStart, selectionEnd, presenter,
                    presentation);
            }
        });
    }

    /**
     * Starts or resumes a transparent session on the main thread.
     */
    public static void showKeyboardTransparent(final int sessionId, final int epoch,
        final int inputTypeFlags, final int imeActionFlags, final boolean showSoftwareKeyboard) {
        final UniTextNativeInput self = requireCurrent();
        self.runInputTransaction(sessionId, true, new Runnable() {
            @Override public void run() {
                self.showTransparentInternal(sessionId, epoch, inputTypeFlags,
                    imeActionFlags, showSoftwareKeyboard);
            }
        });
    }

    private void showNativeFieldInternal(int nativeSessionId, int nativeProducerEpoch, int authorityRevision,
        int inputTypeFlags, int imeActionFlags, int returnKey, boolean wraps, boolean acceptsNewlines,
        boolean readOnly, boolean copyAllowed, boolean passwordMode, int autofillHint, String initialText,
        int selectionStart, int selectionEnd, NativeFieldPresenter nativeFieldPresenter,
        NativeFieldPresentation nativeFieldPresentation) {
        if (nativeSessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (nativeProducerEpoch <= 0) {
            throw new IllegalArgumentException("producerEpoch must be positive.");
        }
        if (authorityRevision <= 0) {
            throw new IllegalArgumentException("initialAuthorityRevision must be positive.");
        }
        View activeView = this.activeView;
        // A quiesced native field of the same session is being replaced.
        boolean replacing = activeView != null && isNativeField && this.nativeSessionId == nativeSessionId
            && inputProducerFrozen && quiesceBarrierDispatched;
        // Any active session must have quiesced before it is replaced.
        if (activeView != null) {
            requireQuiescedRelease();
        }
        if (replacing && authorityRevision < this.authorityRevision) {
            throw new IllegalStateException("A replacement native field cannot move authority backwards.");
        }
        // A replacement keeps counting revisions, so Unity does not see a revision repeat within
        // the session.
        int revision = replacing ? nativeRevision : 0;
        NativeFieldContext context = new NativeFieldContext(this, nativeSessionId, inputTypeFlags,
            imeActionFlags, autofillHint, wraps, acceptsNewlines, returnKey, readOnly, copyAllowed,
            passwordMode);
        ReplicaEditText text = new ReplicaEditText(replicaContext(), this);
        text.suppressCallbacks = true;
        String initial = initialText != null ? initialText : "";
        // The initial selection must lie within the text; unlike reconciles, it is not clamped.
        if (selectionStart < 0 || selectionEnd < 0 || selectionStart > initial.length()
            || selectionEnd > initial.length()) {
            throw new IllegalArgumentException("The initial native field selection is outside its text.");
        }
        text.setText(initial);
        text.setSelection(selectionStart, selectionEnd);
        ReplicaState state = new ReplicaState(text);
        text.configureSemantics(inputTypeFlags, imeActionFlags, wraps, acceptsNewlines, returnKey,
            readOnly, copyAllowed, passwordMode, autofillHint, state, state.typeface);
        // The new field is built and attached before the old one is torn down, so a presenter
        // failure leaves the old session intact.
        View view = createPresentedField(nativeFieldPresenter, context, nativeFieldPresentation, text);
        int keyboardHeight = this.keyboardHeight;
        ensureRootContainer();
        try {
            rootContainer.addView(view);
            layoutPresentedField(nativeFieldPresenter, view, text, keyboardHeight);
            if (!text.requestFocus()) {
                throw new IllegalStateException("The native field could not receive focus.");
            }
        } catch (Throwable e) {
            detachFromParent(view);
            destroyPresentedField(nativeFieldPresenter, view, text);
            detachFromParent(text);
            releaseEmptyRootContainer();
            throw propagate(e);
        }
        // Removes the old session's views and state; the new root stays, because hideInternal
        // removes only the recorded root.
        hideInternal();
        isNativeField = true;
        this.nativeSessionId = nativeSessionId;
        this.nativeProducerEpoch = nativeProducerEpoch;
        nativeRevision = revision;
        this.authorityRevision = authorityRevision;
        inFlightNativeEvent = null;
        activeNativeOperation = null;
        replayingNativeOperations = false;
        suppressNativeEvents = false;
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        nativeMappingText = initial;
        nativeOperations.clear();
        overrideSoftInputAdjust();
        nativeField = text;
        this.activeView = text;
        this.nativeFieldPresenter = nativeFieldPresenter;
        nativeFieldContext = context;
        this.nativeFieldPresentation = nativeFieldPresentation;
        nativeFieldRoot = view;
        // The presenter was laid out at this height, which is where a later docked-field animation
        // starts.
        dockedFieldBottom = keyboardHeight;
        text.suppressCallbacks = false;
        startKeyboardListener();
        // Read-only fields get no keyboard.
        if (!readOnly) {
            showSoftInput(text);
        }
    }

    /**
     * Focuses now and keeps asking for the keyboard until it is shown or the attempts run out.
     */
    private void showSoftInput(View view) {
        view.requestFocus();
        new SoftKeyboardRequest(view).schedule();
    }

    private void showTransparentInternal(int sessionId, int epoch, int inputTypeFlags, int imeActionFlags,
            boolean showKeyboard) {
        if (sessionId <= 0) {
            throw new IllegalArgumentException("sessionId must be positive.");
        }
        if (epoch <= 0) {
            throw new IllegalArgumentException("epoch must be positive.");
        }
        // Any active session must have quiesced before it is replaced.
        if (activeView != null) {
            requireQuiescedRelease();
        }
        boolean reusingReceiver = activeView instanceof KeyReceiverView;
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
            resumeTransparent((KeyReceiverView) activeView, sessionId, epoch, inputTypeFlags, imeActionFlags, showKeyboard);
            return;
        }
        // With a native field or no view, the old session is torn down and a new 1x1 receiver
        // added at the bottom-left.
        hideInternal();

        KeyReceiverView keyReceiverView = new KeyReceiverView(activity, this, sessionId, epoch,
                inputTypeFlags, imeActionFlags, sharedEditable);
        ensureRootContainer();
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
        params.gravity = Gravity.BOTTOM | Gravity.START;
        try {
            rootContainer.addView(keyReceiverView, params);
        } catch (Throwable error) {
            detachFromParent(keyReceiverView);
            releaseEmptyRootContainer();
            throw propagate(error);
        }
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
        applyPendingRectIfPossible();
        keyReceiverView.post(new Runnable() {
            @Override
            public void run() {
                applyPendingRectIfPossible();
            }
        });
        keyReceiverView.requestFocus();
        startKeyboardListener();
        if (showKeyboard) {
            showSoftInput(keyReceiverView);
        }
    }

    /**
     * Uses inset callbacks on Android R and later, the popup probe before.
     */
    private void startKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            startKeyboardListenerR();
            return;
        }
        startKeyboardListenerLegacy();
    }

    /**
     * Detects the keyboard without inset APIs. A zero-width popup with ADJUST_RESIZE shrinks its
     * visible frame when the keyboard opens, and the height below that frame counts as a keyboard
     * only above 150 dp. At density 2.75 the threshold is 412 px, so a 300 px bar below the frame
     * reads as hidden.
     */
    private void startKeyboardListenerLegacy() {
        if (keyboardProbe != null) return;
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
        // Shown after a post, since the decor view needs a window token first; skipped if the
        // probe was replaced meanwhile or the window is gone.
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
    @TargetApi(Build.VERSION_CODES.R)
    private void startKeyboardListenerR() {
        if (insetsAnimationCallback != null) return;
        final View root = activity.getWindow().getDecorView();
        final View contentView = root.findViewById(android.R.id.content);
        if (contentView == null) return;
        // DISPATCH_MODE_STOP keeps the animation from being dispatched on to the content view's
        // children.
        final Callback callback = new Callback(Callback.DISPATCH_MODE_STOP) {
            @Override
            public void onPrepare(WindowInsetsAnimation animation) {
                // Animations without the IME type are ignored in every callback.
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) return;
                imeAnimationActive = true;
                cancelDockedFieldAnimation();
                WindowInsets insets = contentView.getRootWindowInsets();
                if (insets == null) {
                    preAnimationImeVisible = false;
                    return;
                }
                preAnimationImeVisible = insets.isVisible(WindowInsets.Type.ime());
            }

            @Override
            public WindowInsetsAnimation.Bounds onStart(WindowInsetsAnimation animation,
                                                        WindowInsetsAnimation.Bounds bounds) {
                if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) return bounds;
                // Both start and end bump the stamp.
                imeAnimationStamp++;
                WindowInsets insets = contentView.getRootWindowInsets();
                boolean imeVisible = insets != null && insets.isVisible(WindowInsets.Type.ime());
                int postBottom = insets != null
                        ? UnityCoords.heightBelowWindowInset(activity,
                        insets.getInsets(WindowInsets.Type.ime()).bottom)
                        : 0;
                int phase = resolveKeyboardPhase(preAnimationImeVisible, imeVisible);
                float durationSeconds = animation.getDurationMillis() / 1000f;
                int easing = mapInterpolatorToEasing(animation.getInterpolator());
                int containerWidth = UnityCoords.viewWidth(activity);
                sendKeyboardEvent(phase, 0, 0, containerWidth, postBottom,
                        durationSeconds, easing, 0f, true);
                // A show marks the keyboard visible at its final height from the start; a hide
                // keeps the visible state until onEnd.
                if (phase == KBP_WILL_SHOW) {
                    keyboardVisible = true;
                    keyboardHeight = postBottom;
                }
                Log.i("UniText", "ime onStart postBottom=" + postBottom
                        + " upper=" + bounds.getUpperBound().bottom
                        + " lower=" + bounds.getLowerBound().bottom
                        + " dockedFor=" + dockedFieldBottom);
                return bounds;
            }

            @Override
            public WindowInsets onProgress(WindowInsets insets, List<WindowInsetsAnimation> running) {
                for (WindowInsetsAnimation animation : running) {
                    if ((animation.getTypeMask() & WindowInsets.Type.ime()) == 0) continue;
                    int postBottom = UnityCoords.heightBelowWindowInset(activity,
                            insets.getInsets(WindowInsets.Type.ime()).bottom);
                    float progress = animation.getInterpolatedFraction();
                    float durationSeconds = animation.getDurationMillis() / 1000f;
                    int easing = mapInterpolatorToEasing(animation.getInterpolator());
                    int containerWidth = UnityCoords.viewWidth(activity);
                    sendKeyboardEvent(KBP_PROGRESS, 0, 0,
                            containerWidth, postBottom, durationSeconds, easing, progress, true);
                    // The docked field follows each animation frame.
                    anchorDockedField(postBottom);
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
                // onEnd reports the final state, updates the stored keyboard state and lets
                // applied-insets updates through again.
                int postBottom = insets != null
                        ? UnityCoords.heightBelowWindowInset(activity,
                        insets.getInsets(WindowInsets.Type.ime()).bottom)
                        : 0;
                int phase = imeVisible ? KBP_DID_SHOW : KBP_DID_HIDE;
                int containerWidth = UnityCoords.viewWidth(activity);
                sendKeyboardEvent(phase, 0, 0, containerWidth, postBottom, 0f,
                        KBE_EASE_IN_OUT, 0f, true);
                imeAnimationActive = false;
                keyboardVisible = imeVisible;
                keyboardHeight = postBottom;
                anchorDockedField(postBottom);
            }
        };
        // The animation callback is installed only from Android 13; before that the applied-insets
        // listener drives all keyboard steps.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            contentView.setWindowInsetsAnimationCallback(callback);
        }
        insetsAnimationHost = contentView;
        insetsAnimationCallback = callback;
        // Each applied insets is reported, then passed to the view's default handling.
        contentView.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(View view, WindowInsets insets) {
                handleAppliedImeInsets(insets);
                return view.onApplyWindowInsets(insets);
            }
        });
        contentView.requestApplyInsets();
    }

    /**
     * Whether the window's insets say the IME is visible, regardless of the animation stamps.
     */
    @TargetApi(Build.VERSION_CODES.R)
    private boolean stateClaimsImeVisible(View contentView) {
        WindowInsets insets = contentView.getRootWindowInsets();
        return insets != null && insets.isVisible(WindowInsets.Type.ime());
    }

    /**
     * The legacy probe is stopped on every version; it is a no-op when it was never started.
     */
    private void stopKeyboardListener() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) stopKeyboardListenerR();
        stopKeyboardListenerLegacy();
    }

    private void stopKeyboardListenerLegacy() {
        if (layoutListener != null && keyboardProbeView != null) {
            ViewTreeObserver observer = keyboardProbeView.getViewTreeObserver();
            if (observer.isAlive()) observer.removeOnGlobalLayoutListener(layoutListener);
        }
        layoutListener = null;
        if (keyboardProbe != null) {
            keyboardProbe.dismiss();
            keyboardProbe = null;
        }
        keyboardProbeView = null;
    }

    @TargetApi(Build.VERSION_CODES.R)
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
     * Aborts the active session after a transport failure and reports a fault with its session and
     * epoch. Cleanup failures are logged so the fault is still reported.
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
     * Brings everything to a clean state after a failed rebind. Each step is guarded on its own so
     * one failure does not skip the rest; deferred actions are cancelled, which releases blocked
     * callers, and the replacement activity becomes current.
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
        while (!deferredActivityActions.isEmpty()) {
            deferredActivityActions.removeFirst().cancel();
        }
        clearRebindAttachListener();
        this.activity = replacement;
        reportInputFault(sessionId, producerEpoch, error);
    }

    /**
     * Changes the active native field's traits and presentation without replacing it. The
     * presenter must stay the same; a different one requires a new field.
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
        if (!isNativeField || nativeSessionId != sessionId || nativeField == null) {
            throw new IllegalStateException("Update requires the exact active native field session.");
        }
        if (authorityRevision < this.authorityRevision) {
            throw new IllegalStateException("A native field update cannot move authority backwards.");
        }
        if (presenter != nativeFieldPresenter) {
            throw new IllegalArgumentException("Changing a native field presenter requires replacement.");
        }
        NativeFieldContext previous = nativeFieldContext;
        // Leaving read-only mode needs the keyboard opened.
        boolean keyboardNeedsShow = previous.readOnly && !readOnly;
        // Changes that alter what the IME sees; copy policy and autofill hint change without a
        // restart.
        boolean semanticsChanged =
                inputType != previous.inputType || imeOptions != previous.imeOptions
                        || returnKey != previous.returnKey || wraps != previous.wraps
                        || acceptsNewlines != previous.acceptsNewlines
                        || readOnly != previous.readOnly
                        || passwordMode != previous.passwordMode;
        // The context is reused when nothing changed, keeping buttons bound to it working, since
        // NativeFieldContext.performAction refuses any context but the current one.
        NativeFieldContext context = (semanticsChanged
                || copyAllowed != previous.copyAllowed
                || autofillHint != previous.autofillHint)
                ? new NativeFieldContext(this, sessionId, inputType, imeOptions, autofillHint,
                wraps, acceptsNewlines, returnKey, readOnly, copyAllowed, passwordMode)
                : previous;
        ReplicaState state = new ReplicaState(nativeField);
        boolean previousSuppression = nativeField.suppressCallbacks;
        nativeField.suppressCallbacks = true;
        boolean reconfigured;
        boolean placementChanged;
        try {
            nativeField.beginPresenterMutationCapture(state);
            try {
                presenter.update(nativeFieldRoot, nativeField, context, presentation);
            } finally {
                nativeField.endPresenterMutationCapture(state);
            }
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
            // Restored before the new state is committed; the finally block repeats this for the
            // failure path.
            nativeField.suppressCallbacks = previousSuppression;
            nativeFieldContext = context;
            this.authorityRevision = authorityRevision;
            nativeFieldPresentation = presentation;
            dockedFieldBottom = keyboardHeight;
        } catch (Throwable error) {
            // Restore the previous field semantics before propagating a failed
            // presenter or configuration transaction.
            try {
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
        // The IME restarts when anything it sees changed.
        if (semanticsChanged || reconfigured || placementChanged) {
            restartNativeFieldInput();
        }
        if (keyboardNeedsShow) {
            showSoftInput(nativeField);
        }
    }

    /**
     * One message to Unity. kind picks the message, revision is filled at dispatch, and barriers
     * need no acknowledgement while every other kind does.
     */
    private static final class NativeFieldEvent {
        private static final int ACTION = 3;
        private static final int BARRIER = 4;
        private static final int COMPOSITION = 1;
        private static final int EDIT = 0;
        private static final int SELECTION = 2;
        private int modifiers;
        private int revision;
        private final int kind;
        private final int phase;
        private final int start;
        private final int length;
        private final int selectionStart;
        private final int selectionEnd;
        private final int cursor;
        private final String text;
        private final int requestId;

        private boolean requiresAcknowledgement() {
            return kind != BARRIER;
        }

        private NativeFieldEvent(int kind, int phase, int start, int length,
                         int selectionStart, int selectionEnd, int cursor,
                         String text) {
            this(kind, phase, start, length, selectionStart, selectionEnd, cursor, text, 0);
        }

        private NativeFieldEvent(int kind, int phase, int start, int length,
                         int selectionStart, int selectionEnd, int cursor,
                         String text, int requestId) {
            this.kind = kind;
            this.phase = phase;
            this.start = start;
            this.length = length;
            this.selectionStart = selectionStart;
            this.selectionEnd = selectionEnd;
            this.cursor = cursor;
            this.text = text == null ? "" : text;
            this.requestId = requestId;
        }
    }

    /**
     * One IME call or local change, kept so it can be replayed. first and second depend on kind:
     * cursor position for text calls, range ends for region and selection, lengths for deletes,
     * modifiers for actions, disposition and request id for quiesce, start and length for raw
     * edits. handled is what the IME call returns.
     */
    private static final class ReplicaOperation {
        private static final int ACTION = 6;
        private static final int APPLIED_SELECTION = 8;
        private static final int COMMIT_TEXT = 2;
        private static final int DELETE_SURROUNDING = 4;
        private static final int DELETE_SURROUNDING_CODE_POINTS = 10;
        private static final int FINISH_COMPOSING = 3;
        private static final int QUIESCE = 9;
        private static final int RAW_EDIT = 7;
        private static final int SET_COMPOSING_REGION = 1;
        private static final int SET_COMPOSING_TEXT = 0;
        private static final int SET_SELECTION = 5;
        private final int kind;
        private final int first;
        private final int second;
        private final String text;
        private final ArrayDeque<NativeFieldEvent> events = new ArrayDeque<>();
        private boolean handled;
        /**
         * Base fields describe the replica before the operation first ran; replay uses them to map
         * positions and rebuild a lost composition.
         */
        private String baseText;
        private int baseSelectionStart;
        private int baseSelectionEnd;
        private String baseCompositionText;
        private int baseCompositionCursor;

        private ReplicaOperation(int kind, int first, int second, String text) {
            this.kind = kind;
            this.first = first;
            this.second = second;
            this.text = text == null ? "" : text;
        }

        /**
         * Saves the composing text and the caret offset within it: composing "abc" at 4 with the
         * caret at 6 saves offset 2.
         */
        private void captureCompositionBase(ReplicaEditText field) {
            if (!field.compositionActive) return;
            Editable editable = field.getText();
            int start = BaseInputConnection.getComposingSpanStart(editable);
            int end = BaseInputConnection.getComposingSpanEnd(editable);
            if (start < 0 || end < start) return;

            baseCompositionText = editable.subSequence(start, end).toString();
            baseCompositionCursor = clamp(field.getSelectionEndSafe() - start, 0, baseCompositionText.length());
        }

        /**
         * Only kinds that carry absolute positions need base text.
         */
        private void captureMappingBase(UniTextNativeInput owner, ReplicaEditText field) {
            if (!needsPositionMapping()) return;
            baseText = owner.captureNativeMappingText(field.getText());
            baseSelectionStart = field.getSelectionStartSafe();
            baseSelectionEnd = field.getSelectionEndSafe();
        }

        private boolean needsPositionMapping() {
            return kind == SET_COMPOSING_REGION
                    || kind == SET_SELECTION
                    || kind == RAW_EDIT
                    || kind == APPLIED_SELECTION;
        }

        /**
         * Applies the operation. beginsReplacement is true during replay after Unity replaced the
         * text; stored positions are then mapped and a lost composition is rebuilt first.
         */
        private void apply(UniTextNativeInput owner, ReplicaInputConnection connection, boolean beginsReplacement) {
            ReplicaEditText field = owner.nativeField;
            if (field == null) {
                throw new IllegalStateException("A native field operation has no active replica.");
            }

            // A quiesce settles the composition as requested, then queues the barrier.
            if (kind == QUIESCE) {
                if (beginsReplacement && baseCompositionText != null && !field.compositionActive) {
                    if (connection == null) {
                        throw new IllegalStateException("A queued quiesce has no InputConnection.");
                    }
                    owner.restoreNativeComposition(connection, baseCompositionText, baseCompositionCursor);
                }
                if (first == COMPOSITION_COMMIT && field.compositionActive) {
                    field.commitActiveComposition();
                } else if (first == COMPOSITION_CANCEL && field.compositionActive) {
                    field.applyCompositionCancel();
                }
                owner.sendNativeBarrier(second);
                handled = true;
                return;
            }

            if (kind == ACTION) {
                if (beginsReplacement && baseCompositionText != null && !field.compositionActive) {
                    if (connection == null) {
                        throw new IllegalStateException("A queued action has no InputConnection.");
                    }
                    owner.restoreNativeComposition(connection, baseCompositionText, baseCompositionCursor);
                }
                field.applyAction(text, first);
                handled = true;
                return;
            }

            // Raw edits were already applied when they happened, so only replay applies them
            // again, at positions mapped onto the new text, with the caret after the inserted
            // text.
            if (kind == RAW_EDIT) {
                handled = true;
                if (beginsReplacement) {
                    int mappedStart = mapPosition(baseText, field.getText(), first, baseSelectionEnd, field.getSelectionEndSafe());
                    int mappedEnd = mapPosition(baseText, field.getText(), first + second, baseSelectionEnd, field.getSelectionEndSafe());
                    int start = clamp(mappedStart, 0, field.length());
                    int end = clamp(mappedEnd, start, field.length());
                    field.suppressCallbacks = true;
                    try {
                        field.getText().replace(start, end, text);
                        int cursor = clamp(start + text.length(), 0, field.length());
                        field.setSelection(cursor);
                    } finally {
                        field.suppressCallbacks = false;
                    }
                    owner.sendNativeEdit(start, end - start, text,
                            field.getSelectionStartSafe(), field.getSelectionEndSafe());
                }
                return;
            }

            // Replayed selections are mapped onto the new text and reported.
            if (kind == APPLIED_SELECTION) {
                handled = true;
                if (beginsReplacement) {
                    int mappedStart = mapPosition(baseText, field.getText(), first, baseSelectionEnd, field.getSelectionEndSafe());
                    int mappedEnd = mapPosition(baseText, field.getText(), second, baseSelectionEnd, field.getSelectionEndSafe());
                    field.suppressCallbacks = true;
                    try {
                        field.setSelection(
                                clamp(mappedStart, 0, field.length()),
                                clamp(mappedEnd, 0, field.length()));
                    } finally {
                        field.suppressCallbacks = false;
                    }
                    owner.sendNativeSelection(field.getSelectionStartSafe(), field.getSelectionEndSafe());
                }
                return;
            }

            // IME kinds need a connection to act through.
            if (connection == null) {
                throw new IllegalStateException("A queued IME operation has no InputConnection.");
            }
            if (beginsReplacement && baseCompositionText != null && !field.compositionActive
                    && kind != SET_COMPOSING_TEXT
                    && kind != SET_COMPOSING_REGION
                    && kind != COMMIT_TEXT) {
                // Restore the captured composition before operations that do not set one themselves.
                owner.restoreNativeComposition(connection, baseCompositionText, baseCompositionCursor);
            }

            switch (kind) {
                case SET_COMPOSING_TEXT:
                    handled = connection.applySetComposingText(text, first);
                    break;
                case SET_COMPOSING_REGION: {
                    int start = first;
                    int end = second;
                    if (beginsReplacement) {
                        start = mapPosition(baseText, field.getText(), first, baseSelectionEnd, field.getSelectionEndSafe());
                        end = mapPosition(baseText, field.getText(), second, baseSelectionEnd, field.getSelectionEndSafe());
                    }
                    handled = connection.applySetComposingRegion(start, end);
                    break;
                }
                case COMMIT_TEXT:
                    handled = connection.applyCommitText(text, first);
                    break;
                case FINISH_COMPOSING:
                    handled = connection.applyFinishComposingText();
                    break;
                case DELETE_SURROUNDING:
                    handled = connection.applyDeleteSurroundingText(first, second);
                    break;
                case DELETE_SURROUNDING_CODE_POINTS:
                    handled = connection.applyDeleteSurroundingTextInCodePoints(first, second);
                    break;
                case SET_SELECTION: {
                    int start = first;
                    int end = second;
                    if (beginsReplacement) {
                        start = mapPosition(baseText, field.getText(), first, baseSelectionEnd, field.getSelectionEndSafe());
                        end = mapPosition(baseText, field.getText(), second, baseSelectionEnd, field.getSelectionEndSafe());
                    }
                    handled = connection.applySetSelection(start, end);
                    break;
                }
                default:
                    throw new IllegalStateException("Unknown native field operation kind: " + kind);
            }
        }

        // Maps a position in the captured base text onto the current text using their common prefix and suffix.
        private static int mapPosition(String oldText, CharSequence newText,
                                       int oldPosition, int oldCursor, int newCursor) {
            // Without base text positions are only clamped. Example: old "hello world", new "hello
            // big world" share prefix 6 and suffix 5. Position 6 stays 6; position 8, inside the
            // suffix, becomes 15 - (11 - 8) = 12. Positions in the changed middle move with the
            // caret and are clamped into that region.
            if (oldText == null) return clamp(oldPosition, 0, newText.length());
            int oldLength = oldText.length();
            int newLength = newText.length();
            int position = clamp(oldPosition, 0, oldLength);

            int prefixLimit = Math.min(oldLength, newLength);
            int prefix = 0;
            while (prefix < prefixLimit
                    && oldText.charAt(prefix) == newText.charAt(prefix)) {
                prefix++;
            }

            int suffix = 0;
            int suffixLimit = Math.min(oldLength - prefix, newLength - prefix);
            while (suffix < suffixLimit
                    && oldText.charAt(oldLength - suffix - 1)
                    == newText.charAt(newLength - suffix - 1)) {
                suffix++;
            }

            if (position <= prefix) return position;
            if (position >= oldLength - suffix) {
                return newLength - (oldLength - position);
            }
            return clamp(newCursor + position - oldCursor, prefix, newLength - suffix);
        }
    }

    /**
     * Creates and updates the presenter's root under mutation capture, verifies the hierarchy and
     * reapplies the replica's semantics. On failure semantics and typeface are restored, a partial
     * root is detached and destroyed, and the replica is detached before the exception propagates.
     */
    private View createPresentedField(NativeFieldPresenter presenter, NativeFieldContext context,
            NativeFieldPresentation presentation, ReplicaEditText text) {
        View view = null;
        ReplicaState state = new ReplicaState(text);
        boolean previousSuppressCallbacks = text.suppressCallbacks;
        text.suppressCallbacks = true;
        try {
            text.beginPresenterMutationCapture(state);
            try {
                view = presenter.create(activity, text, context, presentation);
                if (view == null) {
                    throw new IllegalStateException("A native field presenter returned no view.");
                }
                if (!containsView(view, text)) {
                    throw new IllegalStateException("A native field presenter must retain the supplied EditText.");
                }
                if (view.getParent() != null) {
                    throw new IllegalStateException("A native field presenter returned an attached root view.");
                }
                presenter.update(view, text, context, presentation);
            } finally {
                text.endPresenterMutationCapture(state);
            }
            if (!containsView(view, text) || view.getParent() != null) {
                throw new IllegalStateException("A native field presenter changed the presented view hierarchy.");
            }
            text.enforceSemantics(state, text.getTypeface());
            return view;
        } catch (Throwable e) {
            // Restore the field's semantics and tear down any partial presentation before rethrowing.
            try {
                text.enforceSemantics(state, state.typeface);
            } catch (Throwable restoreError) {
                Log.e("UniText", "Native field semantic restoration failed.", restoreError);
            }
            if (view != null) {
                detachFromParent(view);
                destroyPresentedField(presenter, view, text);
            }
            detachFromParent(text);
            throw propagate(e);
        } finally {
            text.suppressCallbacks = previousSuppressCallbacks;
        }
    }

    private void runWhenActivityReady(int sessionId, Runnable action) {
        runWhenActivityReady(sessionId, action, null);
    }

    /**
     * Posts action to the main thread. If a rebind is pending when it runs, it is queued instead:
     * a session-tagged entry becomes the deferred session, and untagged entries are filed under
     * the current deferred session.
     */
    private void runWhenActivityReady(
            int sessionId,
            Runnable action,
            Runnable cancellation) {

        Activity target = activity;
        if (target == null) target = UnityPlayer.currentActivity;
        if (target == null) throw new IllegalStateException("Unity has no active Activity.");

        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityRebindPending) {
                    if (sessionId != 0) deferredActivitySessionId = sessionId;
                    deferredActivityActions.addLast(new DeferredActivityAction(
                            sessionId != 0 ? sessionId : deferredActivitySessionId,
                            action,
                            cancellation
                    ));
                    return;
                }
                action.run();
            }
        });
    }

    // Input connection that forwards editor edits, composition and selection changes,
    // and key events to the native side.
    private static class UniTextInputConnection extends BaseInputConnection {
        /**
         * Nesting depth of IME batch edits; reports are held until it returns to 0.
         */
        private int batchDepth;
        /**
         * Request from an IME that asked to monitor extracted text; every later report pushes the
         * full text to it.
         */
        private ExtractedTextRequest extractMonitorRequest;
        /**
         * Set when a report was held back by a batch edit.
         */
        private boolean selectionReportPending;
        private final View targetView;
        private final Editable editable;
        private final int sessionId;
        private final int epoch;

        UniTextInputConnection(View targetView, Editable editable, int sessionId, int epoch) {
            super(targetView, true);
            this.targetView = targetView;
            this.editable = editable;
            this.sessionId = sessionId;
            this.epoch = epoch;
        }

        /**
         * Sends the whole mirror, with negative selections raised to 0, so the IME gets absolute
         * offsets.
         */
        private static ExtractedText buildExtractedText(Editable editable) {
            ExtractedText extractedText = new ExtractedText();
            extractedText.text = editable.toString();
            extractedText.startOffset = 0;
            extractedText.partialStartOffset = -1;
            extractedText.partialEndOffset = -1;
            extractedText.selectionStart = Math.max(0, Selection.getSelectionStart(editable));
            extractedText.selectionEnd = Math.max(0, Selection.getSelectionEnd(editable));
            return extractedText;
        }

        /**
         * Stale connections and frozen sessions produce nothing; their IME calls report success
         * without editing.
         */
        private boolean canProduce() {
            UniTextNativeInput owner = UniTextNativeInput.instance;
            return isCurrent() && !owner.inputProducerFrozen;
        }

        /**
         * Deletes inside the composition for a hardware Backspace or Delete. With a collapsed
         * caret one code point before or after it is removed, staying inside the span; a selection
         * is removed whole. Composing "abc" at 0..3 with the caret at 3, Backspace removes "c".
         */
        private boolean deleteHardwareComposition(Editable editable, boolean backward) {
            int start = BaseInputConnection.getComposingSpanStart(editable);
            int end = BaseInputConnection.getComposingSpanEnd(editable);
            int selectionStart = clamp(Selection.getSelectionStart(editable), start, end);
            int selectionEnd = clamp(Selection.getSelectionEnd(editable), start, end);
            int deleteStart = Math.min(selectionStart, selectionEnd);
            int deleteEnd = Math.max(selectionStart, selectionEnd);
            if (deleteStart == deleteEnd && backward && deleteStart > start) {
                deleteStart = Character.offsetByCodePoints(editable, deleteStart, -1);
            } else if (deleteStart == deleteEnd && !backward && deleteEnd < end) {
                deleteEnd = Character.offsetByCodePoints(editable, deleteEnd, 1);
            }
            if (deleteStart < deleteEnd) {
                editable.delete(deleteStart, deleteEnd);
                Selection.setSelection(editable, deleteStart);
            }
            reportEditableState();
            reportCompositionMutation(editable, true);
            return true;
        }

        /**
         * Deletes around the selection and reports the result. If a composition existed, a
         * composition update is sent; otherwise the deleted range goes out as a replacement.
         * Example: length 10, caret 5, before 2 and after 1 cover 3..6; afterwards the length is
         * 7, so 3 - 3 = 0 units remain and the replacement is (3, 3, "").
         */
        private boolean deleteText(int beforeCursor, int afterCursor) {
            Editable editable = getEditable();
            if (editable == null) return true;
            int length = editable.length();
            int selectionStart = Selection.getSelectionStart(editable);
            int selectionEnd = Selection.getSelectionEnd(editable);
            int cursorStart = clamp(selectionStart, 0, length);
            int cursorEnd = clamp(selectionEnd, 0, length);
            int start = Math.min(cursorStart, cursorEnd);
            int end = Math.max(cursorStart, cursorEnd);
            int surroundingStart = Math.max(0, start - beforeCursor);
            int surroundingEnd = Math.min(length, end + afterCursor);
            int surroundingLength = surroundingEnd - surroundingStart;
            boolean hadSpan = hasComposingSpan(editable);

            boolean result = super.deleteSurroundingText(beforeCursor, afterCursor);
            reportEditableState();
            if (!reportCompositionMutation(editable, hadSpan)) {
                int replacedLength = surroundingLength
                        - (length - editable.length());
                if (replacedLength < 0
                        || surroundingStart + replacedLength > editable.length()) {
                    throw new IllegalStateException(
                            "The IME mutated text outside its surrounding range.");
                }
                if (replacedLength != surroundingLength) {
                    sendTextReplacement(surroundingStart, surroundingLength,
                            editable.subSequence(surroundingStart,
                                    surroundingStart + replacedLength).toString());
                }
            }
            return result;
        }

        /**
         * Describes clauses as "start,end,targeted" entries joined by ';'. Underlines give
         * clauses, targeted when a background span covers them; background spans alone count as
         * targeted; with neither, the whole text is one untargeted clause. Underlines 0..2 and
         * 2..5 with a background on 2..5 give entries 0,2,0 and 2,5,1.
         */
        private String extractClauseInfo(CharSequence text) {
            if (UniTextNativeInput.instance == null) return "";
            StringBuilder out = UniTextNativeInput.instance.clauseBuilder;
            out.setLength(0);
            if (!(text instanceof Spanned)) {
                if (text.length() > 0) {
                    out.append(0).append(',').append(text.length()).append(',').append(0);
                }
                return out.toString();
            }

            Spanned spanned = (Spanned) text;
            UnderlineSpan[] underlines = spanned.getSpans(0, text.length(), UnderlineSpan.class);
            BackgroundColorSpan[] backgrounds =
                    spanned.getSpans(0, text.length(), BackgroundColorSpan.class);
            if (underlines.length == 0 && backgrounds.length == 0) {
                if (text.length() > 0) {
                    out.append(0).append(',').append(text.length()).append(',').append(0);
                }
                return out.toString();
            }
            boolean first = true;

            if (underlines.length > 0) {
                for (UnderlineSpan underline : underlines) {
                    int start = spanned.getSpanStart(underline);
                    int end = spanned.getSpanEnd(underline);
                    if (start >= end) continue;

                    boolean targeted = false;
                    for (BackgroundColorSpan background : backgrounds) {
                        int backgroundStart = spanned.getSpanStart(background);
                        int backgroundEnd = spanned.getSpanEnd(background);
                        if (backgroundStart <= start && backgroundEnd >= end) {
                            targeted = true;
                            break;
                        }
                    }
                    if (!first) out.append(';');
                    out.append(start).append(',').append(end).append(',')
                            .append(targeted ? 1 : 0);
                    first = false;
                }
            } else {
                for (BackgroundColorSpan background : backgrounds) {
                    int start = spanned.getSpanStart(background);
                    int end = spanned.getSpanEnd(background);
                    if (start >= end) continue;
                    if (!first) out.append(';');
                    out.append(start).append(',').append(end).append(',').append(1);
                    first = false;
                }
            }

            if (out.length() == 0 && text.length() > 0) {
                out.append(0).append(',').append(text.length()).append(',').append(0);
            }
            return out.toString();
        }

        private static boolean hasComposingSpan(Editable editable) {
            return editable != null && BaseInputConnection.getComposingSpanStart(editable) >= 0
                    && BaseInputConnection.getComposingSpanEnd(editable) >= 0;
        }

        /**
         * A connection is current only for the live transparent session, its epoch and the most
         * recent connection.
         */
        private boolean isCurrent() {
            UniTextNativeInput owner = UniTextNativeInput.instance;
            return owner != null && !owner.isNativeField && owner.transparentInputConnection == this
                    && owner.transparentSessionId == sessionId && owner.transparentEpoch == epoch;
        }

        /**
         * Codes of mapped letter and backslash keys; without Ctrl or Meta they fall through to
         * character input.
         */
        private static boolean isPrintableKey(int keyCode) {
            return keyCode >= 0 && keyCode <= 14 || keyCode == 31 || keyCode == 32 || keyCode == 33
                    || keyCode >= 34 && keyCode <= 42;
        }

        /**
         * Key codes Unity understands, -1 for anything else. Back and Escape share 28.
         */
        static int mapKeyEvent(KeyEvent event) {
            switch (event.getKeyCode()) {
                case KeyEvent.KEYCODE_A:
                    return 0;
                case KeyEvent.KEYCODE_B:
                    return 1;
                case KeyEvent.KEYCODE_C:
                    return 2;
                case KeyEvent.KEYCODE_D:
                    return 3;
                case KeyEvent.KEYCODE_E:
                    return 4;
                case KeyEvent.KEYCODE_F:
                    return 5;
                case KeyEvent.KEYCODE_H:
                    return 6;
                case KeyEvent.KEYCODE_K:
                    return 7;
                case KeyEvent.KEYCODE_N:
                    return 8;
                case KeyEvent.KEYCODE_P:
                    return 9;
                case KeyEvent.KEYCODE_T:
                    return 10;
                case KeyEvent.KEYCODE_V:
                    return 11;
                case KeyEvent.KEYCODE_X:
                    return 12;
                case KeyEvent.KEYCODE_Y:
                    return 13;
                case KeyEvent.KEYCODE_Z:
                    return 14;
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    return 15;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    return 16;
                case KeyEvent.KEYCODE_DPAD_UP:
                    return 17;
                case KeyEvent.KEYCODE_DPAD_DOWN:
                    return 18;
                case KeyEvent.KEYCODE_MOVE_HOME:
                    return 19;
                case KeyEvent.KEYCODE_MOVE_END:
                    return 20;
                case KeyEvent.KEYCODE_PAGE_UP:
                    return 21;
                case KeyEvent.KEYCODE_PAGE_DOWN:
                    return 22;
                case KeyEvent.KEYCODE_DEL:
                    return 23;
                case KeyEvent.KEYCODE_FORWARD_DEL:
                    return 24;
                case KeyEvent.KEYCODE_ENTER:
                    return NKC_RETURN;
                case KeyEvent.KEYCODE_NUMPAD_ENTER:
                    return 26;
                case KeyEvent.KEYCODE_TAB:
                    return 27;
                case KeyEvent.KEYCODE_BACK:
                case KeyEvent.KEYCODE_ESCAPE:
                    return 28;
                case KeyEvent.KEYCODE_I:
                    return 31;
                case KeyEvent.KEYCODE_U:
                    return 32;
                case KeyEvent.KEYCODE_BACKSLASH:
                    return 33;
                case KeyEvent.KEYCODE_G:
                    return 34;
                case KeyEvent.KEYCODE_J:
                    return 35;
                case KeyEvent.KEYCODE_L:
                    return 36;
                case KeyEvent.KEYCODE_M:
                    return 37;
                case KeyEvent.KEYCODE_O:
                    return 38;
                case KeyEvent.KEYCODE_Q:
                    return 39;
                case KeyEvent.KEYCODE_R:
                    return 40;
                case KeyEvent.KEYCODE_S:
                    return 41;
                case KeyEvent.KEYCODE_W:
                    return 42;
                case KeyEvent.KEYCODE_F10:
                    return NKC_F10;
                case KeyEvent.KEYCODE_MENU:
                    return NKC_CONTEXT_MENU;
            }
            return -1;
        }

        /**
         * Bit mask: 1 shift, 2 ctrl, 4 alt, 8 meta. Callers test mask 10, meaning Ctrl or Meta.
         */
        private static int mapModifiers(KeyEvent event) {
            int result = 0;
            int state = event.getMetaState();
            if ((state & KeyEvent.META_SHIFT_ON) != 0) {
                result |= 1;
            }
            if ((state & KeyEvent.META_CTRL_ON) != 0) {
                result |= 2;
            }
            if ((state & KeyEvent.META_ALT_ON) != 0) {
                result |= 4;
            }
            if ((state & KeyEvent.META_META_ON) != 0) {
                result |= 8;
            }
            return result;
        }

        /**
         * Reports a composition change: a snapshot while a span remains, the end of composition
         * otherwise. Returns replaced, so false means nothing was reported.
         */
        private boolean reportCompositionMutation(Editable value, boolean replaced) {
            if (!replaced) {
                return false;
            }
            if (!sendCompositionSnapshot(value)) {
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnCompositionEnded", "");
            }
            return true;
        }

        /**
         * A caret within the composition updates the composition; any other selection commits it
         * first and, when nothing was committed, reports the selection.
         */
        private void reportSelection(Editable value) {
            int start = Selection.getSelectionStart(value);
            int end = Selection.getSelectionEnd(value);
            if (caretWithinComposition(value, start, end)) {
                sendCompositionSnapshot(value);
                return;
            }

            if (!commitComposition()) {
                sendSelection(value);
            }
        }

        // Widens the count so the deletion never splits a surrogate pair.
        private static int scalarAlignedUnitsAfter(
                CharSequence sequence,
                int index,
                int requested
        ) {
            if (sequence == null) {
                return 0;
            }

            int start = clamp(index, 0, sequence.length());
            int delete = Math.min(
                    Math.max(0, requested),
                    sequence.length() - start
            );
            int end = start + delete;
            // In "a" followed by an emoji, deleting 1 unit after index 1 would split the pair, so
            // 2 are deleted.
            if (end > 0 && end < sequence.length()
                    && Character.isHighSurrogate(sequence.charAt(end - 1))
                    && Character.isLowSurrogate(sequence.charAt(end))) {
                delete++;
            }
            return delete;
        }

        // Widens the count so the deletion never splits a surrogate pair.
        private static int scalarAlignedUnitsBefore(
                CharSequence sequence,
                int index,
                int requested
        ) {
            if (sequence == null) {
                return 0;
            }

            int end = clamp(index, 0, sequence.length());
            int delete = Math.min(Math.max(0, requested), end);
            int start = end - delete;
            // With the caret after an emoji at index 3 of "a" plus that emoji, deleting 1 unit
            // before it would split the pair, so 2 are deleted.
            if (start > 0 && start < sequence.length()
                    && Character.isHighSurrogate(sequence.charAt(start - 1))
                    && Character.isLowSurrogate(sequence.charAt(start))) {
                delete++;
            }
            return delete;
        }

        /**
         * Payload: caret offset in the composition clamped to its length, clause list, composition
         * text.
         */
        private void sendComposition(String composition, String clauses, int cursor) {
            StringBuilder payload = new StringBuilder(
                    composition.length() + clauses.length() + 16)
                .append(clamp(cursor, 0, composition.length()))
                .append(SEP)
                .append(clauses)
                .append(SEP)
                .append(composition);
            UniTextNativeInput.sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnCompositionChanged",
                    payload.toString()
            );
        }

        /**
         * Sends the composing text, its clauses and the caret offset within it; false when there
         * is no composing span.
         */
        private boolean sendCompositionSnapshot(Editable value) {
            if (value == null) {
                return false;
            }
            int start = BaseInputConnection.getComposingSpanStart(value);
            int end = BaseInputConnection.getComposingSpanEnd(value);
            if (start < 0 || end < 0) {
                return false;
            }
            CharSequence composing = value.subSequence(start, end);
            sendComposition(
                    composing.toString(),
                    extractClauseInfo(composing),
                    Selection.getSelectionEnd(value) - start
            );
            return true;
        }

        private void sendSelection(Editable value) {
            int length = value.length();
            sendSelection(
                    clamp(Selection.getSelectionStart(value), 0, length),
                    clamp(Selection.getSelectionEnd(value), 0, length)
            );
        }

        /**
         * Positions are moved into Unity's full text and tagged with the context version.
         */
        private void sendTextReplacement(
                int start,
                int replacedLength,
                String replacement
        ) {
            UniTextNativeInput owner = instance;
            if (owner == null) {
                throw new IllegalStateException(
                        "Text replacement requires an active input owner.");
            }

            UniTextNativeInput.sendTransparentMessage(
                sessionId,
                epoch,
                "OnTextReplacement",
                owner.contextVersion
                        + String.valueOf(SEP)
                        + (owner.contextWindowStart + start)
                        + SEP
                        + replacedLength
                        + SEP
                        + replacement
            );
        }

        /**
         * Always accepted; reports are held until the outermost endBatchEdit.
         */
        @Override
        public boolean beginBatchEdit() {
            ++batchDepth;
            return true;
        }

        /**
         * Turns an active composition into committed text: OnTextInput with it, the span finished,
         * OnCompositionEnded, and a selection report unless the caret sits at its end. Returns
         * false, doing nothing, without a composition or while not producing.
         */
        boolean commitComposition() {
            if (!canProduce()) {
                return false;
            }
            Editable value = getEditable();
            int spanStart = BaseInputConnection.getComposingSpanStart(value);
            int spanEnd = BaseInputConnection.getComposingSpanEnd(value);
            if (spanStart < 0 || spanEnd < spanStart) {
                return false;
            }
            UniTextNativeInput.sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnTextInput",
                    value.subSequence(spanStart, spanEnd).toString()
            );
            super.finishComposingText();
            reportEditableState();
            UniTextNativeInput.sendTransparentMessage(
                    sessionId, epoch, "OnCompositionEnded", "");
            if (Selection.getSelectionStart(value) != spanEnd
                    || Selection.getSelectionEnd(value) != spanEnd) {
                sendSelection(value);
            }
            return true;
        }

        @Override
        public boolean commitText(
                CharSequence text,
                int newCursorPosition
        ) {
            if (!canProduce()) {
                return true;
            }
            Editable value = getEditable();
            boolean hasComposition = value != null
                    && BaseInputConnection.getComposingSpanStart(value) >= 0;
            // A lone newline outside a composition becomes a return key press, not text.
            if (!hasComposition && text != null && 1 == text.length()
                    && '\n' == text.charAt(0)) {
                UniTextNativeInput.sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnKeyDown",
                    NKC_RETURN
                    + String.valueOf(SEP)
                    + "0"
                );
                return true;
            }

            int length = value != null
                    ? value.length()
                    : 0;
            int start = value != null
                    ? clamp(Selection.getSelectionStart(value), 0, length)
                    : 0;
            int end = value != null
                    ? clamp(Selection.getSelectionEnd(value), 0, length)
                    : 0;
            super.commitText(text, newCursorPosition);
            reportEditableState();
            String committed = text != null
                    ? text.toString()
                    : "";
            // An empty commit over a selection is reported as deleting it; any other commit sends
            // its text, and committing over a composition also ends it.
            if (!hasComposition && committed.isEmpty()) {
                if (!hasComposition && start != end) {
                    sendTextReplacement(
                            Math.min(start, end),
                            Math.abs(end - start),
                            ""
                    );
                }
            } else {
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnTextInput", committed);
            }
            if (hasComposition) {
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnCompositionEnded", "");
            }
            return true;
        }

        /**
         * Deletes by UTF-16 counts, widened so no surrogate pair is split.
         */
        @Override
        public boolean deleteSurroundingText(
                int beforeLength,
                int afterLength
        ) {
            if (!canProduce()) {
                return true;
            }

            Editable value = getEditable();
            int start = value != null
                    ? clamp(Selection.getSelectionStart(value), 0, value.length())
                    : 0;
            int end = value != null
                    ? clamp(Selection.getSelectionEnd(value), 0, value.length())
                    : 0;
            int selectionStart = Math.min(start, end);
            int selectionEnd = Math.max(start, end);
            int before = scalarAlignedUnitsBefore(
                    value,
                    selectionStart,
                    beforeLength
            );
            int after = scalarAlignedUnitsAfter(
                    value,
                    selectionEnd,
                    afterLength
            );
            return deleteText(before, after);
        }

        /**
         * Deletes by code point counts, converted to UTF-16 units first.
         */
        @Override
        public boolean deleteSurroundingTextInCodePoints(
                int beforeLength,
                int afterLength
        ) {
            if (!canProduce()) {
                return true;
            }

            Editable value = getEditable();
            int start = value != null
                    ? clamp(Selection.getSelectionStart(value), 0, value.length())
                    : 0;
            int end = value != null
                    ? clamp(Selection.getSelectionEnd(value), 0, value.length())
                    : 0;
            int selectionStart = Math.min(start, end);
            int selectionEnd = Math.max(start, end);
            int before = value != null
                    ? codePointUnitsBefore(
                            value,
                            selectionStart,
                            beforeLength
                    )
                    : 0;
            int after = value != null
                    ? codePointUnitsAfter(
                            value,
                            selectionEnd,
                            afterLength
                    )
                    : 0;
            return deleteText(before, after);
        }

        /**
         * Returns true while still nested. Closing the outermost batch sends a report that was
         * held.
         */
        @Override
        public boolean endBatchEdit() {
            if (0 < batchDepth && 0 == --batchDepth
                    && selectionReportPending) {
                reportEditableState();
            }
            return 0 < batchDepth;
        }

        /**
         * Commits a composition for a quiesce. It uses emitTransparentMessage, which ignores the
         * frozen flag, because input is already frozen when this runs; a stale connection throws.
         */
        void finishComposingForQuiesce() {
            if (!isCurrent()) {
                throw new IllegalStateException(
                        "Composition commit requires the current InputConnection.");
            }
            Editable value = getEditable();
            boolean committed = false;
            if (value != null) {
                int start = BaseInputConnection.getComposingSpanStart(value);
                int end = BaseInputConnection.getComposingSpanEnd(value);
                if (start >= 0 && end >= start) {
                    UniTextNativeInput.emitTransparentMessage(
                        sessionId,
                        epoch,
                        "OnTextInput",
                        value.subSequence(start, end).toString()
                    );
                    committed = true;
                }
            }
            super.finishComposingText();
            if (committed) {
                UniTextNativeInput.emitTransparentMessage(
                        sessionId, epoch, "OnCompositionEnded", "");
            }
        }

        /**
         * A composition is committed with its reports; without one the span is finished and the
         * IME updated.
         */
        @Override
        public boolean finishComposingText() {
            if (!canProduce()) {
                return true;
            }

            if (commitComposition()) {
                return true;
            }

            boolean result = super.finishComposingText();
            reportEditableState();
            return result;
        }

        @Override
        public Editable getEditable() {
            return editable;
        }

        /**
         * Remembers a monitor request so later changes are pushed through updateExtractedText.
         */
        @Override
        public ExtractedText getExtractedText(
                ExtractedTextRequest request,
                int flags
        ) {
            Editable value = getEditable();
            if (value == null) {
                return null;
            }
            if (request != null
                    && 0 != (flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR)) {
                extractMonitorRequest = request;
            }
            return buildExtractedText(value);
        }

        /**
         * Clipboard and undo items go to Unity as actions after committing any composition; other
         * items run on the mirror and are reported.
         */
        @Override
        public boolean performContextMenuAction(int id) {
            if (!canProduce()) {
                return true;
            }

            String action = ReplicaEditText.contextAction(id);
            if (action != null) {
                commitComposition();
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnTextAction", action);
                return true;
            }

            boolean performed = super.performContextMenuAction(id);
            reportEditableState();
            reportSelection(getEditable());
            return performed;
        }

        /**
         * Commits any composition, then sends the mapped action; "return" is not sent from here.
         */
        @Override
        public boolean performEditorAction(int key) {
            if (!canProduce()) {
                return true;
            }

            commitComposition();
            String action = ReplicaEditText.mapEditorAction(key);
            if (!action.equals("return")) {
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnTextAction", action);
            }
            return true;
        }

        /**
         * Applies an IME replace inside a batch, so the updates it causes reach the IME once at
         * the end, then reports the replaced range and the new selection to Unity.
         */
        @Override
        public boolean replaceText(
                int start,
                int end,
                CharSequence text,
                int newCursorPosition,
                TextAttribute textAttribute
        ) {
            if (!canProduce()) {
                return true;
            }

            Editable value = getEditable();
            if (value == null) {
                return false;
            }

            beginBatchEdit();
            try {
                commitComposition();
                int length = value.length();
                int selectionStart = clamp(
                        Math.min(start, end), 0, length);
                int selectionEnd = clamp(
                        Math.max(start, end), 0, length);
                boolean replaced = super.replaceText(
                        start,
                        end,
                        text,
                        newCursorPosition,
                        textAttribute
                );
                reportEditableState();
                sendTextReplacement(
                        selectionStart,
                        selectionEnd - selectionStart,
                        text != null ? text.toString() : ""
                );
                sendSelection(value);
                return replaced;
            } finally {
                endBatchEdit();
            }
        }

        /**
         * Tells the IME the mirror's selection and composing span, plus extracted text for a
         * monitor. Held during batch edits and skipped when not producing.
         */
        void reportEditableState() {
            if (0 < batchDepth) {
                selectionReportPending = true;
                return;
            }
            selectionReportPending = false;
            if (!canProduce()) {
                return;
            }
            Editable value = getEditable();
            if (value == null) {
                return;
            }

            InputMethodManager manager
                = (InputMethodManager) targetView.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);
            if (manager == null) {
                return;
            }

            manager.updateSelection(
                targetView,
                Math.max(0, Selection.getSelectionStart(value)),
                Math.max(0, Selection.getSelectionEnd(value)),
                BaseInputConnection.getComposingSpanStart(value),
                BaseInputConnection.getComposingSpanEnd(value)
            );
            ExtractedTextRequest request = extractMonitorRequest;
            if (request != null) {
                manager.updateExtractedText(
                        targetView,
                        request.token,
                        buildExtractedText(value)
                );
            }
        }

        /**
         * Key-down handling: Backspace and Delete inside a composition edit it; Ctrl or Meta
         * shortcuts become actions; mapped non-character keys, or any mapped key with Ctrl or
         * Meta, go to Unity as OnKeyDown; other keys producing a character are inserted. Key-ups
         * and dead keys are consumed without effect.
         */
        @Override
        public boolean sendKeyEvent(KeyEvent event) {
            if (!canProduce()) {
                return true;
            }

            if (KeyEvent.ACTION_DOWN == event.getAction()) {
                Editable value = getEditable();
                if (hasComposingSpan(value)) {
                    if (KeyEvent.KEYCODE_DEL == event.getKeyCode()) {
                        return deleteHardwareComposition(value, true);
                    }
                    if (KeyEvent.KEYCODE_FORWARD_DEL == event.getKeyCode()) {
                        return deleteHardwareComposition(value, false);
                    }
                }

                int mapped = UniTextInputConnection.mapKeyEvent(event);
                int modifiers = UniTextInputConnection.mapModifiers(event);
                String action = 0 != (modifiers & 10)
                        ? ReplicaEditText.shortcutAction(
                                event.getKeyCode(),
                                event.isShiftPressed()
                        )
                        : null;
                if (action != null) {
                    commitComposition();
                    UniTextNativeInput.sendTransparentMessage(
                            sessionId, epoch, "OnTextAction", action);
                    return true;
                }
                if (mapped >= 0 && (!isPrintableKey(mapped)
                        || 0 != (modifiers & 10))) {
                    commitComposition();
                    UniTextNativeInput.sendTransparentMessage(
                        sessionId,
                        epoch,
                        "OnKeyDown",
                        mapped
                            + String.valueOf(SEP)
                            + modifiers
                    );
                    return true;
                }

                int unicode = event.getUnicodeChar(event.getMetaState());
                if (unicode != 0 && 0 == (unicode & KeyCharacterMap.COMBINING_ACCENT)) {
                    commitComposition();
                    commitText(
                            String.valueOf(Character.toChars(unicode)),
                            1
                    );
                }
            }
            return true;
        }

        /**
         * Moves the composing region. A region other than the current one commits the old
         * composition first and reports the new range as the selection.
         */
        @Override
        public boolean setComposingRegion(
                int start,
                int end
        ) {
            if (!canProduce()) {
                return true;
            }

            Editable value = getEditable();
            beginBatchEdit();
            try {
                boolean wasComposing = isComposingRegion(value, start, end);
                if (!wasComposing) {
                    commitComposition();
                }
                boolean result = super.setComposingRegion(start, end);
                reportEditableState();
                int spanStart = BaseInputConnection.getComposingSpanStart(value);
                int spanEnd = BaseInputConnection.getComposingSpanEnd(value);
                if (spanStart < 0 || spanEnd < 0) {
                    return result;
                }
                if (!wasComposing) {
                    sendSelection(spanStart, spanEnd);
                }
                sendCompositionSnapshot(value);
                return result;
            } finally {
                endBatchEdit();
            }
        }

        /**
         * A composition that disappears reports its end.
         */
        @Override
        public boolean setComposingText(
                CharSequence text,
                int newCursorPosition
        ) {
            if (!canProduce()) {
                return true;
            }

            Editable value = getEditable();
            boolean wasComposing = hasComposingSpan(value);
            boolean result = super.setComposingText(text, newCursorPosition);
            reportEditableState();
            if (!sendCompositionSnapshot(value) && wasComposing) {
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnCompositionEnded", "");
            }
            return result;
        }

        /**
         * Selection changes are reported to the IME and to Unity, committing a composition the
         * caret leaves.
         */
        @Override
        public boolean setSelection(int start, int end) {
            if (!canProduce()) {
                return true;
            }
            Editable value = getEditable();
            beginBatchEdit();
            try {
                boolean result = super.setSelection(start, end);
                reportEditableState();
                reportSelection(value);
                return result;
            } finally {
                endBatchEdit();
            }
        }

        /**
         * Positions are moved into Unity's full text and tagged with the context version.
         */
        private void sendSelection(int start, int end) {
            UniTextNativeInput owner = instance;
            if (owner == null) {
                throw new IllegalStateException(
                        "A selection report requires an active input owner.");
            }

            UniTextNativeInput.sendTransparentMessage(
                sessionId,
                epoch,
                "OnSelectionChanged",
                owner.contextVersion
                        + String.valueOf(SEP)
                        + (owner.contextWindowStart + start)
                        + SEP
                        + (owner.contextWindowStart + end)
            );
        }
    }

    /**
     * Wraps the replica's own connection. The overridden IME calls become ReplicaOperations
     * through performNativeOperation, and the apply methods do the edit when the operation runs or
     * replays. performNativeOperation compares this connection with the replica's current one to
     * ignore stale calls.
     */
    private static final class ReplicaInputConnection extends InputConnectionWrapper {
        private final ReplicaEditText editor;

        ReplicaInputConnection(InputConnection target, ReplicaEditText editor) {
            super(target, false);
            this.editor = editor;
        }

        /**
         * Range a commit replaces: the composing span if there is one, else the selection.
         */
        private int replacementStart() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            return start >= 0 && end >= start ? start : Math.min(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
        }

        private int replacementLength() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            return start >= 0 && end >= start ? end - start
                    : Math.abs(editor.getSelectionEndSafe() - editor.getSelectionStartSafe());
        }

        /**
         * The composing span's text, or the last recorded composition text when the span is gone
         * or empty.
         */
        private String currentCompositionText() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            return start >= 0 && end > start ? text.subSequence(start, end).toString() : editor.compositionText;
        }

        /**
         * Starts tracking a composition at the span, or at the replacement range when no span
         * exists yet.
         */
        private void beginCompositionFromEditable() {
            if (editor.compositionActive) {
                return;
            }
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            if (start < 0 || end < start) {
                editor.beginComposition(replacementStart(), replacementLength());
            } else {
                editor.beginComposition(start, end - start);
            }
        }

        @Override
        public boolean commitText(CharSequence text, int newCursorPosition) {
            // A committed newline that should act as return performs the return action instead of
            // inserting text.
            if (editor.reportsCommittedReturn(text)) {
                editor.performAction(editor.returnKeyAction(), 0);
                return true;
            }
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    ReplicaOperation.COMMIT_TEXT, newCursorPosition, 0, text != null ? text.toString() : ""), this);
        }

        /**
         * Commits with callbacks suppressed and reports one edit over the replacement range,
         * through commitComposition when a composition was tracked and directly otherwise.
         */
        boolean applyCommitText(CharSequence text, int newCursorPosition) {
            boolean compositionActive = editor.compositionActive;
            int start = replacementStart();
            int length = replacementLength();
            editor.suppressCallbacks = true;
            boolean result;
            try {
                result = super.commitText(text, newCursorPosition);
            } finally {
                editor.suppressCallbacks = false;
            }
            String value = text != null ? text.toString() : "";
            if (compositionActive) {
                editor.commitComposition(value);
            } else {
                editor.owner.sendNativeEdit(start, length, value,
                        editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            }
            return result;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    ReplicaOperation.SET_COMPOSING_TEXT, newCursorPosition, 0, text != null ? text.toString() : ""), this);
        }

        /**
         * Composition edits are reported as composition updates, not text edits.
         */
        boolean applySetComposingText(CharSequence text, int newCursorPosition) {
            beginCompositionFromEditable();
            editor.suppressCallbacks = true;
            boolean result;
            try {
                result = super.setComposingText(text, newCursorPosition);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return result;
        }

        @Override
        public boolean setComposingRegion(int start, int end) {
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    ReplicaOperation.SET_COMPOSING_REGION, start, end, null), this);
        }

        /**
         * A different region commits the running composition first.
         */
        boolean applySetComposingRegion(int start, int end) {
            if (editor.compositionActive && !isComposingRegion(editor.getText(), start, end)) {
                editor.commitActiveComposition();
            }
            editor.beginComposition(Math.min(start, end), Math.abs(end - start));
            editor.suppressCallbacks = true;
            boolean result;
            try {
                result = super.setComposingRegion(start, end);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return result;
        }

        @Override
        public boolean finishComposingText() {
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    ReplicaOperation.FINISH_COMPOSING, 0, 0, null), this);
        }

        /**
         * Commits the composing text as an edit when a composition was tracked.
         */
        boolean applyFinishComposingText() {
            String text = currentCompositionText();
            editor.suppressCallbacks = true;
            boolean result;
            try {
                result = super.finishComposingText();
            } finally {
                editor.suppressCallbacks = false;
            }
            if (editor.compositionActive) {
                editor.commitComposition(text);
            }
            return result;
        }

        @Override
        public boolean deleteSurroundingText(int beforeLength, int afterLength) {
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    ReplicaOperation.DELETE_SURROUNDING, beforeLength, afterLength, null), this);
        }

        /**
         * Without a composition the replica's TextWatcher reports the deletion as an edit; with
         * one, callbacks are suppressed and a composition update is sent instead.
         */
        boolean applyDeleteSurroundingText(int beforeLength, int afterLength) {
            if (!editor.compositionActive) {
                return super.deleteSurroundingText(beforeLength, afterLength);
            }
            editor.suppressCallbacks = true;
            boolean result;
            try {
                result = super.deleteSurroundingText(beforeLength, afterLength);
            } finally {
                editor.suppressCallbacks = false;
            }
            editor.sendCompositionUpdate();
            return result;
        }

        @Override
        public boolean deleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    ReplicaOperation.DELETE_SURROUNDING_CODE_POINTS, beforeLength, afterLength, null), this);
        }

        /**
         * Code point counts are turned into UTF-16 counts around the selection.
         */
        boolean applyDeleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            Editable text = editor.getText();
            int start = Math.min(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            int end = Math.max(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            return applyDeleteSurroundingText(codePointUnitsBefore(text, start, beforeLength),
                    codePointUnitsAfter(text, end, afterLength));
        }

        @Override
        public boolean setSelection(int start, int end) {
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    ReplicaOperation.SET_SELECTION, start, end, null), this);
        }

        /**
         * Selection outside a composition is reported; leaving a composition commits it; moving
         * within it updates it.
         */
        boolean applySetSelection(int start, int end) {
            editor.suppressCallbacks = true;
            boolean result;
            try {
                result = super.setSelection(start, end);
            } finally {
                editor.suppressCallbacks = false;
            }
            if (!editor.compositionActive) {
                editor.owner.sendNativeSelection(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            } else if (editor.selectionLeavesComposition()) {
                editor.commitActiveComposition();
            } else {
                editor.sendCompositionUpdate();
            }
            return result;
        }

        @Override
        public boolean performEditorAction(int actionCode) {
            // Editor actions run as ACTION operations, ordered with other edits.
            editor.performAction(ReplicaEditText.mapEditorAction(actionCode));
            return true;
        }

        @Override
        public boolean performContextMenuAction(int id) {
            String action = ReplicaEditText.contextAction(id);
            if (action == null) {
                return super.performContextMenuAction(id);
            }
            // Copy and cut are swallowed when copying is not allowed.
            if (!editor.copyAllowed
                    && (id == android.R.id.copy || id == android.R.id.cut)) {
                return true;
            }
            editor.performAction(action);
            return true;
        }
    }

    /**
     * Hidden editable field whose text, selection and composition are reported
     * to the owner.
     */
    private static final class ReplicaEditText extends EditText implements TextWatcher,
            TextView.OnEditorActionListener {
        /**
         * Empty filter set; validateSemantics requires the replica to carry no filters.
         */
        private static final InputFilter[] NO_FILTERS = new InputFilter[0];
        /**
         * Hint that assignedAutofillHints leaves out when checking the autofill policy.
         */
        private static final String SYNTHESIZED_PASSWORD_HINT = "passwordAuto";
        /**
         * Optional framework menu ids, 0 when the platform lacks them, which contextAction treats
         * as no match.
         */
        private static final int PASTE_PLAIN_TEXT_ID = systemId("pasteAsPlainText");
        private static final int UNDO_ID = systemId("undo");
        private static final int REDO_ID = systemId("redo");

        private final UniTextNativeInput owner;
        private final ActionMode.Callback selectionActionModeCallback;
        /**
         * Listener that makes the field editable; kept so read-only mode can remove it and
         * writable mode restore it.
         */
        private KeyListener editableKeyListener;
        /**
         * Current wrapped connection; null while read-only.
         */
        private ReplicaInputConnection inputConnection;
        private ActionMode selectionActionMode;
        private boolean readOnly;
        /**
         * While true, the replica's watchers and key handlers report nothing.
         */
        private boolean suppressCallbacks;
        /**
         * Last configured traits; enforceSemantics reapplies them and validateSemantics checks the
         * view against them.
         */
        private boolean semanticsConfigured;
        private boolean semanticReadOnly;
        private boolean semanticPasswordMode;
        private boolean semanticWraps;
        private boolean semanticAcceptsNewlines;
        private int semanticInputType;
        /**
         * Input type the view reports after setInputType, which may differ from the requested one;
         * read-only mode expects TYPE_NULL instead.
         */
        private int semanticEffectiveInputType;
        private int semanticImeOptions;
        private int semanticReturnKey;
        private boolean semanticCopyAllowed;
        private int semanticAutofillHint;
        /**
         * State being captured during a presenter callback; non-null only between begin and end
         * capture.
         */
        private ReplicaState presenterMutationState;
        /**
         * Previous selection, reported as the base of a selection change made outside the IME.
         */
        private int previousSelectionStart;
        private int previousSelectionEnd;
        /**
         * Composition as tracked for Unity, which can outlive the span while replay rebuilds it.
         */
        private boolean compositionActive;
        private int compositionStart;
        private int compositionLength;
        private String compositionText = "";
        private boolean copyAllowed = true;
        /**
         * Set in beforeTextChanged for an edit outside any operation and consumed in
         * afterTextChanged.
         */
        private boolean rawEditObserved;
        /**
         * Range and text of the last change, filled by the TextWatcher callbacks.
         */
        private int changeStart;
        private int changeLength;
        private String changeText = "";
        private String rawBeforeText;
        private int rawBeforeSelectionStart;
        private int rawBeforeSelectionEnd;

        ReplicaEditText(Context context, UniTextNativeInput owner) {
            super(context, null, android.R.attr.editTextStyle);
            this.owner = owner;
            // The default key listener is kept so writable mode can restore it.
            editableKeyListener = getKeyListener();
            addTextChangedListener(this);
            setOnEditorActionListener(this);
            selectionActionModeCallback = new ActionMode.Callback() {
                @Override public boolean onCreateActionMode(ActionMode mode, Menu menu) {
                    selectionActionMode = mode;
                    applyCopyPolicy(menu);
                    return true;
                }

                @Override public boolean onPrepareActionMode(ActionMode mode, Menu menu) {
                    applyCopyPolicy(menu);
                    return true;
                }

                @Override public boolean onActionItemClicked(ActionMode mode, MenuItem item) {
                    return false;
                }

                @Override public void onDestroyActionMode(ActionMode mode) {
                    if (selectionActionMode == mode) {
                        selectionActionMode = null;
                    }
                }
            };
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
        }

        /**
         * Removes copy and cut from the selection menu when copying is disallowed.
         */
        private void applyCopyPolicy(Menu menu) {
            if (copyAllowed) {
                return;
            }
            menu.removeItem(android.R.id.copy);
            menu.removeItem(android.R.id.cut);
        }

        /**
         * Read-only keeps the text selectable and focusable but removes the key listener, the
         * input connection and the keyboard on focus.
         */
        private void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            if (readOnly) {
                inputConnection = null;
                setKeyListener(null);
                setTextIsSelectable(true);
                setFocusable(true);
                setFocusableInTouchMode(true);
                setShowSoftInputOnFocus(false);
            } else {
                setTextIsSelectable(false);
                setKeyListener(editableKeyListener);
                setRawInputType(semanticEffectiveInputType);
                setFocusable(true);
                setFocusableInTouchMode(true);
                setShowSoftInputOnFocus(true);
            }
        }

        /**
         * Applies input type, wrapping, line count and transformation, then records the input type
         * and key listener the platform produced. Throws when a writable type leaves no key
         * listener.
         */
        private void applyInputTraits(int inputType, boolean wraps, boolean allowNewlines,
                boolean passwordMode) {
            setTextIsSelectable(false);
            if (editableKeyListener != null) {
                setKeyListener(editableKeyListener);
            }
            setInputType(inputType);
            setHorizontallyScrolling(!wraps);
            setMaxLines(allowNewlines ? Integer.MAX_VALUE : 1);
            editableKeyListener = getKeyListener();
            if (editableKeyListener == null) {
                throw new IllegalStateException("A writable native field has no KeyListener.");
            }
            setTransformationMethod(expectedTransformation(passwordMode, allowNewlines));
            semanticEffectiveInputType = getInputType();
        }

        /**
         * Begin and end must pair; nesting throws.
         */
        private void beginPresenterMutationCapture(ReplicaState state) {
            if (presenterMutationState != null) {
                throw new IllegalStateException("Native field presenter callbacks cannot nest.");
            }
            presenterMutationState = state;
        }

        private void endPresenterMutationCapture(ReplicaState state) {
            if (presenterMutationState != state) {
                throw new IllegalStateException("Native field presenter callback ordering was corrupted.");
            }
            presenterMutationState = null;
        }

        /**
         * Enter is reported as return only in a writable, unsuppressed field without a
         * composition.
         */
        private boolean reportsReturnKey(int keyCode) {
            return (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && owner != null && !suppressCallbacks && !readOnly
                    && BaseInputConnection.getComposingSpanStart(getText()) < 0;
        }

        /**
         * Action ids accepted from presenters through NativeFieldContext.performAction.
         */
        private static boolean isSupportedAction(String action) {
            return "submit".equals(action) || "return".equals(action) || "done".equals(action)
                    || "next".equals(action) || "previous".equals(action) || "cancel".equals(action)
                    || "undo".equals(action) || "redo".equals(action) || "copy".equals(action)
                    || "cut".equals(action) || "paste".equals(action) || "pastePlain".equals(action);
        }

        /**
         * Done, send, go, search and unknown codes submit; unspecified and none are a plain
         * return.
         */
        private static String mapEditorAction(int actionCode) {
            switch (actionCode) {
                case EditorInfo.IME_ACTION_UNSPECIFIED:
                case EditorInfo.IME_ACTION_NONE: return "return";
                case EditorInfo.IME_ACTION_DONE: return "submit";
                case EditorInfo.IME_ACTION_SEND:
                case EditorInfo.IME_ACTION_GO:
                case EditorInfo.IME_ACTION_SEARCH: return "submit";
                case EditorInfo.IME_ACTION_NEXT: return "next";
                case EditorInfo.IME_ACTION_PREVIOUS: return "previous";
                default: return "submit";
            }
        }

        /**
         * Maps context menu ids to action ids; null for items left to the platform.
         */
        private static String contextAction(int id) {
            if (id == android.R.id.copy) {
                return "copy";
            }
            if (id == android.R.id.cut) {
                return "cut";
            }
            if (id == android.R.id.paste) {
                return "paste";
            }
            if (PASTE_PLAIN_TEXT_ID != 0 && id == PASTE_PLAIN_TEXT_ID) {
                return "pastePlain";
            }
            if (UNDO_ID != 0 && id == UNDO_ID) {
                return "undo";
            }
            if (REDO_ID != 0 && id == REDO_ID) {
                return "redo";
            }
            return null;
        }

        /**
         * Ctrl or Meta shortcuts: Z undo, with Shift redo; Y redo; X cut; C copy; V paste, with
         * Shift paste as plain text.
         */
        private static String shortcutAction(int keyCode, boolean shift) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_Z:
                    return shift ? "redo" : "undo";
                case KeyEvent.KEYCODE_X: return "cut";
                case KeyEvent.KEYCODE_C: return "copy";
                case KeyEvent.KEYCODE_Y: return "redo";
                case KeyEvent.KEYCODE_V:
                    return shift ? "pastePlain" : "paste";
                default: return null;
            }
        }

        /**
         * Same bit mask as UniTextInputConnection.mapModifiers; a null event gives 0.
         */
        private static int mapModifiers(KeyEvent event) {
            if (event == null) {
                return 0;
            }
            int result = 0;
            if (event.isShiftPressed()) {
                result |= 1;
            }
            if (event.isCtrlPressed()) {
                result |= 2;
            }
            if (event.isAltPressed()) {
                result |= 4;
            }
            if (event.isMetaPressed()) {
                result |= 8;
            }
            return result;
        }

        // Resolves a framework resource id by name; 0 when the platform lacks it.
        private static int systemId(String name) {
            return Resources.getSystem().getIdentifier(name, "id", "android");
        }

        @TargetApi(Build.VERSION_CODES.O)
        private String[] assignedAutofillHints() {
            String[] hints = getAutofillHints();
            if (hints == null) {
                return null;
            }
            int count = 0;
            for (String hint : hints) {
                if (!SYNTHESIZED_PASSWORD_HINT.equals(hint)) {
                    count++;
                }
            }
            if (count == hints.length) {
                return hints;
            }
            if (count == 0) {
                return null;
            }
            String[] result = new String[count];
            int index = 0;
            for (String hint : hints) {
                if (!SYNTHESIZED_PASSWORD_HINT.equals(hint)) {
                    result[index++] = hint;
                }
            }
            return result;
        }

        /**
         * Read-only fields must report TYPE_NULL, writable ones the recorded input type.
         */
        private boolean hasCanonicalInputType(boolean readOnly) {
            return getInputType() == (readOnly ? InputType.TYPE_NULL : semanticEffectiveInputType);
        }

        private boolean hasCanonicalKeyListener(boolean readOnly) {
            return readOnly
                    ? getKeyListener() == null
                    : editableKeyListener != null && getKeyListener() == editableKeyListener;
        }

        /**
         * Password mode takes precedence; otherwise multi-line fields have no transformation and
         * single-line ones get the single-line transformation.
         */
        private static TransformationMethod expectedTransformation(boolean passwordMode, boolean acceptsNewlines) {
            if (passwordMode) {
                return PasswordTransformationMethod.getInstance();
            }
            return acceptsNewlines ? null : SingleLineTransformationMethod.getInstance();
        }

        private boolean hasExpectedTransformation(boolean passwordMode, boolean acceptsNewlines) {
            return getTransformationMethod() == expectedTransformation(passwordMode, acceptsNewlines);
        }

        /**
         * Checks the view's autofill importance and hints against the configured hint number, with
         * the same three cases as applyAutofillPolicy.
         */
        @TargetApi(Build.VERSION_CODES.O)
        private boolean hasExpectedAutofillPolicy() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return true;
            }
            String[] hints = assignedAutofillHints();
            if (semanticAutofillHint < 0) {
                return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_AUTO
                        && hints == null;
            }
            if (semanticAutofillHint == 0) {
                return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_NO
                        && hints == null;
            }
            return getImportantForAutofill() == View.IMPORTANT_FOR_AUTOFILL_YES
                    && hints != null && hints.length == 1
                    && resolveAutofillHint(semanticAutofillHint).equals(hints[0]);
        }

        @TargetApi(Build.VERSION_CODES.O)
        private String describeAutofillState() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return "importance=n/a, hints=n/a";
            }
            return "importance=" + getImportantForAutofill() + ", hints=" + Arrays.toString(getAutofillHints());
        }

        /**
         * Throws when the replica differs from the configured traits, interaction policy, behavior
         * policy or captured state in any checked way, naming the values in the message.
         */
        private void validateSemantics(ReplicaState state, ReplicaInputConnection connection) {
            if (!hasCanonicalInputType(semanticReadOnly)
                    || !hasCanonicalKeyListener(semanticReadOnly)
                    || !hasExpectedTransformation(semanticPasswordMode, isMultiLineControl())
                    || getImeOptions() != semanticImeOptions) {
                throw new IllegalStateException(String.format(
                        "Replica input traits diverged from the configured state: inputType=0x%08x expected=0x%08x, imeOptions=0x%08x expected=0x%08x, keyListener=%s, transformation=%s, readOnly=%b, password=%b, wraps=%b, newlines=%b, returnKey=%d",
                        getInputType(), semanticReadOnly ? InputType.TYPE_NULL : semanticEffectiveInputType,
                        getImeOptions(), semanticImeOptions, describe(getKeyListener()),
                        describe(getTransformationMethod()), semanticReadOnly, semanticPasswordMode,
                        semanticWraps, semanticAcceptsNewlines, semanticReturnKey));
            }
            if (readOnly != semanticReadOnly
                    || isTextSelectable() != semanticReadOnly
                    || getShowSoftInputOnFocus() == semanticReadOnly
                    || !isEnabled()
                    || !isFocusable()
                    || !isFocusableInTouchMode()
                    || !isLongClickable()) {
                throw new IllegalStateException(String.format(
                        "Replica interaction policy diverged from the configured state: readOnly=%b expected=%b, selectable=%b, showSoftInputOnFocus=%b, enabled=%b, focusable=%b, focusableInTouchMode=%b, longClickable=%b",
                        readOnly, semanticReadOnly, isTextSelectable(), getShowSoftInputOnFocus(), isEnabled(),
                        isFocusable(), isFocusableInTouchMode(), isLongClickable()));
            }
            if (getFilters().length != 0
                    || copyAllowed != semanticCopyAllowed
                    || !hasExpectedAutofillPolicy()) {
                throw new IllegalStateException(String.format(
                        "Replica behavior policy diverged from the configured state: filters=%d, copyAllowed=%b expected=%b, autofillHint=%d, %s",
                        getFilters().length, copyAllowed, semanticCopyAllowed, semanticAutofillHint,
                        describeAutofillState()));
            }
            if (state.text != null && !TextUtils.equals(getText(), state.text)
                    || getSelectionStart() != state.selectionStart
                    || getSelectionEnd() != state.selectionEnd
                    || !state.hasExactComposingSpans(getText())
                    || compositionActive != state.compositionActive
                    || compositionStart != state.compositionStart
                    || compositionLength != state.compositionLength
                    || !TextUtils.equals(compositionText, state.compositionText)
                    || inputConnection != connection) {
                throw new IllegalStateException("A native field presenter changed replica state.");
            }
        }

        private static String describe(Object value) {
            return value == null ? "null" : value.getClass().getSimpleName();
        }

        void setCopyAllowed(boolean allowed) {
            if (copyAllowed == allowed) return;
            copyAllowed = allowed;
            // Refresh a visible selection menu so it reflects the new copy policy.
            if (selectionActionMode != null) selectionActionMode.invalidate();
        }

        /**
         * Apply the complete native text-area contract. Returns true when any
         * native state had to be repaired.
         */
        boolean configureSemantics(int inputType, int imeOptions,
                boolean wraps, boolean acceptsNewlines, int returnKey,
                boolean readOnly, boolean copyAllowed, boolean passwordMode,
                int autofillHint, ReplicaState state, Typeface desiredTypeface) {
            boolean wasSuppressed = suppressCallbacks;
            suppressCallbacks = true;
            try {
                boolean repaired = false;
                // Input traits need reapplying on first use or when a trait feeding them changed;
                // textControlChanged catches a view whose traits were changed from outside.
                boolean inputTypeChanged = !semanticsConfigured
                        || semanticInputType != inputType
                        || semanticWraps != wraps
                        || semanticAcceptsNewlines != acceptsNewlines
                        || semanticPasswordMode != passwordMode;
                boolean textControlChanged = semanticsConfigured
                        && (!hasCanonicalInputType(semanticReadOnly)
                        || !hasCanonicalKeyListener(semanticReadOnly)
                        || !hasExpectedTransformation(semanticPasswordMode, isMultiLineControl()));
                boolean imeChanged = !semanticsConfigured
                        || semanticImeOptions != imeOptions
                        || getImeOptions() != imeOptions;
                boolean modeChanged = !semanticsConfigured
                        || semanticReadOnly != readOnly
                        || this.readOnly != readOnly
                        || isTextSelectable() != readOnly
                        || getShowSoftInputOnFocus() == readOnly
                        || !isEnabled()
                        || !isFocusable()
                        || !isFocusableInTouchMode()
                        || !isLongClickable();

                semanticInputType = inputType;
                semanticImeOptions = imeOptions;
                semanticAutofillHint = autofillHint;
                semanticWraps = wraps;
                semanticAcceptsNewlines = acceptsNewlines;
                semanticReturnKey = returnKey;
                semanticReadOnly = readOnly;
                semanticCopyAllowed = copyAllowed;
                semanticPasswordMode = passwordMode;
                semanticsConfigured = true;

                if (inputTypeChanged || textControlChanged) {
                    applyInputTraits(inputType, wraps, isMultiLineControl(), passwordMode);
                } else if (!hasExpectedTransformation(passwordMode, isMultiLineControl())) {
                    setTransformationMethod(expectedTransformation(
                            passwordMode, isMultiLineControl()));
                }
                if (getImeOptions() != imeOptions) setImeOptions(imeOptions);
                // Read-only mode is reapplied after input traits because applyInputTraits resets
                // selectability and the key listener.
                if (modeChanged || inputTypeChanged || textControlChanged) setReadOnly(readOnly);
                if (!isEnabled()) setEnabled(true);
                if (!isFocusable()) setFocusable(true);
                if (!isFocusableInTouchMode()) setFocusableInTouchMode(true);
                if (!isLongClickable()) setLongClickable(true);

                // Listeners a presenter may have replaced are put back.
                setOnKeyListener(null);
                setOnEditorActionListener(this);
                setCustomSelectionActionModeCallback(selectionActionModeCallback);
                if (getFilters().length != 0) setFilters(NO_FILTERS);
                setCopyAllowed(copyAllowed);
                // Autofill is reapplied only when it differs, so an unchanged policy sets no hints
                // again.
                if (!hasExpectedAutofillPolicy()) {
                    applyAutofillPolicy(this, autofillHint);
                }

                repaired |= inputTypeChanged || textControlChanged || imeChanged || modeChanged;

                // Text in the state takes precedence; a state without text keeps the current text.
                if (state.text != null && !TextUtils.equals(getText(), state.text)) {
                    setText(state.text);
                    repaired = true;
                }

                // Bring the live composing spans in line with the requested state.
                Editable input = getText();
                if (!state.hasExactComposingSpans(input)) {
                    state.restoreComposingSpans(input);
                    repaired = true;
                }
                compositionActive = state.compositionActive;
                compositionStart = state.compositionStart;
                compositionLength = state.compositionLength;
                compositionText = state.compositionText;

                int length = getText().length();
                int start = clamp(state.selectionStart, 0, length);
                int end = clamp(state.selectionEnd, 0, length);
                // Any selection change here counts as a repair.
                if (getSelectionStart() != start || getSelectionEnd() != end) {
                    setSelection(start, end);
                    repaired = true;
                }
                // A read-only field gets no input connection.
                ReplicaInputConnection desiredConnection = semanticReadOnly ? null
                        : state.inputConnection;
                repaired |= inputConnection != desiredConnection;
                inputConnection = desiredConnection;
                if (getTypeface() != desiredTypeface) {
                    setTypeface(desiredTypeface);
                }

                // Restored text becomes the mapping base.
                if (state.text != null && owner != null
                        && owner.nativeField == this) {
                    owner.nativeMappingText = state.text;
                }
                // Everything must now match, or this throws.
                validateSemantics(state, desiredConnection);
                return repaired;
            } finally {
                suppressCallbacks = wasSuppressed;
            }
        }

        /**
         * Re-apply the cached semantic settings against the given state.
         * Returns true if any native state had to be repaired.
         */
        boolean enforceSemantics(ReplicaState state, Typeface desiredTypeface) {
            if (!semanticsConfigured) {
                throw new IllegalStateException("Native field semantics are not configured.");
            }
            return configureSemantics(
                    semanticInputType, semanticImeOptions, semanticWraps,
                    semanticAcceptsNewlines, semanticReturnKey,
                    semanticReadOnly, semanticCopyAllowed,
                    semanticPasswordMode, semanticAutofillHint, state,
                    desiredTypeface);
        }

        /**
         * Multi-line when the field wraps or accepts newlines.
         */
        boolean isMultiLineControl() {
            return semanticWraps || semanticAcceptsNewlines;
        }

        /** A read-only field never reports itself as a text editor. */
        @Override
        public boolean onCheckIsTextEditor() {
            return !readOnly && super.onCheckIsTextEditor();
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo outAttrs) {
            // Read-only fields hand out no connection; otherwise the wrapped connection is
            // remembered for stale-call checks.
            if (readOnly) return null;
            InputConnection inner = super.onCreateInputConnection(outAttrs);
            // Keep the IME out of fullscreen mode.
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
            inputConnection = inner == null
                    ? null : new ReplicaInputConnection(inner, this);
            return inputConnection;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            if (owner == null || suppressCallbacks) return true;
            // Only the key-down of a key-driven editor action is performed.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            // Key events contribute their modifiers; IME actions pass none.
            performAction(mapEditorAction(actionId), mapModifiers(event));
            return true;
        }

        /**
         * A reported return key is turned into the field's return action
         * instead of editing the text.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            if (!reportsReturnKey(keyCode)) return super.onKeyDown(keyCode, event);
            performAction(returnKeyAction(), mapModifiers(event));
            return true;
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back also reaches the engine as a cancel action.
            if (keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN
                    && owner != null && !suppressCallbacks) {
                performAction("cancel");
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public boolean onKeyShortcut(int keyCode, KeyEvent event) {
            if (event.isCtrlPressed() || event.isMetaPressed()) {
                String id = shortcutAction(keyCode, event.isShiftPressed());
                if (id != null) {
                    // Copy and cut are swallowed when copying is disallowed.
                    if (!copyAllowed && ("copy".equals(id) || "cut".equals(id))) {
                        return true;
                    }
                    if (owner != null && !suppressCallbacks) performAction(id);
                    // Consume a known shortcut even when it is not performed.
                    return true;
                }
            }
            return super.onKeyShortcut(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Swallows the key-up of an Enter whose key-down became the return action.
            if (reportsReturnKey(keyCode)) return true;
            return super.onKeyUp(keyCode, event);
        }

        /**
         * Same conditions as reportsReturnKey, for a newline committed by the IME.
         */
        boolean reportsCommittedReturn(CharSequence value) {
            return value != null && value.length() == 1 && value.charAt(0) == '\n'
                    && owner != null && !suppressCallbacks && !readOnly
                    && BaseInputConnection.getComposingSpanStart(getText()) < 0;
        }

        /**
         * Reports selection changes outside a composition: inside an operation as one of its
         * events, otherwise as an applied selection that can be replayed.
         */
        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            int start = Math.max(0, selStart);
            int end = Math.max(0, selEnd);
            int priorStart = previousSelectionStart;
            int priorEnd = previousSelectionEnd;
            previousSelectionStart = start;
            previousSelectionEnd = end;
            if (suppressCallbacks || owner == null || owner.nativeField != this
                    || compositionActive) return;
            if (owner.activeNativeOperation != null) {
                owner.sendNativeSelection(start, end);
            } else {
                owner.recordAppliedSelection(priorStart, priorEnd, start, end);
            }
        }

        /**
         * Records the change range, feeds presenter capture, and for edits outside any operation
         * remembers the text and selection before them. The mapping cache is cleared since the
         * text is about to change.
         */
        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            changeStart = start;
            changeLength = count;
            if (presenterMutationState != null) presenterMutationState.captureText(s);
            if (!suppressCallbacks && owner != null && owner.activeNativeOperation == null) {
                // Remember the source state of an edit that no native operation owns.
                String rawMappingText = owner.hasOutstandingNativeOperation()
                        ? owner.captureNativeMappingText(s) : null;
                rawEditObserved = true;
                rawBeforeText = rawMappingText;
                rawBeforeSelectionStart = getSelectionStartSafe();
                rawBeforeSelectionEnd = getSelectionEndSafe();
            }
            if (owner != null && owner.nativeField == this) {
                owner.nativeMappingText = null;
            }
        }

        /**
         * Captures the replaced range and inserted text.
         */
        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changeStart = start;
            changeLength = before;
            changeText = count > 0
                    ? s.subSequence(start, start + count).toString() : "";
        }

        /**
         * Reports the finished edit: inside an operation as one of its events, otherwise as a raw
         * edit with the remembered base. The system presenter is re-laid out first, even when
         * reporting is suppressed.
         */
        @Override
        public void afterTextChanged(Editable s) {
            if (owner != null && owner.nativeField == this) {
                owner.relayoutSystemPresenterForContent();
            }
            if (suppressCallbacks || owner == null || owner.nativeField != this) return;
            int selectionStart = getSelectionStartSafe();
            int selectionEnd = getSelectionEndSafe();
            if (owner.activeNativeOperation != null) {
                // Forward the edit as part of the active native operation.
                owner.sendNativeEdit(changeStart, changeLength, changeText,
                        selectionStart, selectionEnd);
            } else {
                if (!rawEditObserved) {
                    throw new IllegalStateException(
                            "An unowned native edit has no source state.");
                }
                owner.recordAppliedRawEdit(changeStart, changeLength, changeText,
                        selectionStart, selectionEnd, rawBeforeText,
                        rawBeforeSelectionStart, rawBeforeSelectionEnd);
                rawBeforeText = null;
                rawEditObserved = false;
            }
        }

        /** Commits a running composition before the action is sent. */
        void applyAction(String id, int modifiers) {
            boolean wasComposing = compositionActive;
            if (wasComposing) {
                commitActiveComposition();
            }
            owner.sendNativeAction(id, modifiers);
            // Outside replay the IME restarts so it drops the composing region committed here.
            if (wasComposing && !owner.replayingNativeOperations) {
                owner.restartNativeFieldInput();
            }
        }

        @Override
        public boolean onTextContextMenuItem(int id) {
            String action = contextAction(id);
            if (action == null) return super.onTextContextMenuItem(id);
            if (!copyAllowed
                    && (id == android.R.id.copy || id == android.R.id.cut)) return true;
            if (owner != null && !suppressCallbacks) performAction(action);
            return true;
        }

        void performAction(String id) {
            performAction(id, 0);
        }

        /** Maps the configured return key to the action it performs. */
        String returnKeyAction() {
            if (semanticAcceptsNewlines) return "return";
            if (UniTextNativeInput.returnKeyCommits(semanticReturnKey)) return "submit";
            if (semanticReturnKey == RETURN_KEY_NEXT) return "next";
            if (semanticReturnKey == RETURN_KEY_PREVIOUS) return "previous";
            return "return";
        }

        /**
         * Runs through performNativeOperation, so actions are ordered with IME edits and dropped
         * while frozen. Ignored by a replica that is no longer the active field.
         */
        void performAction(String id, int modifiers) {
            if (owner.nativeField != this) return;
            ReplicaOperation operation = new ReplicaOperation(ReplicaOperation.ACTION, modifiers, 0, id);
            owner.performNativeOperation(operation, inputConnection);
        }

        /**
         * True when a composing span exists and the selection is not a caret within it.
         */
        boolean selectionLeavesComposition() {
            Editable text = getText();
            return BaseInputConnection.getComposingSpanStart(text) >= 0
                    && !caretWithinComposition(text, getSelectionStartSafe(),
                        getSelectionEndSafe());
        }

        /** Reports the current composing span, or cancels a composition without one. */
        void sendCompositionUpdate() {
            Editable text = getText();
            int compositionSpanStart = BaseInputConnection.getComposingSpanStart(text);
            int compositionSpanEnd = BaseInputConnection.getComposingSpanEnd(text);
            if (compositionSpanStart < 0 || compositionSpanEnd < compositionSpanStart) {
                cancelComposition();
                return;
            }
            if (!compositionActive) {
                beginComposition(compositionSpanStart,
                        compositionSpanEnd - compositionSpanStart);
            }
            CharSequence value = text.subSequence(
                    compositionSpanStart, compositionSpanEnd);
            compositionText = value.toString();
            int cursor = clamp(
                    getSelectionEndSafe() - compositionSpanStart,
                    0, compositionText.length());
            // Composition phase 0 carries start, length, text and caret offset.
            owner.sendNativeComposition(0, compositionStart, compositionLength,
                    compositionText, cursor);
        }

        /**
         * Keeps an existing composition's start and length; negatives are raised to 0.
         */
        void beginComposition(int start, int length) {
            if (compositionActive) return;
            compositionActive = true;
            compositionStart = Math.max(0, start);
            compositionLength = Math.max(0, length);
        }

        /**
         * Reports a commit as an edit of the composition range followed by composition phase 1.
         */
        void commitComposition(String commitText) {
            if (!compositionActive) return;
            int start = compositionStart;
            int length = compositionLength;
            clearCompositionState();
            owner.sendNativeEdit(start, length, commitText,
                    getSelectionStartSafe(), getSelectionEndSafe());
            owner.sendNativeComposition(1, start, length, "", -1);
        }

        /**
         * Accept the IME's currently composed text into ordinary document text.
         */
        void commitActiveComposition() {
            if (!compositionActive) return;
            Editable text = getText();
            int activeStart = BaseInputConnection.getComposingSpanStart(text);
            int activeEnd = BaseInputConnection.getComposingSpanEnd(text);
            // Takes the span's text if present, else the tracked text; the spans are removed
            // silently so only commitComposition reports.
            String value = activeStart >= 0 && activeEnd >= activeStart
                    ? text.subSequence(activeStart, activeEnd).toString()
                    : compositionText;
            suppressCallbacks = true;
            try {
                BaseInputConnection.removeComposingSpans(text);
            } finally {
                suppressCallbacks = false;
            }
            commitComposition(value);
        }

        /**
         * Composition phase 2 ends it without an edit.
         */
        void cancelComposition() {
            if (!compositionActive) return;
            int start = compositionStart;
            int length = compositionLength;
            clearCompositionState();
            owner.sendNativeComposition(2, start, length, "", -1);
        }

        /** Drop only the local composition state. */
        void clearCompositionState() {
            compositionActive = false;
            compositionStart = 0;
            compositionLength = 0;
            compositionText = "";
        }

        /** Remove the composing spans without reporting an edit, then cancel the composition. */
        void applyCompositionCancel() {
            suppressCallbacks = true;
            try {
                BaseInputConnection.removeComposingSpans(getText());
            } finally {
                suppressCallbacks = false;
            }
            cancelComposition();
        }

        /**
         * A negative selection, as when none exists, reads as 0.
         */
        int getSelectionStartSafe() {
            return Math.max(0, getSelectionStart());
        }

        int getSelectionEndSafe() {
            return Math.max(0, getSelectionEnd());
        }

    }

    /**
     * Semantic settings of one native field session.
     */
    public static final class NativeFieldContext {
        /**
         * The session and owner let performAction check that this context is still current.
         */
        private final UniTextNativeInput owner;
        private final int sessionId;
        private final int inputType;
        private final int imeOptions;
        private final int autofillHint;
        private final boolean wraps;
        private final boolean acceptsNewlines;
        private final int returnKey;
        private final boolean readOnly;
        private final boolean copyAllowed;
        private final boolean passwordMode;

        private NativeFieldContext(UniTextNativeInput owner, int sessionId,
                int inputType, int imeOptions, int autofillHint, boolean wraps,
                boolean acceptsNewlines, int returnKey, boolean readOnly,
                boolean copyAllowed, boolean passwordMode) {
            this.owner = owner;
            this.sessionId = sessionId;
            this.inputType = inputType;
            this.imeOptions = imeOptions;
            this.autofillHint = autofillHint;
            this.wraps = wraps;
            this.acceptsNewlines = acceptsNewlines;
            this.returnKey = returnKey;
            this.readOnly = readOnly;
            this.copyAllowed = copyAllowed;
            this.passwordMode = passwordMode;
        }

        /**
         * Multi-line when the field wraps or accepts newlines.
         */
        public boolean isMultiLine() {
            return wraps || acceptsNewlines;
        }

        public boolean doesWrap() {
            return wraps;
        }

        public boolean acceptsNewlines() {
            return acceptsNewlines;
        }

        public int getReturnKey() {
            return returnKey;
        }

        public boolean isReadOnly() {
            return readOnly;
        }

        public boolean isCopyAllowed() {
            return copyAllowed;
        }

        public boolean isPasswordMode() {
            return passwordMode;
        }

        /** Performs a supported action on the still active native field session. */
        public void performAction(String actionId) {
            if (Looper.myLooper() != Looper.getMainLooper()) {
                throw new IllegalStateException(
                        "Native field actions require the Android main thread.");
            }
            // Only the context of the live native session may act.
            if (!owner.isNativeField
                    || owner.nativeSessionId != sessionId
                    || owner.nativeFieldContext != this
                    || owner.nativeField == null
                    || owner.activeView != owner.nativeField) {
                throw new IllegalStateException(
                        "The native field session is no longer active.");
            }
            if (owner.inputProducerFrozen) {
                throw new IllegalStateException(
                        "The native field session is not accepting input.");
            }
            if (!ReplicaEditText.isSupportedAction(actionId)) {
                throw new IllegalArgumentException(
                        "Unknown native field action: " + actionId);
            }
            owner.nativeField.performAction(actionId);
        }
    }

    /**
     * 1x1 focusable view that owns the IME connection for transparent sessions; it draws no text.
     */
    private static class KeyReceiverView extends View {
        private final UniTextNativeInput owner;
        private int sessionId;
        private int epoch;
        private int inputType;
        private int imeOptions;
        private final Editable editable;

        KeyReceiverView(Context context, UniTextNativeInput owner, int sessionId, int epoch, int inputType,
                int imeOptions, Editable editable) {
            super(context);
            this.owner = owner;
            this.sessionId = sessionId;
            this.epoch = epoch;
            this.inputType = inputType;
            this.imeOptions = imeOptions;
            this.editable = editable;
            setFocusable(true);
            setFocusableInTouchMode(true);
        }

        // Keys other than Back that map to a native key or produce a character.
        private boolean routesKey(int keyCode, KeyEvent event, UniTextInputConnection connection) {
            return owner.activeView == this && connection != null && keyCode != KeyEvent.KEYCODE_BACK
                    && (UniTextInputConnection.mapKeyEvent(event) >= 0
                    || event.getUnicodeChar(event.getMetaState()) != 0);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        /**
         * Only the active receiver hands out a connection; each call creates a new one that
         * becomes current, so earlier ones go stale.
         */
        @Override
        public InputConnection onCreateInputConnection(EditorInfo info) {
            if (owner.activeView != this) {
                return null;
            }
            info.inputType = inputType;
            info.imeOptions = imeOptions | EditorInfo.IME_FLAG_NO_FULLSCREEN;
            info.actionLabel = null;
            info.initialSelStart = Math.max(0, Selection.getSelectionStart(editable));
            info.initialSelEnd = Math.max(0, Selection.getSelectionEnd(editable));
            UniTextInputConnection connection = new UniTextInputConnection(this, editable, sessionId, epoch);
            owner.transparentInputConnection = connection;
            return connection;
        }

        @Override
        protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
            super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
            if (!gainFocus && owner.activeView == this) {
                // Take the focus back while this view is still the active receiver.
                post(new Runnable() {
                    @Override
                    public void run() {
                        if (KeyReceiverView.this.owner.activeView == KeyReceiverView.this) {
                            KeyReceiverView.this.requestFocus();
                        }
                    }
                });
            }
        }

        /**
         * Routed keys go through the connection; others reach the view's default handling.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            UniTextInputConnection connection = owner.transparentInputConnection;
            if (!routesKey(keyCode, event, connection)) {
                return super.onKeyDown(keyCode, event);
            }
            return connection.sendKeyEvent(event);
        }

        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Back commits the composition and is sent to Unity as OnKeyDown 28 before the IME may
            // consume it; the event then continues to default handling.
            if (owner.activeView == this && keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                if (owner.transparentInputConnection != null) {
                    owner.transparentInputConnection.commitComposition();
                }
                // Back is reported before the IME can consume it.
                UniTextNativeInput.sendTransparentMessage(sessionId, epoch, "OnKeyDown",
                        UniTextInputConnection.mapKeyEvent(event) + String.valueOf(SEP) + "0");
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            // Key-ups of routed keys are swallowed, matching their key-downs.
            if (!routesKey(keyCode, event, owner.transparentInputConnection)) {
                return super.onKeyUp(keyCode, event);
            }
            return true;
        }

        /**
         * Updates session and traits in place; the next connection created uses them.
         */
        void rebind(int sessionId, int epoch, int inputType, int imeOptions) {
            this.sessionId = sessionId;
            this.epoch = epoch;
            this.inputType = inputType;
            this.imeOptions = imeOptions;
        }
    }

    /**
     * Snapshot of the replica: text when captured, selection, composition, connection, typeface
     * and composing spans with positions and flags. Used to undo presenter changes and to rebuild
     * the field on rebind.
     */
    private static final class ReplicaState {
        private static final Object[] NO_SPANS = new Object[0];
        private static final int[] NO_SPAN_VALUES = new int[0];
        private String text;
        private final int selectionStart;
        private final int selectionEnd;
        private final boolean compositionActive;
        private final int compositionStart;
        private final int compositionLength;
        private final String compositionText;
        private final ReplicaInputConnection inputConnection;
        private final Typeface typeface;
        private final Object[] composingSpans;
        private final int[] composingStarts;
        private final int[] composingEnds;
        private final int[] composingFlags;

        /**
         * Keeps the first text seen, so the state holds the text before the presenter's first
         * change.
         */
        private void captureText(CharSequence sequence) {
            if (text == null) {
                text = sequence.toString();
            }
        }

        /**
         * True when the editable's composing spans are exactly the saved ones at the same
         * positions and flags; with none saved, when no composing span exists.
         */
        private boolean hasExactComposingSpans(Editable editable) {
            if (composingSpans.length == 0) {
                return BaseInputConnection.getComposingSpanStart(editable) < 0;
            }
            Object[] spans = editable.getSpans(0, editable.length(), Object.class);
            int composingCount = 0;
            for (Object span : spans) {
                if ((editable.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                    composingCount++;
                }
            }
            if (composingCount != composingSpans.length) {
                return false;
            }
            for (int i = 0; i < composingSpans.length; i++) {
                Object span = composingSpans[i];
                if (editable.getSpanStart(span) != composingStarts[i] || editable.getSpanEnd(span) != composingEnds[i]
                        || editable.getSpanFlags(span) != composingFlags[i]) {
                    return false;
                }
            }
            return true;
        }

        /**
         * Replaces composing spans with the saved ones, clamped to the current length.
         */
        private void restoreComposingSpans(Editable editable) {
            BaseInputConnection.removeComposingSpans(editable);
            int length = editable.length();
            for (int i = 0; i < composingSpans.length; i++) {
                int start = UniTextNativeInput.clamp(composingStarts[i], 0, length);
                int end = UniTextNativeInput.clamp(composingEnds[i], start, length);
                editable.setSpan(composingSpans[i], start, end, composingFlags[i]);
            }
        }

        private ReplicaState(ReplicaEditText replica) {
            this(replica, true);
        }

        /**
         * Throws when the replica has no selection. Span capture is skipped when no composition is
         * tracked and no composing span exists.
         */
        private ReplicaState(ReplicaEditText replica, boolean withText) {
            Editable editable = replica.getText();
            if (withText) {
                this.text = editable.toString();
            }
            selectionStart = replica.getSelectionStart();
            selectionEnd = replica.getSelectionEnd();
            if (selectionStart < 0 || selectionEnd < 0) {
                throw new IllegalStateException("A native field replica has no selection.");
            }
            compositionActive = replica.compositionActive;
            compositionStart = replica.compositionStart;
            compositionLength = replica.compositionLength;
            compositionText = replica.compositionText;
            inputConnection = replica.inputConnection;
            typeface = replica.getTypeface();
            if (!compositionActive && BaseInputConnection.getComposingSpanStart(editable) < 0) {
                composingSpans = NO_SPANS;
                composingStarts = NO_SPAN_VALUES;
                composingEnds = NO_SPAN_VALUES;
                composingFlags = NO_SPAN_VALUES;
                return;
            }
            Object[] spans = editable.getSpans(0, editable.length(), Object.class);
            ArrayList<Object> list = new ArrayList<>();
            for (Object span : spans) {
                if ((editable.getSpanFlags(span) & Spanned.SPAN_COMPOSING) != 0) {
                    list.add(span);
                }
            }
            int size = list.size();
            composingSpans = list.toArray(new Object[size]);
            composingStarts = new int[size];
            composingEnds = new int[size];
            composingFlags = new int[size];
            for (int i = 0; i < size; i++) {
                Object span = composingSpans[i];
                composingStarts[i] = editable.getSpanStart(span);
                composingEnds[i] = editable.getSpanEnd(span);
                composingFlags[i] = editable.getSpanFlags(span);
            }
        }
    }

    /**
     * Retries showing the keyboard for one view: through the IME result callback before Android R,
     * through inset stamps from R on. It stops once the view is no longer active.
     */
    private final class SoftKeyboardRequest extends ResultReceiver implements Runnable {
        private int attempts;
        private boolean kicked;
        private final View view;
        private final boolean keyboardVisibleAtRequest;
        private final int completedStampAtRequest;
        private final int cancelledStampAtRequest;

        SoftKeyboardRequest(View view) {
            super(new Handler(Looper.getMainLooper()));
            this.view = view;
            keyboardVisibleAtRequest = UniTextNativeInput.this.keyboardVisible;
            completedStampAtRequest = UniTextNativeInput.this.imeShowCompletedStamp;
            cancelledStampAtRequest = UniTextNativeInput.this.imeShowCancelledStamp;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Retries unless the IME reports the keyboard as shown.
            if (resultCode != InputMethodManager.RESULT_SHOWN
                    && resultCode != InputMethodManager.RESULT_UNCHANGED_SHOWN) {
                schedule();
            }
        }

        @Override
        public void run() {
            if (view != UniTextNativeInput.this.activeView) {
                return;
            }
            // Views not yet attached or laid out are retried later.
            if (!view.isAttachedToWindow() || !view.isLaidOut()) {
                schedule();
                return;
            }
            view.requestFocus();
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                // Compare the IME show stamps with those seen when the request was made.
                boolean showCompleted = UniTextNativeInput.this.imeShowCompletedStamp != completedStampAtRequest;
                boolean showCancelled = UniTextNativeInput.this.imeShowCancelledStamp != cancelledStampAtRequest;
                boolean stayedVisible = keyboardVisibleAtRequest && UniTextNativeInput.this.keyboardVisible;
                // From R on, show is requested for the first two attempts, while the keyboard is
                // not visible, or when a show was cancelled without completing and the keyboard
                // was not visible both then and now. Each such pass schedules another.
                if (attempts <= 2 || !UniTextNativeInput.this.keyboardVisible
                        || !showCompleted && showCancelled && !stayedVisible) {
                    WindowInsetsController controller = view.getWindowInsetsController();
                    if (controller != null) {
                        controller.show(WindowInsets.Type.ime());
                    }
                    // From the sixth attempt, one kick per request runs when shows keep getting
                    // cancelled while the insets claim the IME visible.
                    if (attempts >= KEYBOARD_KICK_ATTEMPT && !kicked && showCancelled && !showCompleted
                            && UniTextNativeInput.this.stateClaimsImeVisible(view)) {
                        kicked = true;
                        UniTextNativeInput.this.runImeControlKick(view);
                    }
                    UniTextNativeInput.this.forcePresentationFrame();
                    schedule();
                }
            } else {
                InputMethodManager manager = (InputMethodManager) UniTextNativeInput.this.activity
                        .getSystemService(Context.INPUT_METHOD_SERVICE);
                // Before R, showSoftInput reports its result to this receiver; a false return
                // schedules another attempt.
                if (manager != null && !manager.showSoftInput(view, 0, this)) {
                    schedule();
                }
            }
        }

        /**
         * Attempt n waits n * 50 ms; past ten attempts it stops.
         */
        void schedule() {
            attempts++;
            if (attempts > KEYBOARD_SHOW_ATTEMPTS) {
                return;
            }
            view.postDelayed(this, attempts * KEYBOARD_SHOW_RETRY_MS);
        }
    }

    /**
     * Default presenter: a themed surface docked to the bottom above the keyboard, holding the
     * field and, for fields that accept newlines, an action button for the return key.
     */
    private static final class SystemNativeFieldPresenter implements NativeFieldPresenter {
        private static final float ACTION_SIZE_DP = 48f;
        private static final float SURFACE_INSET_DP = 8f;

        @Override
        public View create(Activity activity, EditText field, NativeFieldContext context,
                           NativeFieldPresentation presentation) {
            final FrameLayout surface = new FrameLayout(field.getContext());
            final TypedValue background = new TypedValue();
            if (!field.getContext().getTheme().resolveAttribute(
                    android.R.attr.colorBackground, background, true)) {
                throw new IllegalStateException("The device theme has no colorBackground.");
            }
            // The surface uses the theme background as a resource or a direct color; anything else
            // throws.
            if (background.resourceId != 0) {
                surface.setBackgroundResource(background.resourceId);
            } else if (background.type < TypedValue.TYPE_FIRST_COLOR_INT
                    || background.type > TypedValue.TYPE_LAST_COLOR_INT) {
                throw new IllegalStateException("The device colorBackground is not drawable.");
            } else {
                surface.setBackgroundColor(background.data);
            }
            int inset = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    SURFACE_INSET_DP, field.getContext().getResources().getDisplayMetrics()));
            surface.setPadding(inset, inset, inset, inset);
            final FrameLayout.LayoutParams fieldLayout =
                    new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT);
            // Fields that accept newlines keep Enter for line breaks, so the return key's action
            // moves to a button.
            final ImageButton action = context.acceptsNewlines()
                    ? createActionButton(field.getContext(), context) : null;
            if (action == null) {
                surface.addView(field, fieldLayout);
                return surface;
            }
            final LinearLayout row = new LinearLayout(field.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            row.setGravity(Gravity.BOTTOM);
            row.addView(field, new LinearLayout.LayoutParams(
                    0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
            row.addView(action, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            surface.addView(row, fieldLayout);
            return surface;
        }

        @Override
        public void update(View surface, EditText field, NativeFieldContext context,
                           NativeFieldPresentation presentation) {
            field.setHint(presentation.placeholder);
            field.setTag(presentation.identifier.isEmpty() ? null : presentation.identifier);
            // Updates placeholder and tag, and rebinds an existing button to the new context with
            // its original action.
            final View action = findActionButton(surface);
            if (action == null) {
                return;
            }
            // Rebind the existing button to the new context, keeping its action.
            final String id = ((ActionTag) action.getTag()).action;
            bindAction(action, context, id);
        }

        @Override
        public void layout(View surface, EditText field, int visibleLeft, int visibleTop,
                           int visibleRight, int visibleBottom, int accessoryOffset) {
            final View action = findActionButton(surface);
            // Submit is disabled while the field is empty.
            final boolean enabled = action == null || !"submit".equals(
                    ((ActionTag) action.getTag()).action) || field.length() > 0;
            if (action != null && action.isEnabled() != enabled) {
                action.setEnabled(enabled);
            }
            final FrameLayout.LayoutParams lp =
                    surface.getLayoutParams() instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) surface.getLayoutParams()
                    : new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.BOTTOM);
            lp.width = ViewGroup.LayoutParams.MATCH_PARENT;
            lp.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            lp.gravity = Gravity.BOTTOM;
            lp.leftMargin = visibleLeft;
            lp.rightMargin = visibleRight;
            // Docked inside the insets, raised by the keyboard offset or the bottom inset,
            // whichever is larger.
            lp.bottomMargin = Math.max(accessoryOffset, visibleBottom);
            surface.setLayoutParams(lp);
        }

        @Override
        public void destroy(View surface, EditText field) {
        }

        /**
         * Button for the configured return key; null for default and enter, which add no button.
         */
        private static ImageButton createActionButton(Context context, NativeFieldContext fieldContext) {
            final int returnKey = fieldContext.getReturnKey();
            final int glyph;
            final String id;
            final String label;
            switch (returnKey) {
                case RETURN_KEY_GO:
                    glyph = ActionGlyph.ARROW_FORWARD;
                    id = "submit";
                    label = "Go";
                    break;
                case RETURN_KEY_SEARCH:
                    glyph = ActionGlyph.SEARCH;
                    id = "submit";
                    label = "Search";
                    break;
                case RETURN_KEY_SEND:
                    glyph = ActionGlyph.ARROW_UP;
                    id = "submit";
                    label = "Send";
                    break;
                case RETURN_KEY_NEXT:
                    glyph = ActionGlyph.CHEVRON_DOWN;
                    id = "next";
                    label = "Next field";
                    break;
                case RETURN_KEY_PREVIOUS:
                    glyph = ActionGlyph.CHEVRON_UP;
                    id = "previous";
                    label = "Previous field";
                    break;
                case RETURN_KEY_DONE:
                    glyph = ActionGlyph.CHECK;
                    id = "submit";
                    label = "Done";
                    break;
                default:
                    return null;
            }
            final ImageButton button = new ImageButton(context, null,
                    android.R.attr.borderlessButtonStyle);
            button.setImageDrawable(new ActionGlyph(context, glyph));
            button.setScaleType(ImageView.ScaleType.CENTER);
            final int minimum = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    ACTION_SIZE_DP, context.getResources().getDisplayMetrics()));
            button.setMinimumWidth(minimum);
            button.setMinimumHeight(minimum);
            button.setPadding(0, 0, 0, 0);
            button.setContentDescription(label);
            button.setTag(new ActionTag(id));
            bindAction(button, fieldContext, id);
            return button;
        }

        /**
         * Clicks go through the context, which rejects stale sessions.
         */
        private static void bindAction(View action, NativeFieldContext fieldContext, String id) {
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ignored) {
                    fieldContext.performAction(id);
                }
            });
        }

        /**
         * Depth-first search for the view tagged with ActionTag.
         */
        private static View findActionButton(View surface) {
            if (surface.getTag() instanceof ActionTag) {
                return surface;
            }
            if (!(surface instanceof ViewGroup)) {
                return null;
            }
            final ViewGroup group = (ViewGroup) surface;
            for (int i = 0; i < group.getChildCount(); i++) {
                final View found = findActionButton(group.getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
            return null;
        }

        /**
         * Marks the action button and holds its action id.
         */
        private static final class ActionTag {
            private final String action;
            private ActionTag(String action) {
                this.action = action;
            }
        }
    }

    // Six monochrome stroke glyphs; the content description carries the command
    // and the theme accent colors the stroke.
    private static final class ActionGlyph extends Drawable {
        static final int ARROW_UP = 0;
        static final int ARROW_FORWARD = 1;
        static final int SEARCH = 2;
        static final int CHECK = 3;
        static final int CHEVRON_DOWN = 4;
        static final int CHEVRON_UP = 5;
        private static final float BOX_DP = 24f;
        private static final float STROKE_DP = 2f;

        private final int shape;
        private final int box;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Path path = new Path();
        private final boolean mirrored;

        /**
         * 24 dp box, 2 dp round stroke in the theme accent; the forward arrow is mirrored in
         * right-to-left layouts.
         */
        ActionGlyph(Context context, int shape) {
            this.shape = shape;
            final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
            box = Math.round(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    BOX_DP, metrics));
            paint.setStyle(Paint.Style.STROKE);
            paint.setStrokeCap(Paint.Cap.ROUND);
            paint.setStrokeJoin(Paint.Join.ROUND);
            paint.setStrokeWidth(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                    STROKE_DP, metrics));
            paint.setColor(resolveAccent(context));
            mirrored = shape == ARROW_FORWARD && context.getResources().getConfiguration()
                    .getLayoutDirection() == View.LAYOUT_DIRECTION_RTL;
        }

        @Override
        public int getIntrinsicWidth() {
            return box;
        }

        @Override
        public int getIntrinsicHeight() {
            return box;
        }

        @Override
        public void draw(Canvas canvas) {
            // Draws in a centered square of the smaller bound side; empty bounds draw nothing.
            final Rect bounds = getBounds();
            final float side = Math.min(bounds.width(), bounds.height());
            if (side <= 0f) {
                return;
            }
            buildPath(side);
            final int save = canvas.save();
            canvas.translate(bounds.left + (bounds.width() - side) * 0.5f,
                    bounds.top + (bounds.height() - side) * 0.5f);
            if (mirrored) {
                // Mirror the arrow horizontally for right-to-left layouts.
                canvas.translate(side, 0f);
                canvas.scale(-1f, 1f);
            }
            canvas.drawPath(path, paint);
            canvas.restoreToCount(save);
        }

        @Override
        public void setAlpha(int alpha) {
            paint.setAlpha(alpha);
        }

        @Override
        public void setColorFilter(ColorFilter filter) {
            paint.setColorFilter(filter);
        }

        @Override
        public int getOpacity() {
            // Translucent because only the stroke is painted over a transparent background.
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Coordinates are fractions of the square side, so 0.50 is its center line.
         */
        private void buildPath(float side) {
            path.reset();
            switch (shape) {
                case ARROW_UP:
                    move(side, 0.50f, 0.84f);
                    line(side, 0.50f, 0.18f);
                    move(side, 0.24f, 0.44f);
                    line(side, 0.50f, 0.18f);
                    line(side, 0.76f, 0.44f);
                    break;
                case ARROW_FORWARD:
                    move(side, 0.16f, 0.50f);
                    line(side, 0.82f, 0.50f);
                    move(side, 0.56f, 0.24f);
                    line(side, 0.82f, 0.50f);
                    line(side, 0.56f, 0.76f);
                    break;
                case SEARCH:
                    path.addCircle(side * 0.44f, side * 0.44f, side * 0.24f,
                            Path.Direction.CW);
                    move(side, 0.62f, 0.62f);
                    line(side, 0.84f, 0.84f);
                    break;
                case CHECK:
                    move(side, 0.18f, 0.52f);
                    line(side, 0.42f, 0.76f);
                    line(side, 0.82f, 0.26f);
                    break;
                case CHEVRON_DOWN:
                    move(side, 0.24f, 0.40f);
                    line(side, 0.50f, 0.66f);
                    line(side, 0.76f, 0.40f);
                    break;
                case CHEVRON_UP:
                    move(side, 0.24f, 0.60f);
                    line(side, 0.50f, 0.34f);
                    line(side, 0.76f, 0.60f);
                    break;
                default:
                    throw new IllegalStateException("Unknown action glyph: " + shape);
            }
        }

        private void move(float side, float x, float y) {
            path.moveTo(side * x, side * y);
        }

        private void line(float side, float x, float y) {
            path.lineTo(side * x, side * y);
        }

        /**
         * Accent from the theme, as a resource color or direct value; a missing attribute throws.
         */
        private static int resolveAccent(Context context) {
            final TypedValue typed = new TypedValue();
            if (!context.getTheme().resolveAttribute(android.R.attr.colorAccent, typed, true)) {
                throw new IllegalStateException("The device theme has no colorAccent.");
            }
            return typed.resourceId != 0 ? context.getResources().getColor(typed.resourceId)
                    : typed.data;
        }
    }

}
