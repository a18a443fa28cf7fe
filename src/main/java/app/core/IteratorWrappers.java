package app.core;

public final class IteratorWrappers {
    public static final TypeInfo.PairIterator wrapIterator(Iterable iterable) throws NoSuchItemException {
        if (iterable instanceof TypeInfo) {
            return ((TypeInfo) iterable).pairIterator();
        }
        return new WrappingIterator(iterable);
    }

    public static class WrappingIterator implements TypeInfo.PairIterator {
        public final Iterable node;
        public final ThrowingIterator iterator;

        public WrappingIterator(Iterable iterable) throws NoSuchItemException {
            this.node = iterable;
            this.iterator = iterable.keys().iterator();
        }

        public static Iterable getNode(WrappingIterator wrappingIterator) {
            return wrappingIterator.node;
        }

        @Override
        public boolean hasNext() throws NoSuchItemException {
            return this.iterator.hasNext();
        }

        @Override
        public TypeInfo.Pair getNextEntry() throws NoSuchItemException {
            Result key = this.iterator.next();
            if (!(key instanceof Iterable3)) {
                throw TemplateErrors.unexpectedKeyType(key, this.node);
            }
            return new TypeInfo.Pair() {
                @Override
                public Result getValue() throws NoSuchItemException {
                    return getNode(WrappingIterator.this).get(((Iterable3) key).getAsString());
                }

                @Override
                public Result getKey() {
                    return key;
                }
            };
        }
    }
}
