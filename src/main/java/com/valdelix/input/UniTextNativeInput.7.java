package com.valdelix.input;

import android.content.Context;
import android.text.Editable;
import android.text.Selection;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.ExtractedText;
import android.view.inputmethod.ExtractedTextRequest;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.view.inputmethod.TextAttribute;

public final class UniTextNativeInput {

    private static UniTextNativeInput instance;

    private int contextVersion;

    private int contextWindowStart;

    // Input connection that forwards editor edits, composition and selection changes,
    // and key events to the native side.
    private static class UniTextInputConnection extends BaseInputConnection {

        private final int sessionId;
        private final int epoch;

        private final View targetView;

        private final Editable editable;

        private int batchDepth;

        private boolean selectionReportPending;

        private ExtractedTextRequest extractMonitorRequest;

        /**
         * Returns -1 for keys it does not handle. Codes 29 and 30 are unused, and BACK and ESCAPE
         * share 28.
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
                    return 25;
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
                    return 43;
                case KeyEvent.KEYCODE_MENU:
                    return 44;
            }
            return -1;
        }

        /**
         * Bits are Shift 1, Ctrl 2, Alt 4 and Meta 8.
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

        private boolean reportCompositionMutation(Editable value, boolean replaced) {
            if (!replaced) {
                return false;
            }
            // When the replacement left no composing span, the native side is told the composition
            // ended instead of being sent a snapshot.
            if (!sendCompositionSnapshot(value)) {
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnCompositionEnded", "");
            }
            return true;
        }

        private void reportSelection(Editable value) {
            int start = Selection.getSelectionStart(value);
            int end = Selection.getSelectionEnd(value);
            // If the caret stays inside the composition, only refresh the composition. Moving out
            // of it commits the composition, and the plain selection is sent only when there was
            // nothing to commit.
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

            // An out-of-range index is clamped into the text, and a negative request counts as
            // zero, so the result never runs past the end.
            int start = clamp(index, 0, sequence.length());
            int delete = Math.min(
                    Math.max(0, requested),
                    sequence.length() - start
            );
            int end = start + delete;
            // Extend by one unit when the cut would end between a high and a low surrogate, so the
            // whole pair goes. Example: "a" + U+1F600 is three units; asking for one unit after
            // index 1 gives 2.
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

            // An out-of-range index is clamped into the text, and the request is capped at the
            // units before it, so the start never goes below zero.
            int end = clamp(index, 0, sequence.length());
            int delete = Math.min(Math.max(0, requested), end);
            int start = end - delete;
            // Extend by one unit when the cut would begin between a high and a low surrogate, so
            // the whole pair goes. Example: with "a" + U+1F600 and the caret at 3, asking for one
            // unit before gives 2.
            if (start > 0 && start < sequence.length()
                    && Character.isHighSurrogate(sequence.charAt(start - 1))
                    && Character.isLowSurrogate(sequence.charAt(start))) {
                delete++;
            }
            return delete;
        }

        private void sendComposition(String composition, String clauses, int cursor) {
            // The payload is cursor, clauses and text, split by unit separator U+001F. The cursor
            // is clamped into the composition, e.g. a caret 5 past a 3-unit composition is sent as
            // 3.
            StringBuilder payload = new StringBuilder(
                    composition.length() + clauses.length() + 16)
                .append(clamp(cursor, 0, composition.length()))
                .append('\u001f')
                .append(clauses)
                .append('\u001f')
                .append(composition);
            UniTextNativeInput.sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnCompositionChanged",
                    payload.toString()
            );
        }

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

        private void sendTextReplacement(
                int start,
                int replacedLength,
                String replacement
        ) {
            // Throws, not a silent skip, when no owner instance is set.
            UniTextNativeInput owner = instance;
            if (owner == null) {
                throw new IllegalStateException(
                        "Text replacement requires an active input owner.");
            }

            // Offsets are moved from the local editable into the context window by adding
            // contextWindowStart. The report also carries contextVersion so the native side can
            // match it to the context it belongs to.
            UniTextNativeInput.sendTransparentMessage(
                sessionId,
                epoch,
                "OnTextReplacement",
                owner.contextVersion
                        + String.valueOf('\u001f')
                        + (owner.contextWindowStart + start)
                        + "\u001f"
                        + replacedLength
                        + "\u001f"
                        + replacement
            );
        }
        UniTextInputConnection(
                View view,
                Editable value,
                int token,
                int version
        ) {
            super(view, true);
            sessionId = token;
            epoch = version;
            targetView = view;
            editable = value;
        }

        @Override
        public boolean beginBatchEdit() {
            ++batchDepth;
            return true;
        }

        boolean commitComposition() {
            if (!canProduce()) {
                return false;
            }
            Editable value = getEditable();
            int spanStart = BaseInputConnection.getComposingSpanStart(value);
            int spanEnd = BaseInputConnection.getComposingSpanEnd(value);
            // A missing span (-1) or an inverted span means there is nothing to commit.
            if (spanStart < 0 || spanEnd < spanStart) {
                return false;
            }
            // Send the composed text as input before super.finishComposingText clears the span.
            // After that its bounds could no longer be read.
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
            // A separate selection report is sent only when the caret is not collapsed at the end
            // of what was committed.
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
            // With no composition active, a lone newline is sent as key 25 with no modifiers,
            // which is the same code mapKeyEvent gives KEYCODE_ENTER. It is not inserted into the
            // editable.
            if (!hasComposition && text != null && 1 == text.length()
                    && '\n' == text.charAt(0)) {
                UniTextNativeInput.sendTransparentMessage(
                    sessionId,
                    epoch,
                    "OnKeyDown",
                    "25"
                    + String.valueOf('\u001f')
                    + "0"
                );
                return true;
            }

            // Capture the selection before super.commitText changes it. An empty commit over a
            // non-empty range is then reported as deleting that range.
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
            // The inner hasComposition test repeats the outer one. Without a composition, an empty
            // commit over a caret sends nothing.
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

        @Override
        public boolean endBatchEdit() {
            // Only the call that brings the depth back to zero flushes a pending report. An extra
            // end call at depth zero leaves the depth at zero.
            if (0 < batchDepth && 0 == --batchDepth
                    && selectionReportPending) {
                reportEditableState();
            }
            // Returns true while an outer batch is still open.
            return 0 < batchDepth;
        }

        /**
         * Commits the composition through emitTransparentMessage instead of
         * sendTransparentMessage, and skips canProduce. It must only be called on the current
         * connection, otherwise it throws.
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
            // The span is cleared even when there was no composition, but OnCompositionEnded goes
            // out only when text was committed.
            super.finishComposingText();
            if (committed) {
                UniTextNativeInput.emitTransparentMessage(
                        sessionId, epoch, "OnCompositionEnded", "");
            }
        }

        @Override
        public boolean finishComposingText() {
            if (!canProduce()) {
                return true;
            }

            // commitComposition already reports state when it commits, so the fallback path runs
            // only when there was nothing to commit.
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

        @Override
        public ExtractedText getExtractedText(
                ExtractedTextRequest request,
                int flags
        ) {
            Editable value = getEditable();
            if (value == null) {
                return null;
            }
            // Only requests with the monitor flag are kept. Plain one-off requests just get a
            // snapshot.
            if (request != null
                    && 0 != (flags & InputConnection.GET_EXTRACTED_TEXT_MONITOR)) {
                extractMonitorRequest = request;
            }
            return buildExtractedText(value);
        }

        @Override
        public boolean performContextMenuAction(int id) {
            if (!canProduce()) {
                return true;
            }

            // Context actions known to ReplicaEditText go to the native side after committing the
            // composition. Other ids fall back to the base handling.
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

        @Override
        public boolean performEditorAction(int key) {
            if (!canProduce()) {
                return true;
            }

            commitComposition();
            String action = ReplicaEditText.mapEditorAction(key);
            // "return" is not forwarded here, so editor actions of that kind send no action
            // message.
            if (!action.equals("return")) {
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnTextAction", action);
            }
            return true;
        }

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

            // The batch holds back the state report from commitComposition and super.replaceText
            // until endBatchEdit. The finally block always closes the batch, even on an exception.
            beginBatchEdit();
            try {
                commitComposition();
                int length = value.length();
                // The replaced range is clamped and ordered before super.replaceText edits the
                // text. That way the offsets sent describe the text as it was before the change.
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

        void reportEditableState() {
            // While a batch is open, only mark the report as pending. endBatchEdit sends it when
            // the outermost batch closes.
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

            // A missing selection (-1) is raised to 0. Composing bounds stay -1 when there is no
            // composition, which the input method reads as none.
            manager.updateSelection(
                targetView,
                Math.max(0, Selection.getSelectionStart(value)),
                Math.max(0, Selection.getSelectionEnd(value)),
                BaseInputConnection.getComposingSpanStart(value),
                BaseInputConnection.getComposingSpanEnd(value)
            );
            // After a monitor request has been stored, every state report also pushes the full
            // extracted text under that request's token.
            ExtractedTextRequest request = extractMonitorRequest;
            if (request != null) {
                manager.updateExtractedText(
                        targetView,
                        request.token,
                        buildExtractedText(value)
                );
            }
        }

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
                // The mask 10 is Ctrl (2) or Meta (8) from mapModifiers; Shift and Alt alone never
                // turn a key into a shortcut.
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
                // A printable mapped key with no Ctrl or Meta falls through to getUnicodeChar
                // below and goes in as text, not as a key code.
                if (mapped >= 0 && (!isPrintableKey(mapped)
                        || 0 != (modifiers & 10))) {
                    commitComposition();
                    UniTextNativeInput.sendTransparentMessage(
                        sessionId,
                        epoch,
                        "OnKeyDown",
                        mapped
                            + String.valueOf('\u001f')
                            + modifiers
                    );
                    return true;
                }

                int unicode = event.getUnicodeChar(event.getMetaState());
                // A dead key sets the COMBINING_ACCENT bit and a zero means no character, so
                // neither is committed as text.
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
                // Resetting the region that is already composing keeps the composition. Any other
                // region first commits the old one and then reports the new span as the selection.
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
            // When the new text leaves no span, for example an empty composition, the end is
            // reported only if a composition existed before.
            if (!sendCompositionSnapshot(value) && wasComposing) {
                UniTextNativeInput.sendTransparentMessage(
                        sessionId, epoch, "OnCompositionEnded", "");
            }
            return result;
        }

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

        private void sendSelection(int start, int end) {
            UniTextNativeInput owner = instance;
            if (owner == null) {
                throw new IllegalStateException(
                        "A selection report requires an active input owner.");
            }

            // Both ends are moved by contextWindowStart. For example, window start 100 and local
            // 2..5 is sent as 102..105.
            UniTextNativeInput.sendTransparentMessage(
                sessionId,
                epoch,
                "OnSelectionChanged",
                owner.contextVersion
                        + String.valueOf('\u001f')
                        + (owner.contextWindowStart + start)
                        + "\u001f"
                        + (owner.contextWindowStart + end)
            );
        }
    }
}
