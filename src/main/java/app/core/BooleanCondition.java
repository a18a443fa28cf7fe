package app.core;

/**
 * A lambda for conditions.
 */
public interface BooleanCondition
{
    /**
     * A single abstract method, so a lambda can implement this interface.
     */
    boolean check();
}
