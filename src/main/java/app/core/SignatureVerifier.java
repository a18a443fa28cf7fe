/*
 * Verifies signatures over a message using a key factory and signature algorithm named at
 * construction. Subclasses turn the record passed as key into a PublicKey and extract signature
 * bytes from the record passed as rrsig; verify combines them in a fresh Signature per call.
 * Crypto failures are rethrown as ValidationException.
 */
package app.core;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;

public abstract class SignatureVerifier implements SignatureVerifierBase {
    public final KeyFactory keyFactory;
    public final String signatureAlgorithm;

    public SignatureVerifier(String keyFactoryAlgorithm, String signatureAlgorithm)
            throws NoSuchAlgorithmException {
        keyFactory = KeyFactory.getInstance(keyFactoryAlgorithm);
        this.signatureAlgorithm = signatureAlgorithm;

        // .getInstance() throws a NoSuchAlgorithm exception.
        // Hence call here in the constructor, so that this
        // implementation class fails to instantiate.
        Signature.getInstance(signatureAlgorithm);
    }

    @Override
    public boolean verify(byte[] msg, org.minidns.record.import_ rrsig, org.minidns.record.case_ key)
            throws ValidationException {
        try {
            PublicKey publicKey = getPublicKey(key);
            // A new Signature is created on each call, so one verifier holds no signing state
            // between verifications.
            Signature signature = java.security.Signature.getInstance(signatureAlgorithm);
            signature.initVerify(publicKey);
            signature.update(msg);
            return signature.verify(getSignature(rrsig));
        }
        catch (NoSuchAlgorithmException e) {
            // The constructor already obtained this algorithm, so its absence here is treated as
            // impossible and raised as an AssertionError rather than a validation failure.
            throw new AssertionError(e);
        }
        catch (InvalidKeyException | SignatureException | ArithmeticException e) {
            // Bad keys, malformed signatures and arithmetic errors from key conversion are all
            // reported as one validation failure with the cause attached.
            throw new ValidationException("Validating signature failed", e);
        }
    }

    public abstract PublicKey getPublicKey(org.minidns.record.case_ key)
            throws ValidationException.UnsupportedKeyException, ValidationException.MissingDataException;

    public abstract byte[] getSignature(org.minidns.record.import_ rrsig) throws ValidationException.MissingDataException;

    public KeyFactory getKeyFactory() {
        return this.keyFactory;
    }
}
