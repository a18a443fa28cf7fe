package app.core;

import java.util.List;

/**
 * Sequence view over a list; elements are cast to Result on access.
 */
public class ListSequence implements Sequence2 {
    public List items;

    public ListSequence(List items) {
        this.items = items;
    }

    @Override
    public Result get(int index) {
        return (Result) items.get(index);
    }

    @Override
    public int size() {
        return this.items.size();
    }
}
