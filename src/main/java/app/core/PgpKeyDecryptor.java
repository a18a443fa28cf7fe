/*
 * Contract for decrypting data with one or more PGP secret key rings and a passphrase provider.
 */
package app.core;

import javax.annotation.Nonnull;

import org.bouncycastle.openpgp.PGPSecretKeyRing;

public interface PgpKeyDecryptor {
  DecryptedData decrypt(@Nonnull PassphraseProvider passphraseProvider,
                    @Nonnull PGPSecretKeyRing... inputPGPSecretKeyRingCollection);
}
