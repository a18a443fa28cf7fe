/*
 * Cloneable MessageLite type that exposes its parameters and has methods that take new parameters,
 * seed bytes or both.
 */
package app.core;

public interface Codec2 extends Cloneable, MessageLite {
  ValueStore getParams();

  Codec2 withParams(ValueStore params);

  Codec2 withSeed(final byte[] data);

  Codec2 withSeedAndParams(final byte[] data, final ExtensionRegistry registry);
}
