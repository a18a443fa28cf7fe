/*
 * Provides one shared template model that reads as empty in every FreeMarker role it takes: a
 * sequence of size 0, a hash with no keys or values, an empty string, boolean false, and a method
 * whose exec returns null.
 */
package app.core;

import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateHashModelEx2;
import freemarker.template.TemplateMethodModelEx;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;
import freemarker.template.TemplateScalarModel;

import java.util.List;

public final class EmptySequence implements ExecResult, TemplateScalarModel, Sequence2, TemplateHashModelEx2, TemplateMethodModelEx {
    /**
     * One stateless instance, returned by getEmpty, so callers can share it instead of creating
     * new ones.
     */
    public static final TemplateModel EMPTY = new EmptySequence();

    public static TemplateModel getEmpty() {
        return EMPTY;
    }

    @Override
    public TemplateHashModelEx2.KeyValuePairIterator keyValuePairIterator() {
        return EmptyCollections.EMPTY_KEY_VALUE_ITERATOR;
    }

    /**
     * Every key is missing, and FreeMarker treats a null from a hash get as an undefined value.
     */
    @Override
    public TemplateModel get(String key) {
        return null;
    }

    /**
     * Any index is out of range for a sequence of size 0, so every call throws instead of
     * returning null.
     */
    @Override
    public TemplateModel get(int index) throws TemplateModelException {
        throw new TemplateModelException("Can't get item from an empty sequence.");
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
    public String getAsString() {
        return "";
    }

    @Override
    public Object exec(List arguments) {
        return null;
    }

    @Override
    public TemplateCollectionModel keys() {
        return EmptyCollections.EMPTY_ITERABLE;
    }

    @Override
    public TemplateCollectionModel values() {
        return EmptyCollections.EMPTY_ITERABLE;
    }
}
