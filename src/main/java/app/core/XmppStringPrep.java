package app.core;

import org.jxmpp.stringprep.XmppStringprep;
import org.jxmpp.stringprep.simple.SimpleXmppStringprep;
import org.jxmpp.util.Objects;

/**
 * XMPP specific stringprep utilities.
 */
public final class XmppStringPrep {

  static {
    // Runs once when the class loads, before any instance or builder is used.
    SimpleXmppStringprep.setup();
  }

  // Whether strict stringprep enforcement is enabled.
  public final boolean strict;

  public final XmppStringprep stringprep;

  /**
   * Null until reset or setDefaultStringprep runs, so getInstance can return null before then.
   */
  public static XmppStringPrep instance;

  public static XmppStringprep defaultStringprep;

  public XmppStringPrep(Builder builder) {
    strict = builder.strict;
    stringprep = Objects.requireNonNull(builder.stringprep, "xmppStringprep");
  }

  /**
   * Return the default instance of XmppStringPrep.
   *
   * @return the default instance.
   */
  public static XmppStringPrep getInstance() {
    return instance;
  }

  /**
   * Sets the default stringprep operation used by the default XmppStringPrep instance.
   *
   * @param stringprep stringprep operation used by the default instance.
   */
  public static void setDefaultStringprep(XmppStringprep stringprep) {
    // Rebuilds the default instance immediately. Instances already handed out keep their old
    // operation because their fields are final.
    XmppStringPrep.defaultStringprep = Objects.requireNonNull(stringprep, "defaultXmppStringprep");
    reset();
  }

  /**
   * Sets the default settings to a new default instance of XmppStringPrep using the default stringprep operation configured by {@link #setDefaultStringprep(XmppStringprep)}.
   */
  public static void reset() {
    // Always strict, and uses whatever defaultStringprep holds at call time, so
    // setDefaultStringprep must run first.
    instance = builder()
            .enableStrict()
            .setStringprep(defaultStringprep)
            .build();
  }

  /**
   * Retrieve a new XmppStringPrep builder instance.
   *
   * @return a new XmppStringPrep builder instance.
   */
  public static Builder builder() {
    return new Builder();
  }

  public boolean isStrict() {
    return strict;
  }

  /**
   * strict starts false, and the builder offers no way to turn it off once enableStrict has been
   * called.
   */
  public static class Builder {

    public XmppStringprep stringprep;

    public boolean strict;

    /**
     * Enable strict operation.
     *
     * @return a reference to this builder.
     */
    public Builder enableStrict() {
      this.strict = true;
      return this;
    }

    /**
     * Set the stringprep operation.
     *
     * @param stringprep stringprep operation used for all XmppStringprep operations.
     * @return a reference to this builder.
     */
    public Builder setStringprep(XmppStringprep stringprep) {
      this.stringprep = Objects.requireNonNull(stringprep, "xmppStringprep");
      return this;
    }

    /**
     * Build XmppStringPrep instance.
     *
     * @return new XmppStringPrep instance.
     */
    public XmppStringPrep build() {
      // Every call creates a new instance, so one builder can produce several.
      return new XmppStringPrep(this);
    }

  }

}
