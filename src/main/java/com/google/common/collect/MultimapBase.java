/*
 * Defines equality, hashing and string form through the asMap view. Multimaps.equalsImpl compares
 * asMap views, so a hashCode taken from asMap stays consistent with equals.
 */
package com.google.common.collect;

import java.util.Collection;
import java.util.Map;

public abstract class MultimapBase<K, V> implements Multimap<K, V> {
    @Override
    public abstract Map<K, Collection<V>> asMap();

    @Override
    public boolean equals(Object obj) {
        return com.google.common.collect.Multimaps.equalsImpl(this, obj);
    }

    @Override
    public int hashCode() {
        return asMap().hashCode();
    }

    @Override
    public String toString() {
        return asMap().toString();
    }
}
