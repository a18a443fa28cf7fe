package app.core;

import okhttp3.CertificatePinner;

/**
 * Builds the default {@link CertificatePinner}.
 */
public class DefaultRequestOptions {

  /**
   * Creates a new {@link CertificatePinner} with every entry of {@link CertificatePins#pins}
   * added for the server host.
   * @return the built config
   */
  public static CertificatePinner create() {
    CertificatePinner.Builder opt = new CertificatePinner.Builder();
    for (String hash: CertificatePins.pins) {
      opt.add("server1.example", hash);
    }
    return opt.build();
  }
  
}
