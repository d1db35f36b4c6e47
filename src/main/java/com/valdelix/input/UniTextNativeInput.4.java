package com.valdelix.input;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.text.Editable;
import android.text.Selection;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

/**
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
 */
public final class UniTextNativeInput {

    private static UniTextNativeInput instance;

    private static final Map<String, NativeFieldPresenter> NATIVE_FIELD_PRESENTERS =
        new ConcurrentHashMap<String, NativeFieldPresenter>();
    private static final NativeFieldPresenter SYSTEM_PRESENTER =
        new SystemNativeFieldPresenter();

    private ReplicaOperation activeNativeOperation;
    private View activeView;
    private volatile Activity activity;
    private volatile boolean activityRebindPending;
    private int authorityRevision;
    private boolean contextRestartPending;
    private int contextVersion;
    private int contextWindowStart;
    private int dockedFieldBottom;
    private int frozenNativeSelectionEnd;
    private int frozenNativeSelectionStart;
    private String frozenNativeText;
    private boolean hasPendingRect;
    private Dialog imeControlKick;
    private NativeFieldEvent inFlightNativeEvent;
    private boolean inputProducerFrozen;
    private boolean isNativeField;
    private volatile int keyboardHeight;
    private ReplicaEditText nativeField;
    private NativeFieldContext nativeFieldContext;
    private NativeFieldPresentation nativeFieldPresentation;
    private NativeFieldPresenter nativeFieldPresenter;
    private View nativeFieldRoot;
    private String nativeMappingText;
    private int nativeProducerEpoch;
    private int nativeRevision;
    private int nativeSessionId;
    private float pendingRectUnityH;
    private float pendingRectUnityW;
    private float pendingRectUnityX;
    private float pendingRectUnityY;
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
    private int transparentRevision;
    private int transparentSessionId;
    private boolean transparentShowKeyboard;
    private final ArrayDeque<ReplicaOperation> nativeOperations = new ArrayDeque<ReplicaOperation>();
    private final StringBuilder msgBuilder = new StringBuilder(96);
    private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();

    /** Presentation settings of a native field: presenter id, placeholder, identifier and presenter data. */
    public static final class NativeFieldPresentation {
        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        private NativeFieldPresentation(String presenterId, String placeholder,
            String identifier, String presenterData) {
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder != null ? placeholder : "";
            this.identifier = identifier != null ? identifier : "";
            this.presenterData = presenterData != null ? presenterData : "";
        }

        public String getPresenterId() { return presenterId; }
        public String getPlaceholder() { return placeholder; }
        public String getIdentifier() { return identifier; }
        public String getPresenterData() { return presenterData; }
    }

    /** Creates, updates, lays out and destroys the view that hosts a native field's replica. */
    public interface NativeFieldPresenter {
        View create(Activity activity, EditText replica, NativeFieldContext context,
            NativeFieldPresentation presentation);
        void update(View root, EditText replica, NativeFieldContext context,
            NativeFieldPresentation presentation);
        void layout(View root, EditText replica, int left, int top, int right,
            int bottom, int dockedBottom);
        void destroy(View root, EditText replica);
    }

