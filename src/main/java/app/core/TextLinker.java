/*
 * Turns taps and long presses on clickable spans of a TextView into link events. On press it
 * highlights the span under the finger and, if a long-click listener is set, posts a long-press
 * task. Moving off the span cancels that task, and lifting the finger on the same span dispatches
 * a click unless the long press already fired. Clicks go to the optional listeners with the link's
 * URL first and fall back to the span's own onClick. Gesture state lives in instance fields, so
 * all views attached through linkify2 share one gesture at a time.
 */
package app.core;

import android.graphics.RectF;
import android.text.Layout;
import android.text.Selection;
import android.text.Spannable;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.text.style.BackgroundColorSpan;
import android.text.style.ClickableSpan;
import android.text.style.URLSpan;
import android.text.util.Linkify;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.ViewConfiguration;
import android.widget.TextView;

import in.nic.gimkerala.R;

public class TextLinker extends LinkMovementMethod {

    /**
     * Reused on every touch to hold the touched line's bounds without allocating.
     */
    public final RectF layoutBounds = new RectF();
    /**
     * Hash of the last view handled; a change triggers the one-time autoLink reset in
     * onTouchEvent.
     */
    public int lastHashCode;
    /**
     * The posted long-press runnable, or null when none is pending.
     */
    public LongPressTask longPressTask;

    public OnLinkClickListener clickListener;
    public OnLinkLongClickListener longClickListener;

    /**
     * Span under the finger at ACTION_DOWN, or null when the press missed every span.
     */
    public ClickableSpan pressedSpan;
    /**
     * Ensures only one background span is applied and that clearHighlight does nothing when none
     * was added.
     */
    public boolean highlighting;
    /**
     * Set only when the long press fires; it then blocks highlight updates on move and the click
     * on release until reset.
     */
    public boolean moved;
    /**
     * setOnLinkClickListener compares against this and refuses to put a listener on it.
     */
    public static TextLinker instance;

    /**
     * Runnable posted to the view; the callback must be set before posting, as scheduleLongPress
     * does, since run calls it directly.
     */
    public static final class LongPressTask implements Runnable {

        public interface LongPressCallback {
            void onLongPress();
        }

        public LongPressCallback callback;

        public void setCallback(LongPressCallback callback) {
            this.callback = callback;
        }

        @Override
        public void run() {
            callback.onLongPress();
        }
    }

    public static TextLinker newInstance2() {
        return new TextLinker();
    }

    /**
     * One new instance serves every given view, and it is returned so listeners can be set on it;
     * with no views it is returned unattached.
     */
    public static TextLinker linkify2(int linkifyMask, TextView... textViews) {
        TextLinker js = newInstance2();
        for (TextView tv : textViews) {
            attachTo(linkifyMask, js, tv);
        }
        return js;
    }

    public static void attachTo(int linkifyMask, TextLinker links, TextView tv) {
        tv.setMovementMethod(links);
        // -2 means: do not run Linkify on the text
        if (linkifyMask != -2) {
            Linkify.addLinks(tv, linkifyMask);
        }
    }

    /**
     * Paints the link with the view's highlight color and selects the same range; the background
     * span is kept in a view tag so clearHighlight can remove exactly that span.
     */
    public void highlightSpan(final TextView tv, ClickableSpan span, Spannable text) {
        if (highlighting)
            return;

        highlighting = true;

        int spanStart = text.getSpanStart(span);
        int spanEnd = text.getSpanEnd(span);

        BackgroundColorSpan highlightSpan = new BackgroundColorSpan(tv.getHighlightColor());
        // Inclusive on both ends, so the highlight grows with text inserted at either edge of the
        // link.
        text.setSpan(highlightSpan, spanStart, spanEnd, Spanned.SPAN_INCLUSIVE_INCLUSIVE);
        tv.setTag(R.id.bettermovementmethod_highlight_background_span,
            highlightSpan);
        Selection.setSelection(text, spanStart, spanEnd);
    }

