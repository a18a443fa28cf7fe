/*
 * Builds a key from an object's short class name, which FreeMarker's StringUtil.jQuote wraps in
 * quotes and escapes.
 */
package app.core;

import freemarker.template.utility.ClassUtil;
import freemarker.template.utility.StringUtil;

public class ClassNameKey extends TypeAdapter {

  public ClassNameKey(Object obj) {
    super(obj);
  }

  @Override
  public String compute(Object obj) {
    return StringUtil.jQuote(ClassUtil.getShortClassNameOfObject(obj));
  }
}
