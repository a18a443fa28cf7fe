/*
 * Mutable holder pairing a name with a long count, reachable both as public fields and through
 * getters and setters.
 */
package app.core;

public class CachedMessageKey {

    public String name;
    public long count;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public long getCount() {
        return count;
    }

    public void setCount(long count) {
        this.count = count;
    }
}