    /**
     * The cast requires the view's text to be Spannable, which holds whenever highlightSpan ran on
     * the same text.
     */
    public void clearHighlight(TextView tv) {
        if (!highlighting)
            return;

        highlighting = false;
        Spannable text = (Spannable) tv.getText();
        BackgroundColorSpan highlightSpan = (BackgroundColorSpan) tv.getTag(R.id.bettermovementmethod_highlight_background_span);
        text.removeSpan(highlightSpan);
        Selection.removeSelection(text);
    }

    /**
     * Maps the touch point into layout coordinates by removing padding and adding scroll, then
     * finds the character offset on that line. Example: x 120 with left padding 20 and no scroll
     * gives 100; a line starting at 0 and 80 wide ends at 80, so 100 lies outside and the result
     * is null rather than the span on the line's last character.
     */
    public ClickableSpan findClickableSpan(TextView tv, Spannable text, MotionEvent event) {
        int x = ((int) event.getX()) - tv.getTotalPaddingLeft() + tv.getScrollX();
        int y = ((int) event.getY()) - tv.getTotalPaddingTop() + tv.getScrollY();
        Layout layout = tv.getLayout();
        int line = layout.getLineForVertical(y);
        int offset = layout.getOffsetForHorizontal(line, x);
        layoutBounds.left = layout.getLineLeft(line);
        layoutBounds.top = layout.getLineTop(line);
        layoutBounds.right = layout.getLineWidth(line) + layoutBounds.left;
        layoutBounds.bottom = layout.getLineBottom(line);
        ClickableSpan[] spans = null;
        if (!layoutBounds.contains(x, y)) {
            // Outside the touched line's bounds.
            return null;
        }
        // A zero-length range returns every span covering that offset; the first one found wins.
        spans = text.getSpans(offset, offset, ClickableSpan.class);
        for (Object span : spans) {
            if (span instanceof ClickableSpan) {
                return (ClickableSpan) span;
            }
        }
        return null;
    }

    /**
     * Fires after the system long-press timeout unless cancelLongPress removes it first.
     */
    public void scheduleLongPress(final TextView view, LongPressTask.LongPressCallback callback) {
        longPressTask = new LongPressTask();
        longPressTask.setCallback(callback);
        view.postDelayed(longPressTask, ViewConfiguration.getLongPressTimeout());
    }

    public void cancelLongPress(TextView tv) {
        if (longPressTask != null) {
            tv.removeCallbacks(longPressTask);
            longPressTask = null;
        }
    }

    /**
     * Returns this for chaining. The long-click listener has no setter in this class and is
     * assigned through its public field.
     */
    public TextLinker setOnLinkClickListener(OnLinkClickListener clickListener) {
        if (this == instance) {
            throw new UnsupportedOperationException("Setting a click listener on the instance returned by getInstance() is not supported" + " to avoid memory leaks. Please use newInstance() or any of the linkify() methods instead.");
        }
        this.clickListener = clickListener;
        return this;
    }

    /**
     * A listener returning true consumes the click; otherwise, or with no listener, the span's own
     * onClick runs.
     */
    public void dispatchClick(TextView widget, ClickableSpan span) {
        LinkSpanInfo info = LinkSpanInfo.create(widget, span);
        boolean handled = false;
        OnLinkClickListener clickListener = this.clickListener;
        if (clickListener != null) {
            handled = clickListener.onLinkClick(widget, info.getUrl());
        }
        if (!handled) {
            info.getSpan().onClick(widget);
        }
    }

    /**
     * Falls back to the span's ordinary onClick, so an unhandled long press acts like a tap.
     */
    public void dispatchLongClick(TextView widget, ClickableSpan span) {
        LinkSpanInfo info = LinkSpanInfo.create(widget, span);
        boolean handled = false;
        OnLinkLongClickListener longClickListener = this.longClickListener;
        if (longClickListener != null) {
            handled = longClickListener.onLinkLongClick(widget, info.getUrl());
        }
        if (!handled) {
            info.getSpan().onClick(widget);
        }
    }

