/*
 * Filter accepting a PGP public key only when it has no revocation; the first argument is ignored.
 */
package app.core;

import javax.annotation.Nonnull;

import org.bouncycastle.openpgp.PGPPublicKey;

public class RevocationKeyFilter<O> extends PgpKeyHolder<O> {

    @Override
    public boolean accept(O privateKey, @Nonnull PGPPublicKey publicKey) {
        return !publicKey.hasRevocation();
    }
}
