/*
 * Each method passes its arguments through unchanged and returns the callee's result. The facade
 * adds no checks, clamping or defaults of its own, so its behaviour on bad ranges or missing keys
 * is whatever the callee does.
 */
package app.core;

/**
 * Static forwarders to {@link NumberCodec} and {@link DefaultValues}.
 */
public final class ValueFacade {
	
	public static int computeInt (String key, int i, int min, int max, int defaultVal, Object mySyncObject) {
        return NumberCodec.computeInt(key, i, min, max, defaultVal, mySyncObject);
    }
	
	public static final int getDefaultInt() {
		return DefaultValues.getDefaultInt();
	}
	

	/**
	 * defaultVal is an int here even though the result is a long; it is passed along as is.
	 */
	public static long computeLong (String key, long l, long min, long max, int defaultVal, Object mySyncObject) {
        return NumberCodec.computeLong(key, l, min, max, defaultVal, mySyncObject);
    }

    public static final long longValue(final String feature, final long id, final long toID, final long defaultValue) {
        return NumberCodec.longValue(feature, id, toID, defaultValue);
    }

    public static final boolean booleanValue(final String feature, final boolean defaultValue) {
        return NumberCodec.booleanValue(feature, defaultValue);
    }
    
    
	public static final int intValue(String key, int min, int max, int value) {
		return NumberCodec.intValue(key, min, max, value);
	}
	
	public static final String getDefaultString(String str) {
		return DefaultValues.getDefaultString(str);
	}

}
