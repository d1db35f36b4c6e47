package com.valdelix.input;
import android.graphics.Typeface;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.EditText;
import android.widget.TextView;

/**
 * Routes Android IME input for a native field through a hidden editable replica.
 */
public final class UniTextNativeInput {
    private ReplicaOperation activeNativeOperation;
    private View activeView;
    private boolean inputProducerFrozen;
    private boolean isNativeField;
    private ReplicaEditText nativeField;
    private NativeFieldContext nativeFieldContext;
    private String nativeMappingText;
    private int nativeSessionId;

    /**
     * Semantic settings of one native field session.
     */
    public static final class NativeFieldContext {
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
     * Hidden editable field whose text, selection and composition are reported
     * to the owner.
     */
    private static final class ReplicaEditText extends EditText
            implements TextWatcher, TextView.OnEditorActionListener {
        private static final InputFilter[] NO_FILTERS = new InputFilter[0];

        private final UniTextNativeInput owner;

        private ReplicaInputConnection inputConnection;
        private ReplicaState presenterMutationState;

        private boolean suppressCallbacks;
        private boolean readOnly;

        private int changeStart;
        private int changeLength;
        private String changeText = "";

        private boolean semanticsConfigured;
        private int semanticInputType;
        private int semanticImeOptions;
        private int semanticAutofillHint;
        private boolean semanticWraps;
        private boolean semanticAcceptsNewlines;
        private int semanticReturnKey;
        private boolean semanticReadOnly;
        private boolean semanticCopyAllowed;
        private boolean semanticPasswordMode;

        private boolean rawEditObserved;
        private String rawBeforeText;
        private int rawBeforeSelectionStart;
        private int rawBeforeSelectionEnd;
        private int previousSelectionStart;
        private int previousSelectionEnd;

        private boolean compositionActive;
        private int compositionStart;
        private int compositionLength;
        private String compositionText = "";

        private boolean copyAllowed = true;

        private ActionMode selectionActionMode;
        private final ActionMode.Callback selectionActionModeCallback;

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
            // The caller's suppression flag is saved and restored rather than cleared, so a nested
            // call made while callbacks are already suppressed leaves them suppressed on return.
            boolean wasSuppressed = suppressCallbacks;
            suppressCallbacks = true;
            try {
                boolean repaired = false;
                // Any change to the traits that shape the input type forces the traits to be
                // reapplied, and so does the first call, because nothing has been applied yet.
                boolean inputTypeChanged = !semanticsConfigured
                        || semanticInputType != inputType
                        || semanticWraps != wraps
                        || semanticAcceptsNewlines != acceptsNewlines
                        || semanticPasswordMode != passwordMode;
                // This only applies after the first call: it detects input type, key listener or
                // transformation that something else changed since the cached semantics were
                // applied.
                boolean textControlChanged = semanticsConfigured
                        && (!hasCanonicalInputType(semanticReadOnly)
                        || !hasCanonicalKeyListener(semanticReadOnly)
                        || !hasExpectedTransformation(semanticPasswordMode, isMultiLineControl()));
                boolean imeChanged = !semanticsConfigured
                        || semanticImeOptions != imeOptions
                        || getImeOptions() != imeOptions;
                // The live view flags are compared as well as the cached value, so a view that was
                // disabled or made unfocusable from outside gets repaired even when the requested
                // mode is unchanged.
                boolean modeChanged = !semanticsConfigured
                        || semanticReadOnly != readOnly
                        || this.readOnly != readOnly
                        || isTextSelectable() != readOnly
                        || getShowSoftInputOnFocus() == readOnly
                        || !isEnabled()
                        || !isFocusable()
                        || !isFocusableInTouchMode()
                        || !isLongClickable();

                // The cache is written before anything is applied, so isMultiLineControl() below
                // already sees the new wraps and acceptsNewlines values.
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
                // setReadOnly is also rerun after the input type is reapplied, because reapplying
                // the traits can reset the key listener and editability that read-only mode
                // depends on.
                if (modeChanged || inputTypeChanged || textControlChanged) setReadOnly(readOnly);
                if (!isEnabled()) setEnabled(true);
                if (!isFocusable()) setFocusable(true);
                if (!isFocusableInTouchMode()) setFocusableInTouchMode(true);
                if (!isLongClickable()) setLongClickable(true);

                // The listeners, callback and filters are set on every call, so a replacement
                // installed elsewhere never survives the next enforcement.
                setOnKeyListener(null);
                setOnEditorActionListener(this);
                setCustomSelectionActionModeCallback(selectionActionModeCallback);
                // Any input filter could make the replica's text differ from the text the engine
                // sent, so the field always runs with none.
                if (getFilters().length != 0) setFilters(NO_FILTERS);
                setCopyAllowed(copyAllowed);
                if (!hasExpectedAutofillPolicy()) {
                    applyAutofillPolicy(this, autofillHint);
                }

                // The flags computed above count as repairs even when the traits were only being
                // applied for the first time.
                repaired |= inputTypeChanged || textControlChanged || imeChanged || modeChanged;

                // A null state text means the current text is kept as it is.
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
                // The local composition fields are copied from the state even when the spans
                // already matched, so both sides agree after the call.
                compositionActive = state.compositionActive;
                compositionStart = state.compositionStart;
                compositionLength = state.compositionLength;
                compositionText = state.compositionText;

                // The requested selection is clamped to the text that is really present. For
                // example, state selection 3..12 on a 10-character text becomes 3..10.
                int length = getText().length();
                int start = clamp(state.selectionStart, 0, length);
                int end = clamp(state.selectionEnd, 0, length);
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

                // The mapping text is only published while this replica is still the owner's
                // current native field.
                if (state.text != null && owner != null
                        && owner.nativeField == this) {
                    owner.nativeMappingText = state.text;
                }
                // Runs while callbacks are still suppressed, before the caller's flag is restored.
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
            // Re-enforcing needs the cached settings of an earlier configureSemantics call.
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
            // Read-only fields get no connection at all, which matches onCheckIsTextEditor
            // returning false.
            if (readOnly) return null;
            InputConnection inner = super.onCreateInputConnection(outAttrs);
            // Keep the IME out of fullscreen mode.
            outAttrs.imeOptions |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
            // The wrapper is cached, so later edit routing uses the connection that the IME really
            // holds.
            inputConnection = inner == null
                    ? null : new ReplicaInputConnection(inner, this);
            return inputConnection;
        }

        @Override
        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
            // Returning true even when nothing is performed keeps the default editor-action
            // handling from running.
            if (owner == null || suppressCallbacks) return true;
            // Only the key-down of a key-driven editor action is performed.
            if (event != null && event.getAction() != KeyEvent.ACTION_DOWN) return true;
            performAction(mapEditorAction(actionId), mapModifiers(event));
            return true;
        }

