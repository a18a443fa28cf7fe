package app.core;

/** Matches when any of the contained matchers matches. */
public class CompositeFilter extends ConditionMatcher {
    /** The matchers contained in this composite filter, checked in order. */
    public ConditionMatcher[] matchers;

    @Override
    public boolean matches(final String data, final Object expectedValue) {
        // Checks run in array order and stop at the first match. An empty array never matches.
        // matchers must be set before this is called.
        for (ConditionMatcher matcher : this.matchers) {
            if (matcher.matches(data, expectedValue)) {
                return true;
            }
        }
        return false;
    }
}
