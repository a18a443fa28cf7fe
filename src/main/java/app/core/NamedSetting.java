package app.core;

import freemarker.core.MarkupOutputFormat;
import freemarker.core.TemplateMarkupOutputModel;

/**
 * A named setting that holds a string value.
 */
public abstract class NamedSetting<MO extends NamedSetting<MO>> implements TemplateMarkupOutputModel<MO> {
  /**
   * Starts as the constructor default. setValue stores any string, null included, without checks.
   */
  public String value; 
  public final String name;

  public NamedSetting(String name, String defaultValue) {
    this.name = name;
    this.value = defaultValue;
  }

  /** Sets the value. */
  public final void setValue(String value) {
    this.value = value;
  }

  /** Returns the current value. */
  public final String getValue() {
    return value;
  }

  /** Returns the name. */
  public final String getName() {
    return name;
  }

  @Override
  public abstract MarkupOutputFormat<MO> getOutputFormat();
}