    @Override
    public boolean onTouchEvent(final TextView view,
                                Spannable text, MotionEvent event) {

        // Once per newly seen view, clears the autoLink mask so later setText calls do not run
        // TextView's own linkify over the spans this class handles.
        if (lastHashCode != view.hashCode()) {
            lastHashCode = view.hashCode();
            view.setAutoLinkMask(0);
        }

        boolean handled = false;

        // Looked up for every action, so the release can be compared with the span that was
        // pressed.
        ClickableSpan span = findClickableSpan(view, text, event);
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            // Assigned on every press, including null, which leaves every later event of that
            // gesture unhandled.
            pressedSpan = span;
        }
        boolean touchIsFinished = (event.getAction() == MotionEvent.ACTION_UP) ||
            (event.getAction() == MotionEvent.ACTION_CANCEL);

        // A press on empty text matches no branch below and returns false. A long press is
        // scheduled only when a long-click listener exists.
        if (event.getAction() == MotionEvent.ACTION_DOWN && span != null) {
            handled = true;
            highlightSpan(view, span, text);
            if (longClickListener != null)
                scheduleLongPress(view, new LongPressTask.LongPressCallback() {
                    @Override
                    public void onLongPress() {
                        // Marks the gesture so the following release does not also dispatch a
                        // click.
                        moved = true;
                        view.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);
                        clearHighlight(view);
                        dispatchLongClick(view, span);
                    }
                });

        }

        else if (event.getAction() == MotionEvent.ACTION_MOVE) {
            // Moves count as handled only for a gesture that began on a span.
            handled = pressedSpan != null;
            // Leaving the pressed span cancels the pending long press, and returning to it does
            // not post it again.
            if (span != pressedSpan) {
                cancelLongPress(view);
            }
            // After a long press the highlight stays cleared for the rest of the gesture.
            if (!moved) {
                if (span != null)
                    highlightSpan(view, span, text);
                else
                    clearHighlight(view);
            }
        } else if (touchIsFinished) {
            // A cancelled touch only resets the state and is never reported as handled.
            if (event.getAction() == MotionEvent.ACTION_UP) {
                // Example: press and release on span A gives a click; press on A and release on
                // blank text is still handled but dispatches nothing.
                handled = pressedSpan != null;
                if (!moved && pressedSpan != null && span == pressedSpan) {
                    dispatchClick(view, span);
                }
            }
            // Runs after both release and cancel so the next gesture starts with no pressed span,
            // highlight or pending task.
            reset(view);
        }

        return handled;
    }

    /**
     * clearHighlight must run while the highlighting flag is still set, and the pending task is
     * removed so it cannot fire after the gesture ends.
     */
    public final void reset(TextView tv) {
        moved = false;
        pressedSpan = null;
        clearHighlight(tv);
        cancelLongPress(tv);
    }


    /**
     * Pairs a clicked span with the URL passed to the listeners.
     */
    public static class LinkSpanInfo {

        public ClickableSpan span;
        public String url;

        public LinkSpanInfo(ClickableSpan span, String url) {
            this.span = span;
            this.url = url;
        }

        public String getUrl() {
            return url;
        }

        public ClickableSpan getSpan() {
            return span;
        }

        /**
         * A URLSpan gives its URL; any other clickable span gives the text it covers, so a custom
         * span over "Call us" yields "Call us". The view's text must be Spanned.
         */
        public static LinkSpanInfo create(TextView tv, ClickableSpan span) {
            Spanned spanned = (Spanned) tv.getText();
            String url;
            if (span instanceof URLSpan) {
                url = ((URLSpan) span).getURL();
            } else {
                url = spanned.subSequence(
                    spanned.getSpanStart(span),
                    spanned.getSpanEnd(span)
                ).toString();
            }
            return new LinkSpanInfo(span, url);

        }

    }

    /**
     * Return true to consume the click and skip the span's own onClick.
     */
    public interface OnLinkClickListener {
        boolean onLinkClick(TextView textView, String url);
    }

    /**
     * Return true to consume the long press; false lets the span's onClick run.
     */
    public interface OnLinkLongClickListener {
        boolean onLinkLongClick(TextView textView, String url);
    }

}
