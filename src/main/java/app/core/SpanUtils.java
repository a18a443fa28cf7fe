/*
 * Replaces a span on a Spannable by first removing spans of the new span's class, subclasses
 * included, whose start, end and flags all match, and then setting the new span.
 */
package app.core;

import android.text.Spannable;

public final class SpanUtils {

    public static void replaceSpan(
            Spannable spannable, Object newSpan, int start, int end, int flags) {
        Object[] spans = spannable.getSpans(start, end, newSpan.getClass());
        for (Object span : spans) {
            // Spans that only overlap the range, or cover it with different flags, stay in place.
            if (spannable.getSpanStart(span) == start
                    && spannable.getSpanEnd(span) == end
                    && spannable.getSpanFlags(span) == flags) {
                spannable.removeSpan(span);
            }
        }
        spannable.setSpan(newSpan, start, end, flags);
    }
}
