package com.valdelix.input;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.method.KeyListener;
import android.text.method.PasswordTransformationMethod;
import android.text.method.SingleLineTransformationMethod;
import android.text.method.TransformationMethod;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.EditText;
import android.widget.TextView;
import java.util.Arrays;

public final class UniTextNativeInput {

    private static final class ReplicaInputConnection extends InputConnectionWrapper {
        private final ReplicaEditText editor;

        ReplicaInputConnection(InputConnection target, ReplicaEditText editor) {
            super(target, false);
            this.editor = editor;
        }

        /**
         * The replaced range is the composing span when one exists; otherwise it is the selection,
         * normalised so start is the lower bound even when the selection runs backwards.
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

        private String currentCompositionText() {
            Editable text = editor.getText();
            int start = BaseInputConnection.getComposingSpanStart(text);
            int end = BaseInputConnection.getComposingSpanEnd(text);
            // Falls back to the stored composition text when the editable has no non-empty
            // composing span.
            return start >= 0 && end > start ? text.subSequence(start, end).toString() : editor.compositionText;
        }

        /**
         * Starts tracking a composition at the existing composing span, or at the selection when
         * there is none; it does nothing if a composition is already active.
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
            // A committed return is turned into the field's return-key action instead of inserted
            // text.
            if (editor.reportsCommittedReturn(text)) {
                editor.performAction(editor.returnKeyAction(), 0);
                return true;
            }
            // IME edits are routed through the owner as numbered operations (0 compose, 1 region,
            // 2 commit, 3 finish, 4 delete, 5 select, 10 code-point delete), which later invoke
            // the matching apply method.
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    2, newCursorPosition, 0, text != null ? text.toString() : ""), this);
        }

        boolean applyCommitText(CharSequence text, int newCursorPosition) {
            // The composition state and replaced range are read before the commit, because
            // super.commitText clears the composing span and moves the selection.
            boolean compositionActive = editor.compositionActive;
            int start = replacementStart();
            int length = replacementLength();
            // Callbacks are suppressed while the wrapped connection edits, so the text watcher
            // does not report the same change a second time; the finally block clears the flag
            // even if the call throws.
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
                // With no composition, the edit is sent as a replace of start/length with the new
                // text and the selection after the commit.
                editor.owner.sendNativeEdit(start, length, value,
                        editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            }
            return result;
        }

        @Override
        public boolean setComposingText(CharSequence text, int newCursorPosition) {
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    0, newCursorPosition, 0, text != null ? text.toString() : ""), this);
        }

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
                    1, start, end, null), this);
        }

        boolean applySetComposingRegion(int start, int end) {
            // A region other than the active composition first commits the current composition, so
            // two compositions never overlap.
            if (editor.compositionActive && !isComposingRegion(editor.getText(), start, end)) {
                editor.commitActiveComposition();
            }
            // Start and end may come in either order; the composition uses the lower bound and the
            // absolute length.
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
                    3, 0, 0, null), this);
        }

        boolean applyFinishComposingText() {
            // The text is read before finishing, since super.finishComposingText removes the
            // composing span it comes from.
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
                    4, beforeLength, afterLength, null), this);
        }

        boolean applyDeleteSurroundingText(int beforeLength, int afterLength) {
            // Outside a composition, the deletion goes straight through and is reported by the
            // regular text-change path.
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
                    10, beforeLength, afterLength, null), this);
        }

        boolean applyDeleteSurroundingTextInCodePoints(int beforeLength, int afterLength) {
            Editable text = editor.getText();
            int start = Math.min(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            int end = Math.max(editor.getSelectionStartSafe(), editor.getSelectionEndSafe());
            // Code-point counts are converted to UTF-16 units around the selection edges, so a
            // surrogate pair counts as one code point but deletes two chars.
            return applyDeleteSurroundingText(codePointUnitsBefore(text, start, beforeLength),
                    codePointUnitsAfter(text, end, afterLength));
        }

        @Override
        public boolean setSelection(int start, int end) {
            return editor.owner.performNativeOperation(new ReplicaOperation(
                    5, start, end, null), this);
        }

        boolean applySetSelection(int start, int end) {
            editor.suppressCallbacks = true;
            boolean result;
            try {
                result = super.setSelection(start, end);
            } finally {
                editor.suppressCallbacks = false;
            }
            // A selection change with no composition is reported directly; one that moves out of
            // the composition commits it; one that stays inside updates it.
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
        public boolean performEditorAction(int event) {
            editor.performAction(ReplicaEditText.mapEditorAction(event));
            return true;
        }

        @Override
        public boolean performContextMenuAction(int event) {
            String action = ReplicaEditText.contextAction(event);
            if (action == null) {
                return super.performContextMenuAction(event);
            }
            // When copying is disallowed, copy and cut are consumed as handled without doing
            // anything.
            if (!editor.copyAllowed
                    && (event == android.R.id.copy || event == android.R.id.cut)) {
                return true;
            }
            editor.performAction(action);
            return true;
        }
    }
    public interface NativeFieldPresenter {
        View create(Activity activity, EditText owner, NativeFieldContext context,
                NativeFieldPresentation presentation);

        void update(View view, EditText owner, NativeFieldContext context,
                NativeFieldPresentation presentation);

        void layout(View view, EditText owner, int x, int y, int width, int height, int slotCount);

        void destroy(View view, EditText owner);
    }

    public static final class NativeFieldPresentation {
        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        public String getPresenterId() { return presenterId; }
        public String getPlaceholder() { return placeholder; }
        public String getIdentifier() { return identifier; }
        public String getPresenterData() { return presenterData; }

        private NativeFieldPresentation(String presenterId, String placeholder, String identifier,
                String presenterData) {
            // Null text fields become empty strings; the presenter id has to pass
            // requireManagedPresenterId.
            this.presenterId = requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }

    private static final class ReplicaEditText extends EditText implements TextWatcher,
            TextView.OnEditorActionListener {
        private static final InputFilter[] NO_FILTERS = new InputFilter[0];
        private static final String SYNTHESIZED_PASSWORD_HINT = "passwordAuto";
        private static final int PASTE_PLAIN_TEXT_ID = systemId("pasteAsPlainText");
        private static final int UNDO_ID = systemId("undo");
        private static final int REDO_ID = systemId("redo");

        private final UniTextNativeInput owner;
        private final ActionMode.Callback selectionActionModeCallback;
        private KeyListener editableKeyListener;
        private ReplicaInputConnection inputConnection;
        private ActionMode selectionActionMode;
        private boolean readOnly;
        private boolean suppressCallbacks;
        private boolean semanticsConfigured;
        private boolean semanticReadOnly;
        private boolean semanticPasswordMode;
        private boolean semanticWraps;
        private boolean semanticAcceptsNewlines;
        private int semanticInputType;
        private int semanticEffectiveInputType;
        private int semanticImeOptions;
        private int semanticReturnKey;
        private boolean semanticCopyAllowed;
        private int semanticAutofillHint;
        private ReplicaState presenterMutationState;
        private int previousSelectionStart;
        private int previousSelectionEnd;
        private boolean compositionActive;
        private int compositionStart;
        private int compositionLength;
        private String compositionText = "";
        private boolean copyAllowed = true;
        private boolean rawEditObserved;
        private int changeStart;
        private int changeLength;
        private String changeText = "";
        private String rawBeforeText;
        private int rawBeforeSelectionStart;
        private int rawBeforeSelectionEnd;

        ReplicaEditText(Context activity, UniTextNativeInput owner) {
            super(activity, null, android.R.attr.editTextStyle);
            this.owner = owner;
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
                    // Only the tracked mode is cleared, so ending an older mode does not forget a
                    // newer one.
                    if (selectionActionMode == mode) {
                        selectionActionMode = null;
                    }
                }
            };
            setCustomSelectionActionModeCallback(selectionActionModeCallback);
        }

        /**
         * When copying is disallowed, copy and cut are removed from both the newly created and the
         * re-prepared selection menus.
         */
        private void applyCopyPolicy(Menu menu) {
            if (copyAllowed) {
                return;
            }
            menu.removeItem(android.R.id.copy);
            menu.removeItem(android.R.id.cut);
        }