        /**
         * A reported return key is turned into the field's return action
         * instead of editing the text.
         */
        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Any other key goes through normal EditText handling.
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
                // The back key is still passed on afterwards, so the system can also hide the IME
                // or leave the view.
                performAction("cancel");
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public boolean onKeyShortcut(int keyCode, KeyEvent event) {
            if (event.isCtrlPressed() || event.isMetaPressed()) {
                String id = shortcutAction(keyCode, event.isShiftPressed());
                if (id != null) {
                    // When copying is not allowed, copy and cut shortcuts are consumed without
                    // effect, so the default clipboard handling never sees them.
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
            // The matching key-up is consumed as well, because onKeyDown already turned the
            // key-down into an action.
            if (reportsReturnKey(keyCode)) return true;
            return super.onKeyUp(keyCode, event);
        }

        boolean reportsCommittedReturn(CharSequence value) {
            // Only a single committed newline with no composition pending counts as a return. Text
            // that contains a newline among other characters is an ordinary edit.
            return value != null && value.length() == 1 && value.charAt(0) == '\n'
                    && owner != null && !suppressCallbacks && !readOnly
                    && BaseInputConnection.getComposingSpanStart(getText()) < 0;
        }

        @Override
        protected void onSelectionChanged(int selStart, int selEnd) {
            super.onSelectionChanged(selStart, selEnd);
            // A negative value, meaning there is no selection, is reported as 0.
            int start = Math.max(0, selStart);
            int end = Math.max(0, selEnd);
            int priorStart = previousSelectionStart;
            int priorEnd = previousSelectionEnd;
            // The previous selection is updated before the early return, so the next
            // applied-selection record always starts from the last real selection, even one that
            // was suppressed.
            previousSelectionStart = start;
            previousSelectionEnd = end;
            // Selection moves during a composition are not reported on their own.
            if (suppressCallbacks || owner == null || owner.nativeField != this
                    || compositionActive) return;
            if (owner.activeNativeOperation != null) {
                owner.sendNativeSelection(start, end);
            } else {
                owner.recordAppliedSelection(priorStart, priorEnd, start, end);
            }
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            // These values are overwritten by onTextChanged, which also captures the inserted
            // text.
            changeStart = start;
            changeLength = count;
            if (presenterMutationState != null) presenterMutationState.captureText(s);
            // Edits with no active native operation are recorded as raw edits, and
            // afterTextChanged needs this before-state to do that.
            if (!suppressCallbacks && owner != null && owner.activeNativeOperation == null) {
                // Remember the source state of an edit that no native operation owns.
                String rawMappingText = owner.hasOutstandingNativeOperation()
                        ? owner.captureNativeMappingText(s) : null;
                rawEditObserved = true;
                rawBeforeText = rawMappingText;
                rawBeforeSelectionStart = getSelectionStartSafe();
                rawBeforeSelectionEnd = getSelectionEndSafe();
            }
            // The mapping text goes stale once the text starts to change. configureSemantics sets
            // it again.
            if (owner != null && owner.nativeField == this) {
                owner.nativeMappingText = null;
            }
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
            changeStart = start;
            changeLength = before;
            changeText = count > 0
                    ? s.subSequence(start, start + count).toString() : "";
        }

        @Override
        public void afterTextChanged(Editable s) {
            // Relayout happens for every content change, including suppressed ones, so the
            // presenter follows text that the engine wrote as well.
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
                // A raw edit requires the before-state from beforeTextChanged. Reaching this point
                // without it means the change notifications were not paired.
                if (!rawEditObserved) {
                    throw new IllegalStateException(
                            "An unowned native edit has no source state.");
                }
                owner.recordAppliedRawEdit(changeStart, changeLength, changeText,
                        selectionStart, selectionEnd, rawBeforeText,
                        rawBeforeSelectionStart, rawBeforeSelectionEnd);
                // The before-state is consumed, so each raw edit needs its own beforeTextChanged.
                rawBeforeText = null;
                rawEditObserved = false;
            }
        }

        /** Commits a running composition before the action is sent. */
        void applyAction(String id, int modifiers) {
            // A running composition is committed first, so the engine receives the composed text
            // before the action.
            boolean wasComposing = compositionActive;
            if (wasComposing) {
                commitActiveComposition();
            }
            owner.sendNativeAction(id, modifiers);
            // The IME is restarted only outside replay, because its connection no longer matches
            // the removed composing spans.
            if (wasComposing && !owner.replayingNativeOperations) {
                owner.restartNativeFieldInput();
            }
        }

        @Override
        public boolean onTextContextMenuItem(int id) {
            String action = contextAction(id);
            if (action == null) return super.onTextContextMenuItem(id);
            // Same rule as the shortcut path: copy and cut menu items do nothing when copying is
            // not allowed.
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
            if (semanticReturnKey == 4) return "next";
            if (semanticReturnKey == 5) return "previous";
            return "return";
        }

        void performAction(String id, int modifiers) {
            // Actions coming from a replica that the owner has already replaced are dropped.
            if (owner.nativeField != this) return;
            ReplicaOperation operation = new ReplicaOperation(6, modifiers, 0, id);
            owner.performNativeOperation(operation, inputConnection);
        }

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
            // A missing or reversed span means the IME dropped the composition without committing
            // it.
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
            // The caret is made relative to the composition and clamped to it. For example, span
            // start 4, selection end 7 and composed text "abcde" give cursor 3.
            int cursor = clamp(
                    getSelectionEndSafe() - compositionSpanStart,
                    0, compositionText.length());
            // The start and length reported are the ones recorded when the composition began, not
            // those of the current span.
            owner.sendNativeComposition(0, compositionStart, compositionLength,
                    compositionText, cursor);
        }

