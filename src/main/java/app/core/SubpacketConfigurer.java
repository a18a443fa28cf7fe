/*
 * Fills a signature subpacket generator for a key ring in two steps. withKeyFlags writes the
 * key-flag bitmask and returns a PreferenceFinisher. Its finish adds the default compression,
 * symmetric and hash algorithm preferences and a features byte to that same generator, then wraps
 * the key handle and generator in a SubpacketResult.
 */
package app.core;

import javax.annotation.Nonnull;

import org.bouncycastle.openpgp.PGPSignatureSubpacketGenerator;
import org.pgpainless.algorithm.KeyFlag;

public class SubpacketConfigurer {


    /**
     * Static accessors that PreferenceFinisher uses to read the outer instance's fields.
     */
    private static PGPSignatureSubpacketGenerator getSubpacketGenerator(SubpacketConfigurer subpacketConfigurer) {
        return subpacketConfigurer.subpacketGenerator;
    }

    private static KeyRingHandle getKeyHandle(SubpacketConfigurer subpacketConfigurer){return subpacketConfigurer.keyHandle;}

    private PGPSignatureSubpacketGenerator subpacketGenerator;

    private KeyRingHandle keyHandle;

    public SubpacketConfigurer(@Nonnull KeyRingHandle keyRingHandle)
    {
        this.subpacketGenerator=new PGPSignatureSubpacketGenerator();

        this.keyHandle=keyRingHandle;
    }

    public SubpacketBuilderStep withKeyFlags(@Nonnull KeyFlag... keyFlags)
    {
        // toBitmask ORs the flags into one int; the false argument marks the subpacket as not
        // critical, as in every setter here.
        int flagsMask=KeyFlag.toBitmask(keyFlags);
        subpacketGenerator.setKeyFlags(false,flagsMask);
        return new PreferenceFinisher();
    }

    /**
     * Non-static, so it reaches the owning configurer through SubpacketConfigurer.this and writes
     * into the generator created in that configurer's constructor.
     */
    private class PreferenceFinisher implements SubpacketBuilderStep
    {
        @Override
        public SubpacketResult finish()
        {
            AlgorithmPreferences algorithmPreferences=AlgorithmPreferences.getDefault();

            getSubpacketGenerator(SubpacketConfigurer.this).
                    setPreferredCompressionAlgorithms(
                            false,
                            algorithmPreferences.getCompressionAlgorithmIds());

            getSubpacketGenerator(SubpacketConfigurer.this).
                    setPreferredSymmetricAlgorithms(
                            false,
                            algorithmPreferences.getSymmetricAlgorithmIds());

            getSubpacketGenerator(SubpacketConfigurer.this).
                    setPreferredHashAlgorithms(
                            false,
                            algorithmPreferences.getHashAlgorithmIds());

            getSubpacketGenerator(SubpacketConfigurer.this).
                    setFeature(false,
                            (byte) 1);

            return new SubpacketResult(getKeyHandle(SubpacketConfigurer.this),
                    getSubpacketGenerator(SubpacketConfigurer.this),false);

        }
    }
}
