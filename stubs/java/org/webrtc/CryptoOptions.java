package org.webrtc;

/** Stand-in (see package-info): the SRTP and frame encryption options of a configuration. */
public final class CryptoOptions {
    /**
     * The options are stored but never read back, unlike WebRTC's CryptoOptions, which exposes
     * them through getSrtp() and getSFrame().
     */
    private final boolean enableGcmCryptoSuites;
    private final boolean enableAes128Sha1_32CryptoCipher;
    private final boolean enableEncryptedRtpHeaderExtensions;
    private final boolean requireFrameEncryption;

    private CryptoOptions(boolean enableGcmCryptoSuites, boolean enableAes128Sha1_32CryptoCipher,
                          boolean enableEncryptedRtpHeaderExtensions, boolean requireFrameEncryption) {
        this.enableGcmCryptoSuites = enableGcmCryptoSuites;
        this.enableAes128Sha1_32CryptoCipher = enableAes128Sha1_32CryptoCipher;
        this.enableEncryptedRtpHeaderExtensions = enableEncryptedRtpHeaderExtensions;
        this.requireFrameEncryption = requireFrameEncryption;
    }

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private boolean enableGcmCryptoSuites;
        private boolean enableAes128Sha1_32CryptoCipher;
        private boolean enableEncryptedRtpHeaderExtensions;
        private boolean requireFrameEncryption;

        private Builder() {
        }

        public Builder setEnableGcmCryptoSuites(boolean enableGcmCryptoSuites) {
            this.enableGcmCryptoSuites = enableGcmCryptoSuites;
            return this;
        }

        public Builder setEnableAes128Sha1_32CryptoCipher(boolean enableAes128Sha1_32CryptoCipher) {
            this.enableAes128Sha1_32CryptoCipher = enableAes128Sha1_32CryptoCipher;
            return this;
        }

        public Builder setEnableEncryptedRtpHeaderExtensions(boolean enableEncryptedRtpHeaderExtensions) {
            this.enableEncryptedRtpHeaderExtensions = enableEncryptedRtpHeaderExtensions;
            return this;
        }

        public Builder setRequireFrameEncryption(boolean requireFrameEncryption) {
            this.requireFrameEncryption = requireFrameEncryption;
            return this;
        }

        public CryptoOptions createCryptoOptions() {
            return new CryptoOptions(enableGcmCryptoSuites, enableAes128Sha1_32CryptoCipher,
                    enableEncryptedRtpHeaderExtensions, requireFrameEncryption);
        }
    }
}
