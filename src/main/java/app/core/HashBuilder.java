/*
 * Accumulates a hash by multiplying the running value by prime and adding each value's hash, with
 * null as 0 and true as 1.
 */
package app.core;

public class HashBuilder {
    public static int prime = 31;
    public int hash = 1;

    public HashBuilder add(Object object) {
        hash = prime * hash + ((object == null) ? 0 : object.hashCode());
        return this;
    }

    public final HashBuilder addBoolean(boolean value) {
        hash = prime * hash + (value ? 1 : 0);
        return this;
    }

    public int getHash() {
        return hash;
    }
}
