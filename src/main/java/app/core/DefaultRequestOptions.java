package app.core;

/**
 * Builds the default {@link Config}.
 */
public class DefaultRequestOptions {

  /**
   * Creates a new {@link Config} with every entry of {@link CertificatePins#pins}
   * added for the server host.
   * @return the built config
   */
  public static Config create() {
    Config.HttpLoggingBuilder opt = new Config.HttpLoggingBuilder();
    for (String hash: CertificatePins.pins) {
      opt.addPin("server1.example", hash);
    }
    return opt.build();
  }
  
}
