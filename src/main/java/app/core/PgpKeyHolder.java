/*
 * Abstract PairPredicate typed with PGPPublicKey, PGPPublicKeyRing and an open O.
 */
package app.core;

import org.bouncycastle.openpgp.PGPPublicKey;
import org.bouncycastle.openpgp.PGPPublicKeyRing;

public abstract class PgpKeyHolder<O>
        implements PairPredicate<PGPPublicKey, PGPPublicKeyRing, O> {
}
