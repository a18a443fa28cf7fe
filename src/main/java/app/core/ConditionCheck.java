/*
 * Single-method callback reporting whether some condition currently holds.
 */
package app.core;

public interface ConditionCheck {
    boolean isSatisfied();
}
