/*
 * Pairs a name with a boxed long, storing a boolean as 1 or 0; equality and hashing use both
 * fields.
 */
package app.core;

public class NamedValue3 {
    public String name;
    public Long value;

    public NamedValue3(String name, long value) {
        this.name = name;
        this.value = value;
    }

    public NamedValue3(String name, boolean value) {
        // true becomes 1 and false becomes 0, so new NamedValue3("x", true) equals new
        // NamedValue3("x", 1).
        this(name, (long) (value ? 1 : 0));
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (!(o instanceof NamedValue3)) return false;

        NamedValue3 that = (NamedValue3) o;

        // The name must be non-null here and in hashCode; the value may be null, because the
        // public field can be set directly.
        if (!name.equals(that.name)) return false;
        return value != null ? value.equals(that.value) : that.value == null;
    }

    @Override
    public int hashCode() {
        int result = name.hashCode();
        result = 31 * result + (value != null ? value.hashCode() : 0);
        return result;
    }
}
