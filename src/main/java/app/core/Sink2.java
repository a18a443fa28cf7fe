package app.core;

public interface Sink2<T> {
    NodeContainer getFormat();

    /**
     * Takes Object, so T does not constrain what is written.
     */
    void write(Object item);
}
