package app.core;

import com.google.android.gms.common.api.Status;

/**
 * A result that carries a Status object.
 */
public interface StatusResult {
    /**
     * Get the Status object of this result
     *
     * @return The Status object
     */
    public Status getStatus();
}
