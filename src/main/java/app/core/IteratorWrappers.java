/*
 * Yields key/value pairs from a FreeMarker hash. Models that already implement
 * TemplateHashModelEx2 supply their own pair iterator. Any other model is wrapped, so each key
 * from keys() is paired with a lookup of its value. The wrapper fetches each value only when
 * getValue is called.
 */
package app.core;

import freemarker.core._MessageUtil;
import freemarker.template.TemplateHashModelEx;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateModelIterator;
import freemarker.template.TemplateScalarModel;

public final class IteratorWrappers {
    public static final TemplateHashModelEx2.KeyValuePairIterator wrapIterator(TemplateHashModelEx iterable) throws TemplateModelException {
        if (iterable instanceof TemplateHashModelEx2) {
            return ((TemplateHashModelEx2) iterable).keyValuePairIterator();
        }
        return new WrappingIterator(iterable);
    }

    public static class WrappingIterator implements TemplateHashModelEx2.KeyValuePairIterator {
        public final TemplateHashModelEx node;
        public final TemplateModelIterator iterator;

        public WrappingIterator(TemplateHashModelEx iterable) throws TemplateModelException {
            this.node = iterable;
            // keys() is called once, in the constructor, so the wrapper walks the key collection
            // obtained at that point.
            this.iterator = iterable.keys().iterator();
        }

        public static TemplateHashModelEx getNode(WrappingIterator wrappingIterator) {
            return wrappingIterator.node;
        }

        @Override
        public boolean hasNext() throws TemplateModelException {
            return this.iterator.hasNext();
        }

        @Override
        public TemplateHashModelEx2.KeyValuePair next() throws TemplateModelException {
            TemplateModel key = this.iterator.next();
            // Only string keys can be passed to get, so any other key type fails here with a
            // message naming the key and the hash.
            if (!(key instanceof TemplateScalarModel)) {
                throw _MessageUtil.newKeyValuePairListingNonStringKeyExceptionMessage(key, this.node);
            }
            return new TemplateHashModelEx2.KeyValuePair() {
                @Override
                public TemplateModel getValue() throws TemplateModelException {
                    // Looks the value up by the key's string form on every getValue call; nothing
                    // is stored.
                    return getNode(WrappingIterator.this).get(((TemplateScalarModel) key).getAsString());
                }

                @Override
                public TemplateModel getKey() {
                    return key;
                }
            };
        }
    }
}
