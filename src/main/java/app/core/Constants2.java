/*
 * CHAR_BYTES is the width of a Java char in bytes: 16 bits / 8 = 2.
 */
package app.core;

public final class Constants2 {
	public static final int CHAR_BYTES;

	static {
		CHAR_BYTES = Character.SIZE / Byte.SIZE;
	}
}
