/*
 * Mapper that holds one fixed value and, on each map call, passes it with the given Registry to
 * Config.resolve.
 */
package app.core;

public final class ConstantProvider2 implements Mapper {
  public final Object value;

  public ConstantProvider2(Object value) {
    this.value = value;
  }

  @Override
  public Object map(Registry value) {
    return Config.resolve(this.value, value);
  }

  public static Mapper wrap(Object value) {
    return new ConstantProvider2(value);
  }
}
