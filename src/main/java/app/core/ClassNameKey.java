package app.core;

public class ClassNameKey extends TypeAdapter {

  public ClassNameKey(Object obj) {
    super(obj);
  }

  /**
   * The key is the type name of obj, escaped by StringEscaper.
   */
  @Override
  public String compute(Object obj) {
    return StringEscaper.escape(TypeUtils.typeName(obj));
  }
}
