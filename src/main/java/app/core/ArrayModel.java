/*
 * Exposes a Java array of any component type to FreeMarker templates as a bean model that is also
 * an indexed sequence and a sized collection. FACTORY builds instances from a plain object and a
 * wrapper, and it casts the wrapper to BeansWrapper. The constructor rejects anything that is not
 * an array and caches its length. Elements are read through java.lang.reflect.Array and wrapped
 * one at a time. Each iterator is an inner object that reads through the same get method.
 */
package app.core;

import freemarker.ext.beans.BeanModel;
import freemarker.template.ObjectWrapper;
import freemarker.template.TemplateCollectionModel;
import freemarker.template.TemplateModel;
import freemarker.template.TemplateModelException;

import java.lang.reflect.Array;

/**
 * A bean (non-collection) variable that wraps a Java array.
 * It only represents the structural properties of arrays (how components can be accessed with
 * the <tt>array[index]</tt> syntax, etc.).
 */
public class ArrayModel extends BeanModel implements TemplateCollectionModel, Sequence2 {

    public final static ResultMapper FACTORY = new ResultMapper() {
        @Override
        public TemplateModel map(Object arr, ObjectWrapper freeMarkerWrapper) {
            return new ArrayModel(arr, (freemarker.ext.beans.BeansWrapper) freeMarkerWrapper);
        }
    };

    public final int length;

    public ArrayModel(Object arr, freemarker.ext.beans.BeansWrapper wrapper) {
        super(arr, wrapper);
        Class arrClass = arr.getClass();
        // isArray is also true for primitive arrays, so int[] or byte[] is accepted here.
        if (!arrClass.isArray()) {
            throw new IllegalArgumentException(
                    "Object is not an array, it's " + arrClass.getName());
        }
        // Arrays cannot be resized, so the length is read once and reused by size, isEmpty and the
        // iterator.
        length = Array.getLength(arr);
    }

    @Override
    public TemplateModel get(int index) throws TemplateModelException {
        try {
            // Array.get throws ArrayIndexOutOfBoundsException, a subclass of
            // IndexOutOfBoundsException, so a negative or too-large index returns null instead of
            // failing.
            return wrap(Array.get(object, index));
        } catch (IndexOutOfBoundsException e) {
            return null;
        }
    }

    @Override
    public ThrowingIterator iterator() {
        return new ArrayIterator();
    }

    @Override
    public boolean isEmpty() {
        return length == 0;
    }

    @Override
    public int size() {
        return length;
    }

    public class ArrayIterator implements Sequence2, ThrowingIterator {
        /**
         * Index of the next element to return. It only increases, so each iterator makes a single
         * pass.
         */
        public int position = 0;

        @Override
        public TemplateModel get(int index) throws TemplateModelException {
            return ArrayModel.this.get(index);
        }

        @Override
        public boolean hasNext() {
            return position < length;
        }

        @Override
        public int size() {
            return ArrayModel.this.size();
        }

        @Override
        public TemplateModel next() throws TemplateModelException {
            // Past the end, next returns null instead of throwing. For a length of 2, the third
            // call returns null.
            if (position < length) {
                return get(position++);
            } else {
                return null;
            }
        }
    }

}