        private void setReadOnly(boolean readOnly) {
            this.readOnly = readOnly;
            if (readOnly) {
                // Dropping the connection stops a stale IME session from feeding edits into a
                // read-only field.
                inputConnection = null;
                setKeyListener(null);
                setTextIsSelectable(true);
                setFocusable(true);
                setFocusableInTouchMode(true);
                setShowSoftInputOnFocus(false);
            } else {
                setTextIsSelectable(false);
                setKeyListener(editableKeyListener);
                // setRawInputType restores the stored type without rebuilding the key listener
                // that was just reinstated.
                setRawInputType(semanticEffectiveInputType);
                setFocusable(true);
                setFocusableInTouchMode(true);
                setShowSoftInputOnFocus(true);
            }
        }

        private void applyInputTraits(int inputType, boolean wraps, boolean allowNewlines,
                boolean passwordMode) {
            setTextIsSelectable(false);
            if (editableKeyListener != null) {
                setKeyListener(editableKeyListener);
            }
            setInputType(inputType);
            setHorizontallyScrolling(!wraps);
            // Single-line fields are capped at one line; multi-line fields have no line limit.
            setMaxLines(allowNewlines ? Integer.MAX_VALUE : 1);
            // The key listener is captured again after setInputType, because setInputType can
            // replace it; setReadOnly(false) later restores this instance.
            editableKeyListener = getKeyListener();
            if (editableKeyListener == null) {
                throw new IllegalStateException("A writable native field has no KeyListener.");
            }
            setTransformationMethod(expectedTransformation(passwordMode, allowNewlines));
            // The effective type is read back from the widget rather than taken from the argument,
            // so the canonical check compares against what the widget actually kept.
            semanticEffectiveInputType = getInputType();
        }

