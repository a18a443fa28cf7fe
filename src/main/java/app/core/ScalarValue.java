package app.core;

import com.google.gson.JsonElement;
import com.google.gson.internal.$Gson$Preconditions;
import com.google.gson.internal.LazilyParsedNumber;

import java.math.BigInteger;

/**
 * Holds one scalar: a Number, String or Boolean. A Character is stored as a one-character String.
 */
public final class ScalarValue extends JsonElement {
    private static final Class<?>[] scalarTypes = {int.class, long.class, short.class,
        float.class, double.class, byte.class, boolean.class, char.class, Integer.class,
        Long.class, Short.class, Float.class, Double.class, Byte.class, Boolean.class,
        Character.class};

    /**
     * BigInteger and the boxed integer types count as integral. Such values are hashed by their
     * long value and compared by their long value, or exactly when either is a BigInteger.
     */
    private static boolean isIntegral(final ScalarValue value) {
        if (!(value.value instanceof Number)) {
            return false;
        }
        final Number n = (Number) value.value;
        return (n instanceof BigInteger || n instanceof Long || n instanceof Integer
                || n instanceof Short || n instanceof Byte);
    }

    /**
     * Tests whether the passed object is a generally accepted scalar data type.
     *
     * @param value The value that is to be examined.
     *
     * @return {@code true} if and only if the passed value is either an
     *         instance of String or one of the wrapper classes for Java primitives.
     */
    private static boolean isScalarType(final Object value) {
        if (value instanceof String) {
            return true;
        }
        final Class<?> valClass = value.getClass();
        // Values reach here boxed, so the primitive classes in the list never match. Only the
        // wrapper entries can.
        for (final Class<?> c : scalarTypes) {
            if (c.isAssignableFrom(valClass)) {
                return true;
            }
        }
        return false;
    }

    private Object value;

    /**
     * Creates a new number value with the given value.
     *
     * @param val Must be an instance of Number.
     */
    public ScalarValue(final Number val) {
        setValue(val);
    }

    /**
     * Creates a new string value with the given value.
     *
     * @param val The string value to store.
     */
    public ScalarValue(final String val) {
        setValue(val);
    }

    /**
     * Creates a new boolean value with the given value.
     *
     * @param val Must be an instance of Boolean.
     */
    public ScalarValue(final Boolean val) {
        setValue(val);
    }

    /**
     * Creates a new java object value with the given value.
     *
     * @param val Must be an instance of String, Number, Boolean or Character.
     */
    public ScalarValue(final Object val) {
        setValue(val);
    }

    public void setValue(final Object value) {
        // A char becomes a String, so 'a' and "a" behave the same in every conversion and
        // comparison.
        if (value instanceof Character) {
            this.value = String.valueOf(((Character) value).charValue());
        } else {
            // Numbers not in the list, such as BigInteger, pass through the instanceof Number
            // test. Any other type fails the check.
            $Gson$Preconditions.checkArgument(value instanceof Number || isScalarType(value));
            this.value = value;
        }
    }

    @Override
    public ScalarValue deepCopy() {
        return new ScalarValue(this.value);
    }

    public boolean isString() {
        return this.value instanceof String;
    }

    /** Returns if this value is a boolean true or false */
    public boolean isBoolean() {
        return this.value instanceof Boolean;
    }

    /** Return this value as native Java boolean object */
    public Boolean asBooleanObject() {
        return (Boolean) this.value;
    }

    public boolean isNumber() {
        return this.value instanceof Number;
    }

    /**
     * Returns this value as a number; a string value is wrapped in a StringNumber.
     */
    public Number asNumber() {
        if (this.value instanceof String) {
            return new LazilyParsedNumber((String) this.value);
        } else {
            return (Number) this.value;
        }
    }

    public boolean asBoolean() {
        if (this.isBoolean()) {
            return asBooleanObject();
        }
        // Any value that is not a Boolean is parsed as text. Only "true", ignoring case, gives
        // true, so the number 1 yields false.
        return Boolean.parseBoolean(asString());
    }

    public String asString() {
        if (this.isNumber()) {
            return asNumber().toString();
        }
        if (this.isBoolean()) {
            return asBooleanObject().toString();
        }
        return (String) this.value;
    }

    public int asInt() {
        if (this.isNumber()) {
            // Fractional numbers are truncated toward zero, so 2.9 becomes 2.
            return asNumber().intValue();
        } else {
            // Text that is not an integer throws NumberFormatException; "1.5" does too.
            return Integer.parseInt(this.asString());
        }
    }

    public double asDouble() {
        if (this.isNumber()) {
            return asNumber().doubleValue();
        } else {
            return Double.parseDouble(this.asString());
        }
    }

    public long asLong() {
        if (this.isNumber()) {
            return asNumber().longValue();
        } else {
            return Long.parseLong(this.asString());
        }
    }

    @Override
    public int hashCode() {
        long bits;
        if (this.value == null) {
            return 31;
        } else if (isIntegral(this)) {
            bits = asNumber().longValue();
            return (int) (bits ^ (bits >>> 32));
        } else if (!(this.value instanceof Number)) {
            return this.value.hashCode();
        } else {
            bits = Double.doubleToLongBits(asNumber().doubleValue());
            return (int) (bits ^ (bits >>> 32));
        }
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || ScalarValue.class != obj.getClass()) {
            return false;
        }

        final ScalarValue other = (ScalarValue) obj;

        if (this.value == null) {
            return other.value == null;
        } else if (isIntegral(this) && isIntegral(other)) {
            if (this.value instanceof BigInteger || other.value instanceof BigInteger) {
                return new BigInteger(this.value.toString()).equals(new BigInteger(other.value.toString()));
            }
            return (this.asNumber().longValue() == other.asNumber().longValue());
        } else if (this.value instanceof Number && other.value instanceof Number) {
            final double a = this.asNumber().doubleValue();
            final double b = other.asNumber().doubleValue();
            return (a == b || (Double.isNaN(a) && Double.isNaN(b)));
        }
        // Strings and booleans use their own equals, so the String "5" never equals the number 5.
        return this.value.equals(other.value);
    }
}
