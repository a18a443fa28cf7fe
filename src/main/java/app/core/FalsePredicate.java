package app.core;

import java.io.Serializable;

public final class FalsePredicate implements ExecResult, Serializable {
    @Override
    public boolean getBooleanValue() {
        return false;
    }
}
