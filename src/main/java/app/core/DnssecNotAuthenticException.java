/*
 * Signals a DNSSEC result that failed authentication, carrying a message built from one or more
 * reasons.
 */
package app.core;

import java.util.Collections;
import java.util.Set;

/**
 * Raised when a DNSSEC result could not be verified as authentic.
 */
public final class DnssecNotAuthenticException extends org.minidns.if_ {
    public DnssecNotAuthenticException(String message, Set<DnssecReason> reasons) {
        super(message);
        // An empty reason set is rejected, so every instance is built from at least one reason.
        if (reasons.isEmpty()) {
            throw new IllegalArgumentException();
        }
        Collections.unmodifiableSet(reasons);
    }

    public static DnssecNotAuthenticException createFromReasons(Set<DnssecReason> reasons) {
        // Reasons are joined in the set's iteration order, each followed by a period; for example
        // reasons A and B give "Reasons: A.B.".
        StringBuilder builder = new StringBuilder();
        builder.append("DNSSEC result not authentic. Reasons: ");
        for (DnssecReason reason : reasons) {
            builder.append(reason);
            builder.append('.');
        }
        return new DnssecNotAuthenticException(builder.toString(), reasons);
    }
}
