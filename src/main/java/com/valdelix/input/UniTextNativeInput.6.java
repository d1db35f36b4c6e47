package com.valdelix.input;
import android.app.Activity;
import android.text.Editable;
import android.text.Selection;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Log;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.widget.EditText;

import com.unity3d.player.UnityPlayer;

import java.util.ArrayDeque;

public final class UniTextNativeInput {
    private static UniTextNativeInput instance;
    private volatile Activity activity;
    private volatile boolean activityRebindPending;
    private int deferredActivitySessionId;
    private boolean inputProducerFrozen;
    private boolean isNativeField;
    private ReplicaEditText nativeField;
    private int transparentEpoch;
    private UniTextInputConnection transparentInputConnection;
    private int transparentSessionId;
    private final ArrayDeque<DeferredActivityAction> deferredActivityActions = new ArrayDeque<>();
    private final StringBuilder clauseBuilder = new StringBuilder(256);

    public interface NativeFieldPresenter {
        View create(Activity activity, EditText editText, NativeFieldContext context,
                NativeFieldPresentation presentation);

        void destroy(View view, EditText editText);

        void layout(View view, EditText editText, int x, int y, int width, int height, int layoutFlags);

        void update(View view, EditText editText, NativeFieldContext context,
                NativeFieldPresentation presentation);
    }

    public static final class NativeFieldPresentation {
        private final String presenterId;
        private final String placeholder;
        private final String identifier;
        private final String presenterData;

        public String getIdentifier() {
            return identifier;
        }

        public String getPlaceholder() {
            return placeholder;
        }

        public String getPresenterData() {
            return presenterData;
        }

        public String getPresenterId() {
            return presenterId;
        }

        private NativeFieldPresentation(String presenterId, String placeholder, String identifier,
                String presenterData) {
            // The presenter id must pass requireManagedPresenterId. Null placeholder, identifier
            // and presenter data become empty strings.
            this.presenterId = UniTextNativeInput.requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }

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

