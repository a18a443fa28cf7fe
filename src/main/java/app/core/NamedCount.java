/*
 * Immutable pair of a label and a count, both fixed at construction.
 */
package app.core;

public final class NamedCount {
    public final int count;
    public final String label;
    public NamedCount(String label, int count) {
        this.label = label;
        this.count = count;

    }
}
