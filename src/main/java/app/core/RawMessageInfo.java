/*
 * Holds an info string, an object array and a ValueStore, and decodes an int of flags from the
 * start of info. isReady reads the flag bit worth 2, and getCount reads the bit worth 1.
 */
package app.core;

public final class RawMessageInfo implements ValueSource2 {

	public final String info;
	public final int flags;
	public final Object[] objects;
	public final ValueStore defaultInstance;

	public RawMessageInfo(ValueStore defaultInstance, String info, Object[] objects) {
		this.defaultInstance = defaultInstance;
		this.info = info;
		this.objects = objects;

		char first;
		try {
			first = info.charAt(0);
		} catch (StringIndexOutOfBoundsException ex) {
			// Retry on fresh copies of the string before giving up.
			char[] charArray = info.toCharArray();
			String string = new String(charArray);

			try {
				first = string.charAt(0);
			} catch (StringIndexOutOfBoundsException ex2) {
				try {
					char[] buffer = new char[string.length()];
					string.getChars(0, string.length(), buffer, 0);
					string = new String(buffer);
					first = string.charAt(0);
				} catch (StringIndexOutOfBoundsException | ArrayIndexOutOfBoundsException ex3) {
					throw new IllegalStateException(String.format("Failed parsing '%s' with charArray.length of %d", string, charArray.length), ex3);
				}
			}

			// Only the local string used for decoding is replaced; the info field keeps the string
			// passed in.
			info = string;
		}

		if (first < '\ud800') {
			this.flags = (int) first;
			return;
		}

		int value = first & '\u1fff';
		int shift = 13;

		char c;

		int i = 1;
		while ((c = info.charAt(i++)) >= '\ud800') {
			value |= ((c & '\u1fff') << shift);
			shift += 13;
		}

		this.flags = value | ((int) c << shift);
	}

	@Override
	public boolean isReady() {
		return (flags & 2) == 2;
	}

	public String getInfo() {
		return this.info;
	}

	@Override
	public ValueStore getOptions() {
		return defaultInstance;
	}

	public Object[] getObjects() {
		return this.objects;
	}

	@Override
	public int getCount() {
		return (flags & 1) == 1 ? 1 : 2;
	}

}
