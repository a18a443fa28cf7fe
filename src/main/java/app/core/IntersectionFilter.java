/*
 * Joins two PgpKeyHolder filters so that a key is accepted only when both accept it for the same
 * pattern.
 */
package app.core;

import javax.annotation.Nonnull;

import org.bouncycastle.openpgp.PGPPublicKey;

public class IntersectionFilter<O> extends PgpKeyHolder<O> {
    private final PgpKeyHolder<O> first;
    private final PgpKeyHolder<O> second;

    public IntersectionFilter(@Nonnull PgpKeyHolder<O> first, @Nonnull PgpKeyHolder<O> second) {
        this.first = first;
        this.second = second;
    }

    @Override
    public boolean accept(O pattern, PGPPublicKey key) {
        // Short-circuit &&: the second filter is not asked when the first rejects.
        return this.first.accept(pattern, key) && this.second.accept(pattern, key);
    }
}
