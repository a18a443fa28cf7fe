package app.core;

/**
 * Result that exposes a boolean through getBooleanValue, with shared TRUE and FALSE constants.
 */
public interface ExecResult extends Result {

    ExecResult TRUE = new FalsePredicate();
    ExecResult FALSE = new FalseResult();

    boolean getBooleanValue();
}
