package app.core;

import java.util.List;

/**
 * Stateless singleton standing for an empty value: zero size, false, no item at any index.
 */
public final class EmptySequence implements ExecResult, Iterable3, Sequence2, TypeInfo, Value {
    public static final Result EMPTY = new EmptySequence();

    public static Result getEmpty() {
        return EMPTY;
    }

    @Override
    public TypeInfo.Kind getKind() {
        return EmptyCollections.EMPTY_KIND;
    }

    @Override
    public Result getByKey(String key) {
        // Every key lookup gives null, while positional access throws.
        return null;
    }

    @Override
    public Result get(int index) throws NoSuchItemException {
        // Throws for every index, including 0.
        throw new NoSuchItemException("Can't get item from an empty sequence.");
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @Override
    public int size() {
        return 0;
    }

    @Override
    public boolean getBooleanValue() {
        return false;
    }

    @Override
    public String asString() {
        return "";
    }

    @Override
    public Object convert(List arguments) {
        return null;
    }

    @Override
    public ItemCollection getIndexed() {
        return EmptyCollections.EMPTY_ITERABLE;
    }

    @Override
    public ItemCollection getIndexedAlt() {
        return EmptyCollections.EMPTY_ITERABLE;
    }
}
