/*
 * Limits a text field to integers no greater than max. filter builds the text as it would read
 * after the edit, accepts the edit by returning null, and blocks it by returning an empty string.
 */
package app.core;

import android.text.InputFilter;
import android.text.Spanned;

public class MaxValueInputFilter implements InputFilter {
    public int max;

    public MaxValueInputFilter(int max) {
        this.max = max;
    }

    @Override
    public CharSequence filter(CharSequence source, int start, int end, Spanned dest,
                               int dstart, int dend) {
        try {
            StringBuilder builder = new StringBuilder(dest);
            builder.replace(dstart, dend, source.subSequence(start, end).toString());

            // For example, with max 100 and text "12", typing "5" gives "125", which is blocked.
            // Text that does not parse, including an emptied field, is blocked as well.
            if (Integer.parseInt(builder.toString()) <= max)
                return null;
            return "";

        } catch (NumberFormatException ignored) {
        }
        return "";
    }
}