        void beginComposition(int start, int length) {
            if (compositionActive) return;
            compositionActive = true;
            compositionStart = Math.max(0, start);
            compositionLength = Math.max(0, length);
        }

        void commitComposition(String commitText) {
            if (!compositionActive) return;
            int start = compositionStart;
            int length = compositionLength;
            // The state is cleared before reporting, so onSelectionChanged during the edit is no
            // longer blocked by compositionActive.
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
            // If the span is already gone, the last reported composed text is used.
            String value = activeStart >= 0 && activeEnd >= activeStart
                    ? text.subSequence(activeStart, activeEnd).toString()
                    : compositionText;
            // Removing the spans must not be reported as a text or selection change, because the
            // commit below reports the edit itself.
            suppressCallbacks = true;
            try {
                BaseInputConnection.removeComposingSpans(text);
            } finally {
                suppressCallbacks = false;
            }
            commitComposition(value);
        }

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
            // Same as the commit path, but the composed text is dropped instead of committed.
            suppressCallbacks = true;
            try {
                BaseInputConnection.removeComposingSpans(getText());
            } finally {
                suppressCallbacks = false;
            }
            cancelComposition();
        }

        int getSelectionStartSafe() {
            return Math.max(0, getSelectionStart());
        }

        int getSelectionEndSafe() {
            return Math.max(0, getSelectionEnd());
        }
    }

}
