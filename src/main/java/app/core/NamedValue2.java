/*
 * Pairs a key with a display value and an enabled flag that starts false; toString returns the
 * value, so printing the object shows the value, not the key.
 */
package app.core;

public class NamedValue2  {

  public boolean enabled = false;
  public String key;
  public String value;

  public NamedValue2(String key, String value) {
    this.key = key;
    this.value = value;
  }

  public String getKey() {
    return key;
  }

  public boolean isEnabled() {
    return enabled;
  }

  public String getValue() {
    return value;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  @Override
  public String toString() {
    return this.value;
  }
}
