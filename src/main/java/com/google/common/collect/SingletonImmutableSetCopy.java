/*
 * Immutable set of exactly one element. Membership is one equals call, iteration and the list view
 * yield just that element, and the hash code is taken from the element and cached in a field.
 */
package com.google.common.collect;

import com.google.common.base.Preconditions;
import com.google.common.collect.Iterators;

/**
 * Set implementation limited to a single element.
 */
public final class SingletonImmutableSetCopy<E> extends com.google.common.collect.ImmutableSet<E> {
    public final transient E element;
    /**
     * Set either by the two-argument constructor or on first use by hashCode.
     */
    public transient int cachedHashCode;

    public SingletonImmutableSetCopy(E singleElement) {
        // Null is rejected here, but the two-argument constructor stores its element unchecked.
        this.element = Preconditions.checkNotNull(singleElement);
    }

    /**
     * The supplied hash must equal element.hashCode(), or hashCode() disagrees with equality.
     */
    public SingletonImmutableSetCopy(E singleElement, int hashCode) {
        this.element = singleElement;
        this.cachedHashCode = hashCode;
    }

    @Override
    public com.google.common.collect.ImmutableList<E> createAsList() {
        return com.google.common.collect.ImmutableList.of(element);
    }

    @Override
    public UnmodifiableIterator<E> iterator() {
        return Iterators.singletonIterator(element);
    }

    @Override
    public int size() {
        return 1;
    }

    @Override
    public boolean contains(Object target) {
        // Membership is decided by the element's own equals, with the element as receiver.
        return element.equals(target);
    }

    @Override
    public final int hashCode() {
        // Zero means not yet computed, so an element whose hash is zero is rehashed on every call.
        // Concurrent callers all store the same value.
        int code = cachedHashCode;
        if (code == 0) {
            cachedHashCode = code = element.hashCode();
        }
        return code;
    }

    @Override
    public boolean isHashCodeFast() {
        // Reports a fast hash only once a nonzero value is cached, whether it came from the
        // constructor or from an earlier hashCode call.
        return cachedHashCode != 0;
    }

    @Override
    public boolean isPartialView() {
        return false;
    }

    @Override
    public String toString() {
        // Concatenation with a char yields a String, so an element printing as a gives [a].
        return '[' + element.toString() + ']';
    }

    @Override
    public int copyIntoArray(Object[] dst, int offset) {
        // Writes the one element at offset and returns the next free index.
        dst[offset] = element;
        return offset + 1;
    }
}