        /**
         * Barrier events are never acknowledged. Every other kind is.
         */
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
            // A null text is stored as "", so consumers never see null.
            this.text = text == null ? "" : text;
            this.requestId = requestId;
        }
    }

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
        private String baseText;
        private int baseSelectionStart;
        private int baseSelectionEnd;
        private String baseCompositionText;
        private int baseCompositionCursor;

        private ReplicaOperation(int kind, int first, int second, String text) {
            this.kind = kind;
            this.first = first;
            this.second = second;
            // A null text is stored as "", so consumers never see null.
            this.text = text == null ? "" : text;
        }

        /**
         * Records the composing text and the cursor offset within it, so a later replacement can
         * restore both. The offset is clamped to the composing text's length.
         */
        private void captureCompositionBase(ReplicaEditText field) {
            if (!field.compositionActive) return;
            Editable editable = field.getText();
            int start = BaseInputConnection.getComposingSpanStart(editable);
            int end = BaseInputConnection.getComposingSpanEnd(editable);
            // A missing span (start of -1) or an inverted span leaves the base unset, so no
            // restore happens later.
            if (start < 0 || end < start) return;

            baseCompositionText = editable.subSequence(start, end).toString();
            baseCompositionCursor = clamp(field.getSelectionEndSafe() - start, 0, baseCompositionText.length());
        }

        /**
         * Only the kinds that carry absolute positions snapshot the text and selection, because
         * only they need mapPosition.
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
         * The replay runs in a fixed order: quiesce, then action, then raw edit, then applied
         * selection, then the operations that go through the InputConnection. Only the last group
         * requires a connection.
         */
        private void apply(UniTextNativeInput owner, ReplicaInputConnection connection, boolean beginsReplacement) {
            ReplicaEditText field = owner.nativeField;
            if (field == null) {
                throw new IllegalStateException("A native field operation has no active replica.");
            }

            if (kind == QUIESCE) {
                // A replacement that begins after the composition has been lost first restores the
                // captured composing text. The commit (first == 1) or cancel (first == 2) then
                // acts on the same composition the IME last saw.
                if (beginsReplacement && baseCompositionText != null && !field.compositionActive) {
                    if (connection == null) {
                        throw new IllegalStateException("A queued quiesce has no InputConnection.");
                    }
                    owner.restoreNativeComposition(connection, baseCompositionText, baseCompositionCursor);
                }
                if (first == 1 && field.compositionActive) {
                    field.commitActiveComposition();
                } else if (first == 2 && field.compositionActive) {
                    field.applyCompositionCancel();
                }
                // The barrier is sent even when no composition was active, so the receiver still
                // sees the quiesce point.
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

            // A raw edit counts as handled even when no replacement begins, so it never falls
            // through to the InputConnection switch.
            if (kind == RAW_EDIT) {
                handled = true;
                if (beginsReplacement) {
                    // The raw edit's range was recorded against the base text. Both ends are
                    // remapped onto the current text, and the end is clamped to be no less than
                    // the start.
                    int mappedStart = mapPosition(baseText, field.getText(), first, baseSelectionEnd, field.getSelectionEndSafe());
                    int mappedEnd = mapPosition(baseText, field.getText(), first + second, baseSelectionEnd, field.getSelectionEndSafe());
                    int start = clamp(mappedStart, 0, field.length());
                    int end = clamp(mappedEnd, start, field.length());
                    // Callbacks are suppressed during the direct edit, so only the single
                    // sendNativeEdit below reports it.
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

            if (connection == null) {
                throw new IllegalStateException("A queued IME operation has no InputConnection.");
            }
            // Set-composing-text, set-composing-region and commit-text create or replace the
            // composition themselves, so restoring the old one first would be overwritten or would
            // be committed by mistake.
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
            // With no captured base text there is nothing to compare, so the position is only
            // clamped to the current length.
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
            // The suffix limit excludes the matched prefix so that the two scans never count the
            // same character twice when one text contains the other.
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
            // The clamp keeps a middle position from landing inside the prefix or suffix, whatever
            // the cursor delta works out to.
            return clamp(newCursor + position - oldCursor, prefix, newLength - suffix);
        }
    }

    private static final class DeferredActivityAction {
        private final int sessionId;
        private final Runnable action;
        private final Runnable cancellation;

        /**
         * The cancellation is optional and runs only when one was supplied.
         */
        private void cancel() {
            if (cancellation != null) cancellation.run();
        }

        private DeferredActivityAction(
                int sessionId,
                Runnable action,
                Runnable cancellation) {
            this.sessionId = sessionId;
            this.action = action;
            this.cancellation = cancellation;
        }
    }

    /**
     * The presenter may wrap the EditText but must hand back an unattached root that still
     * contains it. Callbacks stay suppressed and presenter mutations are captured throughout, so
     * the presenter cannot leave the field's semantics changed.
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
            // This is checked again after capture ends because update may have rearranged the
            // hierarchy.
            if (!containsView(view, text) || view.getParent() != null) {
                throw new IllegalStateException("A native field presenter changed the presented view hierarchy.");
            }
            // The field's semantics are re-applied from the captured state, keeping the typeface
            // the presenter chose.
            text.enforceSemantics(state, text.getTypeface());
            return view;
        } catch (Throwable e) {
            // Restore the field's semantics and tear down any partial presentation before rethrowing.
            try {
                // On failure the original typeface is restored instead. A restore error is only
                // logged, so the first failure is the one rethrown.
                text.enforceSemantics(state, state.typeface);
            } catch (Throwable restoreError) {
                Log.e("UniText", "Native field semantic restoration failed.", restoreError);
            }
            if (view != null) {
                detachFromParent(view);
                destroyPresentedField(presenter, view, text);
            }
            // The EditText is detached even without a view, because a presenter may have parented
            // it before failing.
            detachFromParent(text);
            throw propagate(e);
        } finally {
            // Restores the caller's suppression flag rather than clearing it, so nested
            // suppression still holds.
            text.suppressCallbacks = previousSuppressCallbacks;
        }
    }

    private void runWhenActivityReady(int sessionId, Runnable action) {
        runWhenActivityReady(sessionId, action, null);
    }

    /**
     * Actions always run on the UI thread. While an activity rebind is pending they are queued
     * instead, to be run or cancelled later.
     */
    private void runWhenActivityReady(
            int sessionId,
            Runnable action,
            Runnable cancellation) {

        Activity target = activity;
        // Falls back to Unity's current Activity when none is bound yet. Having neither is an
        // error rather than a silent drop.
        if (target == null) target = UnityPlayer.currentActivity;
        if (target == null) throw new IllegalStateException("Unity has no active Activity.");

        target.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (activityRebindPending) {
                    // A nonzero session id becomes the remembered deferred session. Actions queued
                    // with id 0 inherit the most recent one.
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

    private static class UniTextInputConnection extends BaseInputConnection {
        private int batchDepth;
        private ExtractedTextRequest extractMonitorRequest;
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
         * Always reports the full text from offset 0, with partial offsets of -1 meaning no
         * partial change. Negative selection values are raised to 0.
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
         * Producing requires this connection to be the current transparent one and input not to be
         * frozen.
         */
        private boolean canProduce() {
            UniTextNativeInput owner = UniTextNativeInput.instance;
            return isCurrent() && !owner.inputProducerFrozen;
        }

        /**
         * Deletes inside the composing span only. The selection is clamped into the span, and an
         * empty selection grows by one code point toward the given direction, so surrogate pairs
         * are removed whole.
         */
        private boolean deleteHardwareComposition(Editable editable, boolean backward) {
            int start = BaseInputConnection.getComposingSpanStart(editable);
            int end = BaseInputConnection.getComposingSpanEnd(editable);
            int selectionStart = clamp(Selection.getSelectionStart(editable), start, end);
            int selectionEnd = clamp(Selection.getSelectionEnd(editable), start, end);
            int deleteStart = Math.min(selectionStart, selectionEnd);
            int deleteEnd = Math.max(selectionStart, selectionEnd);
            // At the span's edge in the delete direction nothing is removed, but state and
            // composition are still reported. The method always returns true.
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
         * For a 10-char text with the cursor at 5 and deleting 2 before, the surrounding range is
         * 3..5 with length 2. If the text shrinks to 8, the replaced length is 2 - 2 = 0, and the
         * edit is reported as replacing 2 chars at 3 with "".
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
            // Read before the delete, so a composition removed by it is still reported as a
            // composition change.
            boolean hadSpan = hasComposingSpan(editable);

            boolean result = super.deleteSurroundingText(beforeCursor, afterCursor);
            reportEditableState();
            // When no composition mutation was reported, the change is sent as a plain text
            // replacement inside the surrounding range.
            if (!reportCompositionMutation(editable, hadSpan)) {
                int replacedLength = surroundingLength
                        - (length - editable.length());
                // A negative replaced length, or one running past the end, means the text shrank
                // by more than the surrounding range allowed.
                if (replacedLength < 0
                        || surroundingStart + replacedLength > editable.length()) {
                    throw new IllegalStateException(
                            "The IME mutated text outside its surrounding range.");
                }
                // Nothing is sent when the text length did not change.
                if (replacedLength != surroundingLength) {
                    sendTextReplacement(surroundingStart, surroundingLength,
                            editable.subSequence(surroundingStart,
                                    surroundingStart + replacedLength).toString());
                }
            }
            return result;
        }

        /**
         * Output is ';'-separated "start,end,targeted" triples, such as "0,3,0;3,7,1", built in a
         * shared buffer. Text with no usable spans yields one untargeted clause covering it all,
         * and empty text yields "".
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

                    // An underlined clause counts as targeted when some background span fully
                    // covers it.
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

            // If every span was empty, the text still gets one whole-text clause.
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
         * A connection is stale once native-field mode is on, or once a newer connection, session
         * or epoch has replaced it.
         */
        private boolean isCurrent() {
            UniTextNativeInput owner = UniTextNativeInput.instance;
            return owner != null && !owner.isNativeField && owner.transparentInputConnection == this
                    && owner.transparentSessionId == sessionId && owner.transparentEpoch == epoch;
        }

        private static boolean isPrintableKey(int keyCode) {
            return keyCode >= 0 && keyCode <= 14 || keyCode == 31 || keyCode == 32 || keyCode == 33
                    || keyCode >= 34 && keyCode <= 42;
        }
    }
}
