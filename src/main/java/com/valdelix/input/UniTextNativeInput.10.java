package com.valdelix.input;
import android.app.Activity;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.ResultReceiver;
import android.text.Editable;
import android.text.Selection;
import android.util.DisplayMetrics;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.inputmethod.BaseInputConnection;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import java.util.ArrayList;

public final class UniTextNativeInput {
    private View activeView;
    private volatile Activity activity;
    private volatile int imeShowCancelledStamp;
    private volatile int imeShowCompletedStamp;
    private volatile boolean keyboardVisible;
    private UniTextInputConnection transparentInputConnection;

    public interface NativeFieldPresenter {
        View create(Activity activity, EditText field, NativeFieldContext context,
                NativeFieldPresentation presentation);
        void update(View surface, EditText field, NativeFieldContext context,
                NativeFieldPresentation presentation);
        void layout(View surface, EditText field, int visibleLeft, int visibleTop,
                int visibleRight, int visibleBottom, int accessoryOffset);
        void destroy(View surface, EditText field);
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
            this.presenterId = UniTextNativeInput.requireManagedPresenterId(presenterId);
            this.placeholder = placeholder == null ? "" : placeholder;
            this.identifier = identifier == null ? "" : identifier;
            this.presenterData = presenterData == null ? "" : presenterData;
        }
    }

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
            // Only the active receiver forwards keys, and only while a connection exists; Back is
            // left out because onKeyPreIme reports it separately.
            return owner.activeView == this && connection != null && keyCode != KeyEvent.KEYCODE_BACK
                    && (UniTextInputConnection.mapKeyEvent(event) >= 0
                    || event.getUnicodeChar(event.getMetaState()) != 0);
        }

        @Override
        public boolean onCheckIsTextEditor() {
            return true;
        }

        @Override
        public InputConnection onCreateInputConnection(EditorInfo info) {
            // A stale receiver hands out no connection, so an IME cannot bind to a view that is no
            // longer active.
            if (owner.activeView != this) {
                return null;
            }
            info.inputType = inputType;
            // IME_FLAG_NO_FULLSCREEN
            info.imeOptions = imeOptions | 0x2000000;
            info.actionLabel = null;
            // Selection offsets are -1 when unset; clamping to 0 keeps the IME's initial selection
            // inside the text.
            info.initialSelStart = Math.max(0, Selection.getSelectionStart(editable));
            info.initialSelEnd = Math.max(0, Selection.getSelectionEnd(editable));
            UniTextInputConnection connection = new UniTextInputConnection(this, editable, sessionId, epoch);
            // The newest connection replaces the previous one, so key routing always goes to the
            // connection of the latest IME bind.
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
            if (owner.activeView == this && keyCode == KeyEvent.KEYCODE_BACK
                    && event.getAction() == KeyEvent.ACTION_DOWN) {
                // Any composition is committed before Back is reported so the pending text is not
                // lost when the keyboard closes.
                if (owner.transparentInputConnection != null) {
                    owner.transparentInputConnection.commitComposition();
                }
                // Back is reported before the IME can consume it.
                UniTextNativeInput.sendTransparentMessage(sessionId, epoch, "OnKeyDown",
                        UniTextInputConnection.mapKeyEvent(event) + String.valueOf('\u001f') + "0");
            }
            return super.onKeyPreIme(keyCode, event);
        }

        @Override
        public boolean onKeyUp(int keyCode, KeyEvent event) {
            if (!routesKey(keyCode, event, owner.transparentInputConnection)) {
                return super.onKeyUp(keyCode, event);
            }
            // The matching key-down was already sent through the connection, so the up event is
            // consumed here.
            return true;
        }

        /**
         * Reuses this view for a new session and epoch; the next onCreateInputConnection picks up
         * the new input type and options.
         */
        void rebind(int sessionId, int epoch, int inputType, int imeOptions) {
            this.sessionId = sessionId;
            this.epoch = epoch;
            this.inputType = inputType;
            this.imeOptions = imeOptions;
        }
    }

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

        private void captureText(CharSequence sequence) {
            // Text is captured at most once; a state built without text takes the first sequence
            // offered and keeps it.
            if (text == null) {
                text = sequence.toString();
            }
        }

        private boolean hasExactComposingSpans(Editable editable) {
            // With no composing spans recorded, a match means the editable also has none.
            if (composingSpans.length == 0) {
                return BaseInputConnection.getComposingSpanStart(editable) < 0;
            }
            Object[] spans = editable.getSpans(0, editable.length(), Object.class);
            int composingCount = 0;
            for (Object span : spans) {
                // Spanned.SPAN_COMPOSING
                if ((editable.getSpanFlags(span) & 0x100) != 0) {
                    composingCount++;
                }
            }
            // A differing count means the IME added or dropped a composing span since the
            // snapshot; counting first keeps the per-span check below from passing when extra
            // spans exist.
            if (composingCount != composingSpans.length) {
                return false;
            }
            for (int i = 0; i < composingSpans.length; i++) {
                Object span = composingSpans[i];
                // Start, end and the full flag word must all match; a span whose flags changed in
                // other bits is treated as not restored.
                if (editable.getSpanStart(span) != composingStarts[i] || editable.getSpanEnd(span) != composingEnds[i]
                        || editable.getSpanFlags(span) != composingFlags[i]) {
                    return false;
                }
            }
            return true;
        }

        private void restoreComposingSpans(Editable editable) {
            // Drop all current composing spans first so spans added after the snapshot cannot
            // survive beside the restored ones.
            BaseInputConnection.removeComposingSpans(editable);
            int length = editable.length();
            for (int i = 0; i < composingSpans.length; i++) {
                // Offsets are clamped to the current length because the text may have shrunk since
                // capture; end is clamped to at least start so setSpan never gets a reversed
                // range.
                int start = UniTextNativeInput.clamp(composingStarts[i], 0, length);
                int end = UniTextNativeInput.clamp(composingEnds[i], start, length);
                editable.setSpan(composingSpans[i], start, end, composingFlags[i]);
            }
        }

        private ReplicaState(ReplicaEditText replica) {
            this(replica, true);
        }

        /**
         * Snapshots selection, composition fields, typeface and every span carrying the composing
         * flag of the replica, so it can be compared or restored later.
         */
        private ReplicaState(ReplicaEditText replica, boolean withText) {
            Editable editable = replica.getText();
            if (withText) {
                this.text = editable.toString();
            }
            selectionStart = replica.getSelectionStart();
            selectionEnd = replica.getSelectionEnd();
            // A replica without a selection cannot be restored, so this fails fast instead of
            // storing -1 offsets.
            if (selectionStart < 0 || selectionEnd < 0) {
                throw new IllegalStateException("A native field replica has no selection.");
            }
            compositionActive = replica.compositionActive;
            compositionStart = replica.compositionStart;
            compositionLength = replica.compositionLength;
            compositionText = replica.compositionText;
            inputConnection = replica.inputConnection;
            typeface = replica.getTypeface();
            // Shares the empty static arrays when nothing is composing, so the common case
            // allocates no per-span arrays.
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
                // Spanned.SPAN_COMPOSING
                if ((editable.getSpanFlags(span) & 0x100) != 0) {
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
     * Retries showing the soft keyboard for one view until it is shown or ten attempts are used;
     * it stops at once if the view stops being active.
     */
    private final class SoftKeyboardRequest extends ResultReceiver implements Runnable {
        private int attempts;
        private boolean kicked;
        private final View view;
        private final boolean keyboardVisibleAtRequest;
        private final int completedStampAtRequest;
        private final int cancelledStampAtRequest;

        SoftKeyboardRequest(View view) {
            // Results are delivered on the main looper so schedule() and the view posts run on the
            // UI thread.
            super(new Handler(Looper.getMainLooper()));
            this.view = view;
            // Visibility and IME show stamps are captured now so later runs can tell whether a
            // show completed or was cancelled after this request.
            keyboardVisibleAtRequest = UniTextNativeInput.this.keyboardVisible;
            completedStampAtRequest = UniTextNativeInput.this.imeShowCompletedStamp;
            cancelledStampAtRequest = UniTextNativeInput.this.imeShowCancelledStamp;
        }

        @Override
        protected void onReceiveResult(int resultCode, Bundle resultData) {
            // Any result other than shown or already shown counts as a failure and schedules a
            // retry.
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
            // Showing the IME needs an attached, laid-out view, so this waits for the next attempt
            // instead.
            if (!view.isAttachedToWindow() || !view.isLaidOut()) {
                schedule();
                return;
            }
            view.requestFocus();
            if (Build.VERSION.SDK_INT >= 30) {
                // Compare the IME show stamps with those seen when the request was made.
                boolean showCompleted = UniTextNativeInput.this.imeShowCompletedStamp != completedStampAtRequest;
                boolean showCancelled = UniTextNativeInput.this.imeShowCancelledStamp != cancelledStampAtRequest;
                boolean stayedVisible = keyboardVisibleAtRequest && UniTextNativeInput.this.keyboardVisible;
                // The first three attempts always show; later ones show only while the keyboard is
                // hidden, or a show was cancelled without completing and visibility did not
                // persist.
                if (attempts <= 2 || !UniTextNativeInput.this.keyboardVisible
                        || !showCompleted && showCancelled && !stayedVisible) {
                    WindowInsetsController controller = view.getWindowInsetsController();
                    if (controller != null) {
                        controller.show(WindowInsets.Type.ime());
                    }
                    // The kick runs at most once per request, from the seventh attempt on, when
                    // only cancellations were seen although the view state still claims the IME is
                    // visible.
                    if (attempts >= 6 && !kicked && showCancelled && !showCompleted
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
                // On older platforms a false return from showSoftInput means the request was not
                // sent, so it is retried; true waits for onReceiveResult.
                if (manager != null && !manager.showSoftInput(view, 0, this)) {
                    schedule();
                }
            }
        }

        void schedule() {
            // Delays grow linearly: 50 ms, 100 ms and so on up to 500 ms on the tenth attempt,
            // about 2.75 s in total; no eleventh attempt is made.
            attempts++;
            if (attempts > 10) {
                return;
            }
            view.postDelayed(this, attempts * 50L);
        }
    }

    private static final class SystemNativeFieldPresenter implements NativeFieldPresenter {
        private static final float ACTION_SIZE_DP = 48f;
        private static final float SURFACE_INSET_DP = 8f;

        @Override
        public View create(Activity activity, EditText field, NativeFieldContext context,
                           NativeFieldPresentation presentation) {
            final FrameLayout surface = new FrameLayout(field.getContext());
            final TypedValue background = new TypedValue();
            // The surface follows the theme background; a theme lacking it or giving a non-color
            // value throws rather than drawing a transparent surface.
            if (!field.getContext().getTheme().resolveAttribute(
                    android.R.attr.colorBackground, background, true)) {
                throw new IllegalStateException("The device theme has no colorBackground.");
            }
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
                    new FrameLayout.LayoutParams(-1, -2);
            // An action button exists only for fields that accept newlines, since there the return
            // key inserts a line instead of acting.
            final ImageButton action = context.acceptsNewlines()
                    ? createActionButton(field.getContext(), context) : null;
            if (action == null) {
                surface.addView(field, fieldLayout);
                return surface;
            }
            final LinearLayout row = new LinearLayout(field.getContext());
            row.setOrientation(LinearLayout.HORIZONTAL);
            // Bottom gravity keeps the button aligned with the last line as a multi-line field
            // grows.
            row.setGravity(Gravity.BOTTOM);
            row.addView(field, new LinearLayout.LayoutParams(
                    0, -2, 1f));
            row.addView(action, new LinearLayout.LayoutParams(-2, -2));
            surface.addView(row, fieldLayout);
            return surface;
        }

        @Override
        public void update(View surface, EditText field, NativeFieldContext context,
                           NativeFieldPresentation presentation) {
            field.setHint(presentation.placeholder);
            field.setTag(presentation.identifier.isEmpty() ? null : presentation.identifier);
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
            // A submit button is enabled only while the field has text; other actions are always
            // enabled.
            final boolean enabled = action == null || !"submit".equals(
                    ((ActionTag) action.getTag()).action) || field.length() > 0;
            // setEnabled is called only on change to avoid extra invalidation on every layout
            // pass.
            if (action != null && action.isEnabled() != enabled) {
                action.setEnabled(enabled);
            }
            final FrameLayout.LayoutParams lp =
                    surface.getLayoutParams() instanceof FrameLayout.LayoutParams
                    ? (FrameLayout.LayoutParams) surface.getLayoutParams()
                    : new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
            lp.width = -1;
            lp.height = -2;
            lp.gravity = Gravity.BOTTOM;
            lp.leftMargin = visibleLeft;
            lp.rightMargin = visibleRight;
            // The surface sits above whichever is larger, the visible bottom inset or the
            // accessory offset.
            lp.bottomMargin = Math.max(accessoryOffset, visibleBottom);
            surface.setLayoutParams(lp);
        }

        @Override
        public void destroy(View surface, EditText field) {
        }

        private static ImageButton createActionButton(Context context, NativeFieldContext field) {
            final int returnKey = field.getReturnKey();
            final int glyph;
            final String id;
            final String label;
            // Return keys 1, 2, 3 and 6 all map to "submit" and differ only in glyph and label;
            // any other value yields no button.
            switch (returnKey) {
                case 1:
                    glyph = ActionGlyph.ARROW_FORWARD;
                    id = "submit";
                    label = "Go";
                    break;
                case 2:
                    glyph = ActionGlyph.SEARCH;
                    id = "submit";
                    label = "Search";
                    break;
                case 3:
                    glyph = ActionGlyph.ARROW_UP;
                    id = "submit";
                    label = "Send";
                    break;
                case 4:
                    glyph = ActionGlyph.CHEVRON_DOWN;
                    id = "next";
                    label = "Next field";
                    break;
                case 5:
                    glyph = ActionGlyph.CHEVRON_UP;
                    id = "previous";
                    label = "Previous field";
                    break;
                case 6:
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
            bindAction(button, field, id);
            return button;
        }

        private static void bindAction(View action, NativeFieldContext field, String id) {
            action.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View ignored) {
                    field.performAction(id);
                }
            });
        }

        /**
         * Depth-first search for the first view tagged with an ActionTag, including the surface
         * itself.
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
            // Only the forward arrow is direction-sensitive; the other glyphs are symmetric or
            // vertical.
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
            final Rect bounds = getBounds();
            // The glyph is drawn in the largest centered square of the bounds; empty bounds draw
            // nothing.
            final float side = Math.min(bounds.width(), bounds.height());
            if (side <= 0f) {
                return;
            }
            buildPath(side);
            // Saving and restoring to the count undoes the translate and mirror so the canvas is
            // unchanged for later drawing.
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
            return PixelFormat.TRANSLUCENT;
        }

        /**
         * Coordinates are fractions of the side; for a 48 px square, 0.50 and 0.18 give the point
         * at 24 px, 8.64 px.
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

        private static int resolveAccent(Context context) {
            final TypedValue typed = new TypedValue();
            if (!context.getTheme().resolveAttribute(android.R.attr.colorAccent, typed, true)) {
                throw new IllegalStateException("The device theme has no colorAccent.");
            }
            // A resource reference is resolved to its color; otherwise the attribute held the
            // color value directly.
            return typed.resourceId != 0 ? context.getResources().getColor(typed.resourceId)
                    : typed.data;
        }
    }
}