    /**
     * Release is allowed only after the producer is frozen and its quiesce barrier was sent; a
     * native field must also have no in-flight event and no queued operation.
     */
    private void requireQuiescedRelease() {
        if (!inputProducerFrozen || !quiesceBarrierDispatched) {
            throw new IllegalStateException("An active input session must quiesce before release.");
        }
        if (isNativeField && (inFlightNativeEvent != null || !nativeOperations.isEmpty())) {
            throw new IllegalStateException("A native input session cannot release with pending intents.");
        }
    }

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
        // Phase 5 means no change, 0 means shown and 3 means hidden.
        if (wasShown == shown) {
            return 5;
        }
        if (shown) {
            return 0;
        }
        return 3;
    }

    private static NativeFieldPresenter resolvePresenter(String presenterId) {
        // "system" always maps to the built-in presenter; any other id must be registered
        // beforehand or an IllegalArgumentException is thrown.
        if ("system".equals(presenterId)) {
            return SYSTEM_PRESENTER;
        }
        NativeFieldPresenter presenter = NATIVE_FIELD_PRESENTERS.get(presenterId);
        if (presenter == null) {
            throw new IllegalArgumentException("Unknown native field presenter: " + presenterId);
        }
        return presenter;
    }

    private void restartNativeFieldInput() {
        if (nativeField != null) {
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            if (imm != null) {
                imm.restartInput(nativeField);
            }
        }
    }

    /**
     * Selection only is restored, clamped to the current length; callbacks are suppressed so the
     * restore is not reported back as an edit.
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
     * Does nothing unless a frozen snapshot exists; text is rewritten only when it differs, to
     * avoid a needless text change.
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
     * Composing is replayed with native events suppressed, and the earlier suppression flag is put
     * back afterwards so nesting is kept.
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
                // The cursor is kept inside the composing span. Example: span at 4, text "abc",
                // offset 5 gives 9, clamped to 7.
                int cursor = clamp(cursorOffset + composingStart, composingStart,
                    Math.min(editable.length(), composingText.length() + composingStart));
                connection.applySetSelection(cursor, cursor);
            }
        } finally {
            this.suppressNativeEvents = previousSuppress;
        }
    }

    private void restoreSoftInputAdjust() {
        if (!softInputModeOverridden) {
            return;
        }
        // Without an activity there is no window to restore, so the override flag is simply
        // cleared.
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

    private void resumeInputProducer() {
        // A frozen producer may resume only after its barrier was dispatched; an unfrozen one
        // resumes freely.
        if (inputProducerFrozen && !quiesceBarrierDispatched) {
            throw new IllegalStateException("Input cannot resume before its quiesce barrier.");
        }
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
    }

    private void resumeTransparent(KeyReceiverView view, int transparentSessionId, int transparentEpoch,
        int inputTypeFlags, int imeActionFlags, boolean transparentShowKeyboard) {
        // The earlier keyboard request is read before it is overwritten so the keyboard is hidden
        // only if it was asked for before.
        boolean wasShowingKeyboard = this.transparentShowKeyboard;
        view.rebind(transparentSessionId, transparentEpoch, inputTypeFlags, imeActionFlags);
        this.transparentSessionId = transparentSessionId;
        this.transparentEpoch = transparentEpoch;
        // Revisions restart at 0 for the rebound session, and any pending context restart from the
        // previous one is dropped.
        transparentRevision = 0;
        transparentEditRevision = 0;
        contextRestartPending = false;
        // The old connection is dropped; restartInput below makes the IME open a new one.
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

    public static boolean returnKeyCommits(int returnKey) {
        // Return keys 1, 2, 3 and 6 commit; every other value does not.
        return returnKey == 1 || returnKey == 2 || returnKey == 3 || returnKey == 6;
    }

    /**
     * Briefly shows a 1x1, untouchable dialog so window focus moves away and
     * back, then refocuses the view if it is still the active one.
     */
    private void runImeControlKick(final View view) {
        // Only one kick runs at a time; a finishing activity gets none.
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
            view.postDelayed(new Runnable() {
                @Override public void run() {
                    // The field is cleared only if it still refers to this dialog, so a later kick
                    // is not lost.
                    if (UniTextNativeInput.this.imeControlKick == kick) {
                        UniTextNativeInput.this.imeControlKick = null;
                    }
                    try {
                        kick.dismiss();
                    } catch (RuntimeException e) {
                        // The dialog's window may already be gone.
                    }
                    // Focus is given back only if the view is still the active one after the
                    // delay.
                    if (view == UniTextNativeInput.this.activeView) {
                        view.requestFocus();
                    }
                }
            }, 200L);
        }
    }

    /**
     * Runs the action on the main thread, directly when already there, otherwise posted and
     * awaited so the caller sees its outcome or its exception.
     */
    private void runInputTransaction(int sessionId, boolean requiresActivity, final Runnable action) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            // On the main thread the caller cannot wait for a rebind to finish without blocking
            // the thread that finishes it, so the transaction fails at once.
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
        if (requiresActivity) {
            // The abort runnable records a failure only when none is set yet, then releases the
            // latch so the waiting caller never blocks forever on a rebind that drops the task.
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
        boolean interrupted = false;
        // The wait is not abandoned on interrupt: the posted task may still touch state, so the
        // caller keeps waiting and restores the interrupt flag afterwards.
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
            // A failure from the main thread is rethrown on the calling thread, so callers see the
            // same exception whichever thread they used.
            throw propagate(error);
        }
    }

    private void runWhenActivityReady(Runnable runnable) {
        runWhenActivityReady(0, runnable, null);
    }

    private void sendKeyboardEvent(int sessionId, int epoch, int phase, int height, int bottom,
        float seconds, int curve, float fraction, boolean visible) {
        StringBuilder msgBuilder = this.msgBuilder;
        msgBuilder.setLength(0);
        // Fields are joined by the unit separator U+001F. Seconds go as milliseconds and fraction
        // in ten-thousandths, e.g. 0.25 s and 0.5 become 250 and 5000.
        sendMessage("OnKeyboardEvent",
            msgBuilder.append(sessionId).append('\u001f').append(epoch).append('\u001f').append(phase)
                .append('\u001f').append(height).append('\u001f').append(bottom).append('\u001f')
                .append(Math.round(seconds * 1000.0F)).append('\u001f').append(curve).append('\u001f')
                .append(Math.round(fraction * 10000.0F)).append('\u001f').append(visible ? 1 : 0)
                .toString());
    }

    private static void sendMessage(String method, String message) {
        // Failures are logged, not thrown; sendRequiredMessage is the variant that lets them
        // propagate.
        try {
            UnityPlayer.UnitySendMessage("_UniTextNativeInput", method, message == null ? "" : message);
        } catch (Exception e) {
            Log.w("UniText", "sendMessage failed: " + method, e);
        }
    }

    private void sendNativeAction(String action, int modifiers) {
        // Event kinds: 0 edit, 1 composition, 2 selection, 3 action, 4 barrier; a cursor of -1
        // means none.
        NativeFieldEvent event = new NativeFieldEvent(3, 0, 0, 0, 0, 0, -1, action);
        event.modifiers = modifiers;
        enqueueNativeEvent(event);
    }

    private void sendNativeBarrier(int requestId) {
        enqueueNativeEvent(new NativeFieldEvent(4, 0, 0, 0, 0, 0, -1, null, requestId));
    }

    private void sendNativeComposition(int operation, int start, int end, String text, int cursor) {
        enqueueNativeEvent(new NativeFieldEvent(1, operation, start, end, 0, 0, cursor, text));
    }

    private void sendNativeEdit(int start, int end, String replacement, int selectionStart, int selectionEnd) {
        enqueueNativeEvent(new NativeFieldEvent(0, 0, start, end, selectionStart, selectionEnd, -1, replacement));
    }

    private void sendNativeSelection(int selectionStart, int selectionEnd) {
        enqueueNativeEvent(new NativeFieldEvent(2, 0, 0, 0, selectionStart, selectionEnd, -1, null));
    }

    private static void sendRequiredMessage(String method, String message) {
        UnityPlayer.UnitySendMessage("_UniTextNativeInput", method, message == null ? "" : message);
    }

    private static boolean sendTransparentMessage(int sessionId, int epoch, String method, String message) {
        UniTextNativeInput current = UniTextNativeInput.instance;
        // Sent only while this transparent session and epoch are current and the producer is not
        // frozen; otherwise false is returned and nothing is sent.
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

    private void setInputFieldRectInternal(float pendingRectUnityX, float pendingRectUnityY,
        float pendingRectUnityW, float pendingRectUnityH) {
        // The rect is stored first so it can be applied later if the field cannot be placed yet.
        this.pendingRectUnityX = pendingRectUnityX;
        this.pendingRectUnityY = pendingRectUnityY;
        this.pendingRectUnityW = pendingRectUnityW;
        this.pendingRectUnityH = pendingRectUnityH;
        hasPendingRect = true;
        applyPendingRectIfPossible();
    }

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
        // Context applies only to a transparent field backed by a KeyReceiverView.
        if (isNativeField || !(activeView instanceof KeyReceiverView)) {
            return;
        }
        boolean restart = forceRestart || contextRestartPending;
        // Context older than the latest local edit is skipped; a requested restart is kept for later.
        if (acknowledgedRevision < transparentEditRevision) {
            contextRestartPending = restart;
            return;
        }
        if (text == null) {
            text = "";
        }
        SpannableStringBuilder sharedEditable = this.sharedEditable;
        boolean unchanged = contentEquals(sharedEditable, text);
        // New text is taken only on restart, when it is unchanged, or when no composition is
        // active, so Unity context never overwrites text being composed.
        if (restart || unchanged || BaseInputConnection.getComposingSpanStart(sharedEditable) < 0) {
            contextRestartPending = false;
            this.contextVersion = contextVersion;
            this.contextWindowStart = contextWindowStart;
            // Selection is converted from Unity offsets to window-relative ones and clamped.
            // Example: window 100, selection 105 and text length 3 gives 3.
            int start = clamp(selStart - contextWindowStart, 0, text.length());
            int end = clamp(selEnd - contextWindowStart, 0, text.length());
            InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
            // Unchanged text needs only a selection update and report; changed text is replaced,
            // then either restarted or reported.
            if (!restart && unchanged) {
                Selection.setSelection(sharedEditable, start, end);
                UniTextInputConnection connection = this.transparentInputConnection;
                if (connection != null) {
                    connection.reportEditableState();
                }
            } else {
                sharedEditable.replace(0, sharedEditable.length(), text);
                Selection.setSelection(sharedEditable, start, end);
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

    public static void showKeyboardNativeField(final int sessionId, final int producerEpoch,
        final int initialAuthorityRevision, final int inputTypeFlags, final int imeActionFlags,
        final int returnKey, final boolean wraps, final boolean acceptsNewlines,
        final boolean readOnly, final boolean copyAllowed, final boolean passwordMode,
        final int autofillHint, final String initialText, final int selectionStart,
        final int selectionEnd, String presenterId, String placeholder,
        String presenterIdentifier, String presenterData) {
        final NativeFieldPresentation presentation = new NativeFieldPresentation(
            presenterId, placeholder, presenterIdentifier, presenterData);
        // The presenter is resolved before any thread hop, so an unknown id fails on the caller's
        // thread.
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
        // Any live view, transparent or native, must be frozen with its barrier dispatched, and a
        // native one must have no in-flight event or queued operation, before it can be swapped
        // out.
        if (activeView != null) {
            requireQuiescedRelease();
        }
        // Authority revisions only move forward within one session; a replacement with a lower
        // revision is refused before any view is built.
        if (replacing && authorityRevision < this.authorityRevision) {
            throw new IllegalStateException("A replacement native field cannot move authority backwards.");
        }
        int revision = replacing ? nativeRevision : 0;
        NativeFieldContext context = new NativeFieldContext(this, nativeSessionId, inputTypeFlags,
            imeActionFlags, autofillHint, wraps, acceptsNewlines, returnKey, readOnly, copyAllowed,
            passwordMode);
        ReplicaEditText text = new ReplicaEditText(replicaContext(), this);
        // Callbacks stay suppressed while the replica is filled and configured so setup edits are
        // not reported as user intents; they are re-enabled only after all state is committed.
        text.suppressCallbacks = true;
        String initial = initialText != null ? initialText : "";
        // The selection is validated against the text after null becomes empty, so a null text
        // only accepts selection 0..0.
        if (selectionStart < 0 || selectionEnd < 0 || selectionStart > initial.length()
            || selectionEnd > initial.length()) {
            throw new IllegalArgumentException("The initial native field selection is outside its text.");
        }
        text.setText(initial);
        text.setSelection(selectionStart, selectionEnd);
        ReplicaState state = new ReplicaState(text);
        text.configureSemantics(inputTypeFlags, imeActionFlags, wraps, acceptsNewlines, returnKey,
            readOnly, copyAllowed, passwordMode, autofillHint, state, state.typeface);
        View view = createPresentedField(nativeFieldPresenter, context, nativeFieldPresentation, text);
        int keyboardHeight = this.keyboardHeight;
        ensureRootContainer();
        // On failure the presented view, presenter state and replica are torn down and an empty
        // root container is released, leaving the previous field untouched because no field state
        // has been changed yet.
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
        // The old field is hidden only after the new one is attached and focused, so a failure
        // above leaves the old one in place.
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
        // The new field starts unfrozen with no pending barrier, queue or frozen snapshot, so none
        // of the old session's quiesce state carries over.
        inputProducerFrozen = false;
        quiesceRequestId = 0;
        quiesceBarrierDispatched = false;
        frozenNativeText = null;
        // The initial text becomes the mapping baseline against which later native edits are
        // measured.
        nativeMappingText = initial;
        nativeOperations.clear();
        overrideSoftInputAdjust();
        nativeField = text;
        this.activeView = text;
        this.nativeFieldPresenter = nativeFieldPresenter;
        nativeFieldContext = context;
        this.nativeFieldPresentation = nativeFieldPresentation;
        nativeFieldRoot = view;
        // The docked bottom starts at the keyboard height read before layout, the same value the
        // presenter was laid out with.
        dockedFieldBottom = keyboardHeight;
        text.suppressCallbacks = false;
        startKeyboardListener();
        if (!readOnly) {
            showSoftInput(text);
        }
    }

    private void showSoftInput(View view) {
        view.requestFocus();
        new SoftKeyboardRequest(view).schedule();
    }
}
