/*
 * Abstract predicate: subclasses decide whether data matches an expected value.
 */
package app.core;

public abstract class ConditionMatcher {
    public abstract boolean matches(String data, Object expectedValue);
}
