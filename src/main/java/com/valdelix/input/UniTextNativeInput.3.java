package com.valdelix.input;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.text.Editable;
import android.text.SpannableStringBuilder;
import android.util.Log;
import android.view.ContextThemeWrapper;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.PopupWindow;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class UniTextNativeInput {
  private static final Map<String, NativeFieldPresenter> NATIVE_FIELD_PRESENTERS =
      new ConcurrentHashMap<>();
  private static final NativeFieldPresenter SYSTEM_PRESENTER = new SystemNativeFieldPresenter();

  private static UniTextNativeInput instance;

  private volatile Activity activity;
  private Application registeredApplication;
  private Activity rebindSourceActivity;
  private View activeView;
  private FrameLayout rootContainer;
  private boolean isNativeField;
  private boolean suppressNativeEvents;
  private NativeFieldContext nativeFieldContext;
  private NativeFieldPresentation nativeFieldPresentation;
  private NativeFieldPresenter nativeFieldPresenter;
  private View nativeFieldRoot;
  private String nativeMappingText;
  private String frozenNativeText;
  private int transparentSessionId;
  private int nativeSessionId;
  private int transparentEpoch;
  private int nativeRevision;
  private int authorityRevision;
  private ReplicaOperation activeNativeOperation;
  private NativeFieldEvent inFlightNativeEvent;
  private boolean replayingNativeOperations;
  private boolean inputProducerFrozen;
  private boolean producerFrozenBeforeRebind;
  private boolean activityRebindFrozen;
  private volatile boolean activityRebindPending;
  private int deferredActivitySessionId;
  private ValueAnimator dockedFieldAnimator;
  private int dockedFieldBottom;
  private volatile int keyboardHeight;
  private UniTextInputConnection transparentInputConnection;
  private boolean transparentShowKeyboard;
  private ReplicaEditText nativeField;
  private ViewTreeObserver.OnGlobalLayoutListener layoutListener;
  private PopupWindow keyboardProbe;
  private View keyboardProbeView;
  private Object insetsAnimationCallback;
  private boolean preAnimationImeVisible;
  private boolean imeAnimationActive;
  private boolean softInputModeOverridden;

  private final ArrayDeque<DeferredActivityAction> deferredActivityActions =
      new ArrayDeque<>();

  private boolean keyboardVisibleBeforeRebind;

  private final ArrayDeque<ReplicaOperation> nativeOperations =
      new ArrayDeque<>();

  private final SpannableStringBuilder sharedEditable = new SpannableStringBuilder();

  public static final class NativeFieldPresentation {
    private final String presenterId;
    private final String placeholder;
    private final String identifier;
    private final String presenterData;

    private NativeFieldPresentation(
        String presenterId,
        String placeholder,
        String identifier,
        String presenterData) {
      this.presenterId = UniTextNativeInput.requireManagedPresenterId(presenterId);
      this.placeholder = placeholder == null ? "" : placeholder;
      this.identifier = identifier == null ? "" : identifier;
      this.presenterData = presenterData == null ? "" : presenterData;
    }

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
  }

  /**
   * Hooks that present a managed native field.
   *
   * <p>A presenter receives the Android EditText that holds the field's text
   * and selection, and builds the view hierarchy that shows it.</p>
   */
  public interface NativeFieldPresenter {
    /** Creates the root view for the field. The returned view must be unparented. */
    View create(
        Activity activity,
        EditText producer,
        NativeFieldContext context,
        NativeFieldPresentation presentation);

    /** Updates the presented field. */
    void update(
        View root,
        EditText producer,
        NativeFieldContext context,
        NativeFieldPresentation presentation);

    /** Lays out the presented field. */
    void layout(
        View root,
        EditText producer,
        int left,
        int top,
        int right,
        int bottom,
        int readableStart);

    /** Releases the presented field. */
    void destroy(View root, EditText producer);
  }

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
      Runnable cancellation = this.cancellation;
      if (cancellation != null) {
        cancellation.run();
      }
    }
  }

  /**
   * Moves the active field from the previous activity to the given one,
   * then runs the actions deferred while the rebind was pending.
   */
  private void rebindActivityInternal(Activity activity) {
    // Freezing first keeps edits from being recorded against the old field while its state is
    // copied and its views are torn down.
    freezeForActivityRebind();
    Activity sourceActivity = rebindSourceActivity;
    View previousView = activeView;
    ReplicaEditText previousField = nativeField;
    View previousFieldRoot = nativeFieldRoot;
    NativeFieldPresenter presenter = nativeFieldPresenter;
    ViewGroup previousContainer = rootContainer;
    boolean hadView = previousView != null;
    boolean wasNativeField = hadView && isNativeField;
    // Only a transparent key receiver carries its own input type and IME options; a native field
    // restores these from its saved context instead.
    int inputType = !wasNativeField && previousView instanceof KeyReceiverView
        ? ((KeyReceiverView) previousView).inputType : 0;
    int imeOptions = !wasNativeField && previousView instanceof KeyReceiverView
        ? ((KeyReceiverView) previousView).imeOptions : 0;
    boolean showKeyboard = transparentShowKeyboard;
    // The replica state is captured before the old field is detached or destroyed, because after
    // this point its text, selection and composition are gone.
    ReplicaState state =
        wasNativeField && previousField != null ? new ReplicaState(previousField) : null;
    // Teardown below runs against the activity that owned the views, so the source activity is
    // swapped in temporarily before the target is installed.
    if (sourceActivity != null) {
      this.activity = sourceActivity;
    }
    stopKeyboardListener();
    cancelDockedFieldAnimation();
    restoreSoftInputAdjust();
    if (wasNativeField) {
      // The root is removed only when it is still a direct child of the container, so a presenter
      // that already moved it is left alone.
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
    // The container itself is detached even when empty so the new activity gets a fresh one from
    // ensureRootContainer.
    detachFromParent(previousContainer);

    this.activity = activity;
    rootContainer = null;
    activeView = null;
    nativeField = null;
    nativeFieldRoot = null;
    transparentInputConnection = null;
    layoutListener = null;
    keyboardProbe = null;
    keyboardProbeView = null;
    insetsAnimationCallback = null;
    preAnimationImeVisible = false;
    imeAnimationActive = false;
    dockedFieldAnimator = null;
    dockedFieldBottom = 0;
    softInputModeOverridden = false;
    // All view, listener and animation references are cleared so nothing from the old window is
    // reused across the rebind.
    UnityCoords.reset();

    if (wasNativeField) {
      rebindNativeField(state);
    } else if (hadView) {
      rebindTransparentField(inputType, imeOptions, showKeyboard);
    }

    View reboundView = activeView;
    boolean keyboardWasVisible = keyboardVisibleBeforeRebind;
    // The frozen state from before the rebind is restored here; frozen text is kept only while the
    // producer stays frozen.
    inputProducerFrozen = producerFrozenBeforeRebind;
    if (!inputProducerFrozen) {
      frozenNativeText = null;
    }
    activityRebindPending = false;
    activityRebindFrozen = false;
    producerFrozenBeforeRebind = false;
    keyboardVisibleBeforeRebind = false;
    rebindSourceActivity = null;
    clearRebindAttachListener();
    // Deferred actions run only after every rebind flag is cleared, so an action that queries or
    // starts a session sees the settled state.
    while (!deferredActivityActions.isEmpty()) {
      deferredActivityActions.removeFirst().action.run();
    }
    deferredActivitySessionId = 0;
    // The keyboard is shown again only if the rebound native view is still the active one after
    // the deferred actions ran, and input is not frozen.
    if (keyboardWasVisible && reboundView != null && activeView == reboundView
        && !inputProducerFrozen && isNativeField) {
      showSoftInput(reboundView);
    }
  }

  /** Recreates the native field replica in the current activity from the saved state. */
  private void rebindNativeField(ReplicaState state) {
    NativeFieldContext context = nativeFieldContext;
    NativeFieldPresenter presenter = nativeFieldPresenter;
    // A native field rebind cannot proceed without its presenter, context and presentation; an
    // incomplete set is treated as a broken invariant and not skipped.
    if (presenter == null || context == null || nativeFieldPresentation == null) {
      throw new IllegalStateException(
          "An active native field has incomplete presentation state.");
    }
    if (state == null) {
      throw new IllegalStateException("An active native field has no replica state.");
    }
    overrideSoftInputAdjust();

    ReplicaEditText field = new ReplicaEditText(replicaContext(), this);
    // Callbacks stay suppressed while text and selection are seeded so the restore is not reported
    // as user edits.
    field.suppressCallbacks = true;
    String text = state.text;
    field.setText(text);
    // Saved selection offsets are clamped to the restored text; for example a selection of 12 on a
    // 10-character text becomes 10.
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
    // Presenters must return an unparented view; adding an attached view to the container would
    // throw later with a less clear cause.
    if (presentedRoot.getParent() != null) {
      throw new IllegalStateException(
          "A native field presenter returned an attached root view.");
    }

    nativeField = field;
    nativeFieldRoot = presentedRoot;
    activeView = field;
    ensureRootContainer();
    rootContainer.addView(presentedRoot);
    anchorDockedField(keyboardHeight);

    // A composition cannot be restored into a read-only field, so read-only is lifted until the
    // composing spans are back and set again below.
    if (context.readOnly && state.compositionActive) {
      field.setReadOnly(false);
    }
    // An input connection is created before composing spans are restored, because composition
    // state lives on the connection.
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
      // The selection is set again because restoring composing spans can move it.
      field.setSelection(
          clamp(state.selectionStart, 0, field.length()),
          clamp(state.selectionEnd, 0, field.length()));
    } finally {
      suppressNativeEvents = previousSuppression;
    }
    field.setReadOnly(context.readOnly);
    if (context.readOnly) {
      // A read-only field drops the connection created above so the IME cannot edit it.
      field.inputConnection = null;
    }
    field.suppressCallbacks = false;
    // The mapping text matches the restored text, so later edits are measured against what the
    // field now shows.
    nativeMappingText = text;

    field.requestFocus();
    startKeyboardListener();
  }

  private void rebindTransparentField(
      int inputType, int imeOptions, boolean showKeyboard) {
    overrideSoftInputAdjust();

    KeyReceiverView keyView = new KeyReceiverView(
        activity, this, transparentSessionId, transparentEpoch,
        inputType, imeOptions, sharedEditable);
    ensureRootContainer();
    // The key receiver is a 1x1 view at the bottom start corner; it only needs focus and an input
    // connection, not visible space.
    FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(1, 1);
    params.gravity = Gravity.START | Gravity.BOTTOM;
    rootContainer.addView(keyView, params);
    activeView = keyView;
    transparentShowKeyboard = showKeyboard;
    applyPendingRectIfPossible();
    // The pending rect is applied once now and once after layout, since the view may not have a
    // size until it is laid out.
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
    // Only -1 (authoritative) or a real nonnegative revision are valid; anything lower is a caller
    // error.
    if (sourceNativeRevision < -1) {
      throw new IllegalArgumentException(
          "sourceNativeRevision must be -1 or a native revision.");
    }
    // Reconciles for another session, a non-native field or an older authority revision are
    // ignored.
    if (!isNativeField || nativeSessionId != sessionId || nativeField == null
        || authorityRevision < this.authorityRevision) {
      return;
    }

    ReplicaOperation acknowledged = null;
    NativeFieldEvent authoritative = null;
    if (sourceNativeRevision >= 0) {
      if (inFlightNativeEvent == null) {
        // Without an in-flight event, an acknowledgement for an already passed revision is stale
        // and ignored; one beyond the current revision cannot be matched.
        if (sourceNativeRevision > nativeRevision) {
          throw new IllegalStateException(
              "A native field acknowledgement has no pending event.");
        }
        return;
      }
      // A revision older than the in-flight event is a stale duplicate; a newer one means
      // acknowledgements arrived out of order.
      if (sourceNativeRevision != inFlightNativeEvent.revision) {
        if (sourceNativeRevision >= inFlightNativeEvent.revision) {
          throw new IllegalStateException(
              "Native field acknowledgements must be ordered.");
        }
        return;
      }
      // The in-flight event always belongs to the oldest retained operation, so the queue head is
      // the one acknowledged.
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
    // A replay tail exists when operations queued after the acknowledged one still need to be
    // reapplied on top of the authoritative text.
    boolean hasReplayTail = acknowledged != null && nativeOperations.size() > 1;
    nativeField.suppressCallbacks = true;
    try {
      if (text != null) {
        Editable editable = nativeField.getText();
        // Dropping an active composition counts as a text change even when the characters match,
        // so the IME is restarted to forget it.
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
              && authoritative.kind == 1
              && authoritative.phase == 0;
      // The incoming selection is applied when text was replaced, or when no later operation and
      // no authoritative selection event would supersede it.
      if (text != null || (!hasReplayTail && !authoritativeSelection)) {
        int length = nativeField.length();
        nativeField.setSelection(
            clamp(selectionStart, 0, length),
            clamp(selectionEnd, 0, length));
      }
    } finally {
      nativeField.suppressCallbacks = false;
    }

    // Replay needs new text to rebase on; with no text the retained operations already apply to
    // the current field contents.
    if (text != null && acknowledged != null && hasReplayTail) {
      replayNativeOperationsAfter(acknowledged);
    }
    // The acknowledged operation is dropped only once all its events are settled; it must still be
    // at the queue head, or the ordering is broken.
    if (acknowledged != null && acknowledged.events.isEmpty()) {
      if (nativeOperations.peekFirst() != acknowledged) {
        throw new IllegalStateException("Native field operation ordering was corrupted.");
      }
      nativeOperations.removeFirst();
    }
    if (inputProducerFrozen) {
      captureFrozenNativeState();
    }
    // A text change restarts the IME connection so it does not keep offsets from the replaced
    // text.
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
      int replaceEnd,
      String text,
      int selectionStart,
      int selectionEnd,
      String baseText,
      int baseSelectionStart,
      int baseSelectionEnd) {
    // While the producer is frozen the edit is reverted to the frozen state and not reported.
    if (inputProducerFrozen) {
      restoreFrozenNativeState();
      return;
    }
    // Operation type 7: applied raw edit.
    ReplicaOperation operation =
        new ReplicaOperation(
            7,
            replaceStart,
            replaceEnd,
            text);
    // The base text and selection describe the field before the edit, so the operation can be
    // replayed on new authoritative text.
    operation.baseText = baseText;
    operation.baseSelectionStart = baseSelectionStart;
    operation.baseSelectionEnd = baseSelectionEnd;
    nativeOperations.addLast(operation);
    // The active operation is set during the send so events produced by it attach to this
    // operation; it is cleared even if sending throws.
    activeNativeOperation = operation;
    try {
      sendNativeEdit(
          replaceStart, replaceEnd, text, selectionStart, selectionEnd);
    } finally {
      activeNativeOperation = null;
    }
    drainNativeEvents();
  }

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
            8,
            selectionStart,
            selectionEnd,
            null);
    // Base text is captured only when earlier operations are still outstanding, since only then
    // may this selection need to be replayed.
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

  private synchronized void registerActivityLifecycle() {
    Activity currentActivity = UnityPlayer.currentActivity;
    if (currentActivity == null) return;
    Application application = currentActivity.getApplication();
    // Callbacks are registered once per application; a repeat call for the same application adds
    // no second listener.
    if (application == registeredApplication) return;
    registeredApplication = application;
    application.registerActivityLifecycleCallbacks(
        new Application.ActivityLifecycleCallbacks() {
          @Override public void onActivityCreated(
              Activity activity, Bundle savedInstanceState) {
          }

          @Override public void onActivityStarted(Activity activity) {
          }

          @Override public void onActivityResumed(Activity activity) {
            UniTextNativeInput owner = instance;
            // An activity is adopted only when it is Unity's current one and differs from the
            // bound activity.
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
            // Destruction of the bound activity starts a single pending rebind and freezes input
            // until the next activity is adopted.
            if (owner != null && owner.activity == activity
                && !owner.activityRebindPending) {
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
    // The system presenter id is reserved, so the built-in presenter always stays available.
    if ("system".equals(normalized)) {
      throw new IllegalArgumentException(
          "The system native field presenter cannot be replaced.");
    }
    UniTextNativeInput owner = instance;
    if (owner != null && owner.isNativeField) {
      NativeFieldPresentation presentation = owner.nativeFieldPresentation;
      // Replacing the presenter that draws the active field would leave its root managed by a
      // different presenter on update or destroy.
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

  private void relayoutSystemPresenterForContent() {
    if (nativeFieldPresenter != SYSTEM_PRESENTER || nativeFieldRoot == null || nativeField == null
        || rootContainer == null) return;
    layoutPresentedField(nativeFieldPresenter, nativeFieldRoot, nativeField, dockedFieldBottom);
  }

  private void releaseEmptyRootContainer() {
    if (rootContainer != null && rootContainer.getChildCount() == 0) {
      detachFromParent(rootContainer);
      rootContainer = null;
    }
  }

  private boolean removeDeferredActivityActions(int sessionId) {
    if (deferredActivityActions.isEmpty()) return false;
    boolean removed = false;
    // Actions for other sessions keep their original order; cancelled ones run their cancellation
    // hook instead of their action.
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
    // The deferred session id falls back to the active session and is then set to the last nonzero
    // session still queued.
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
      // Replayed operations clear their old events because replay generates fresh events against
      // the new text.
      operation.events.clear();
      subsequent.add(operation);
    }
    if (subsequent.isEmpty()) return;

    ReplicaInputConnection input = nativeField.inputConnection;
    replayingNativeOperations = true;
    try {
      for (ReplicaOperation operation : subsequent) {
        // Replay of an operation must not begin while another is active, or events would attach to
        // the wrong operation.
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

  private Context replicaContext() {
    Activity attached = activity;
    if (attached == null) {
      throw new IllegalStateException("A replica context requires an attached Activity.");
    }
    return new ContextThemeWrapper(
        attached,
        Build.VERSION.SDK_INT < 29
            ? android.R.style.Theme_DeviceDefault_Light
            : android.R.style.Theme_DeviceDefault_DayNight);
  }

  /** Reports a contained native-input fault for a positive session id. */
  private static void reportInputFault(int sessionId, int category, Throwable error) {
    // Session ids of zero or below have no receiver, so the fault is dropped.
    if (sessionId <= 0) return;
    String message = error.getClass().getName();
    if (error.getMessage() != null && !error.getMessage().isEmpty()) {
      message += ": " + error.getMessage();
    }
    try {
      sendRequiredMessage(
          "OnNativeInputFault", sessionId + String.valueOf((char) 31) + category
              + String.valueOf((char) 31) + message);
    } catch (Throwable delivery) {
      Log.e("UniText", "Native input fault reporting failed.", delivery);
    }
  }

  private static boolean reportsEdit(String methodName) {
    // Key-down and text-action messages are not edits; every other method name is treated as
    // reporting an edit.
    return !methodName.equals("OnKeyDown") && !methodName.equals("OnTextAction");
  }

  private static UniTextNativeInput requireCurrent() {
    UniTextNativeInput owner = current();
    if (owner == null) throw new IllegalStateException("UniText native input is not initialized.");
    return owner;
  }

  private static String requireManagedPresenterId(String presenterId) {
    // Ids must be nonempty and without leading or trailing whitespace; " a" is rejected, not
    // trimmed.
    if (presenterId == null || presenterId.isEmpty() || !presenterId.equals(presenterId.trim())) {
      throw new IllegalArgumentException(
          "Managed native field presenter ids must be nonempty and normalized.");
    }
    return presenterId;
  }

}
