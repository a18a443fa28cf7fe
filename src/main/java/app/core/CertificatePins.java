/*
 * Holds SHA-256 public-key pin strings in the "sha256/" plus base64 form used for certificate
 * pinning.
 */
package app.core;

public final class CertificatePins {

    /**
     * SPKI hashes.
     */
    public static final String[] pins = new String[]{
            "sha256/TTqcQFnqY+5h4+7K2K1f/EIDh+2bGIXCNzFUG2rvmkI=",
            "sha256/F9jK8xcPfS3z8dJvY4BNeDPkJSVvcIRaAVdp6UqBGw8="
    };

}