        private void beginPresenterMutationCapture(ReplicaState state) {
            // Only one presenter callback may be captured at a time; a nested capture would
            // overwrite the outer snapshot.
            if (presenterMutationState != null) {
                throw new IllegalStateException("Native field presenter callbacks cannot nest.");
            }
            presenterMutationState = state;
        }

        private void endPresenterMutationCapture(ReplicaState state) {
            // End must receive the same state object that begin stored; a mismatch means begin and
            // end calls were interleaved.
            if (presenterMutationState != state) {
                throw new IllegalStateException("Native field presenter callback ordering was corrupted.");
            }
            presenterMutationState = null;
        }

        /**
         * Enter counts as a return key only when the field is editable, callbacks are not
         * suppressed, and no IME composition is open, so Enter inside a composition is left to the
         * IME.
         */
        private boolean reportsReturnKey(int keyCode) {
            return (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_NUMPAD_ENTER)
                    && owner != null && !suppressCallbacks && !readOnly
                    && BaseInputConnection.getComposingSpanStart(getText()) < 0;
        }

        private static boolean isSupportedAction(String action) {
            return "submit".equals(action) || "return".equals(action) || "done".equals(action)
                    || "next".equals(action) || "previous".equals(action) || "cancel".equals(action)
                    || "undo".equals(action) || "redo".equals(action) || "copy".equals(action)
                    || "cut".equals(action) || "paste".equals(action) || "pastePlain".equals(action);
        }

        /**
         * Unspecified and none map to "return"; every other action, including unknown codes, maps
         * to "submit".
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
            // These ids resolve to 0 on platforms that lack them, so 0 is never matched.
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
         * Modifier bit mask: shift 1, ctrl 2, alt 4, meta 8. For example ctrl+shift gives 3. A
         * null event gives 0.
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
            // Drops the synthesized password hint so only hints the field was given are compared.
            // With hints {"passwordAuto","username"} the result is {"username"}; if only the
            // synthesized hint is present the result is null.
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
            // Returns the original array when nothing was filtered out, so no copy is made.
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

        private boolean hasCanonicalInputType(boolean readOnly) {
            return getInputType() == (readOnly ? InputType.TYPE_NULL : semanticEffectiveInputType);
        }

        private boolean hasCanonicalKeyListener(boolean readOnly) {
            return readOnly
                    ? getKeyListener() == null
                    : editableKeyListener != null && getKeyListener() == editableKeyListener;
        }

        private static TransformationMethod expectedTransformation(boolean passwordMode, boolean acceptsNewlines) {
            if (passwordMode) {
                return PasswordTransformationMethod.getInstance();
            }
            // Multi-line text gets no transformation; single-line text gets the single-line
            // method, which shows newlines as spaces. Password mode takes priority over both.
            return acceptsNewlines ? null : SingleLineTransformationMethod.getInstance();
        }

        private boolean hasExpectedTransformation(boolean passwordMode, boolean acceptsNewlines) {
            return getTransformationMethod() == expectedTransformation(passwordMode, acceptsNewlines);
        }

        @TargetApi(Build.VERSION_CODES.O)
        private boolean hasExpectedAutofillPolicy() {
            // Autofill does not exist before API level O, so older devices always pass this check.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
                return true;
            }
            String[] hints = assignedAutofillHints();
            // A negative hint means autofill is left automatic with no hints; zero means autofill
            // is turned off; a positive value needs exactly one hint matching the resolved name.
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
         * Throws when the widget's live traits or the replica state drift from the configured
         * semantics, such as after a presenter callback.
         */
        private void validateSemantics(ReplicaState state, ReplicaInputConnection connection) {
            // In read-only mode the expected input type is TYPE_NULL and the key listener must be
            // null; otherwise both must match what applyInputTraits last recorded.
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
            // Read-only fields must be selectable and must not show the soft keyboard on focus;
            // editable fields are the reverse. The field must stay enabled, focusable and
            // long-clickable in both modes.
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
            // Filters must be empty because the field keeps no input filters of its own; any
            // filter here came from outside the configured state.
            if (getFilters().length != 0
                    || copyAllowed != semanticCopyAllowed
                    || !hasExpectedAutofillPolicy()) {
                throw new IllegalStateException(String.format(
                        "Replica behavior policy diverged from the configured state: filters=%d, copyAllowed=%b expected=%b, autofillHint=%d, %s",
                        getFilters().length, copyAllowed, semanticCopyAllowed, semanticAutofillHint,
                        describeAutofillState()));
            }
            // Text is compared only when the snapshot captured it (null skips it); selection,
            // composing spans, composition fields and the live connection must all match exactly,
            // or a presenter callback is treated as having mutated the replica.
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

    }
}
