/*
 * Serializable ExecResult that holds no state and whose boolean value is always false.
 */
package app.core;

import java.io.Serializable;

public final class FalseResult implements ExecResult, Serializable {
    @Override
    public boolean getBooleanValue() {
        return false;
    }
}
