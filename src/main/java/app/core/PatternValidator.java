/*
 * Accepts a string only when pattern, which must be set first, matches it whole; the tag is
 * ignored.
 */
package app.core;

import java.util.regex.Pattern;

public class PatternValidator extends Validator {

    public Pattern pattern;

    @Override
    public boolean matches2(final String num, final Object tag) {
        return pattern.matcher(num).matches();
    }

}
