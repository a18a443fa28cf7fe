/*
 * Holds the settings that decide what a class introspector exposes, and also serves as the key of
 * a process-wide cache of introspectors. getIntrospector looks up a copy of these settings in the
 * static map, whose values are weak references registered with a shared queue; once an
 * introspector is garbage collected, cleanupCache removes its now-empty entry. equals and hashCode
 * cover every setting and compare wrapper and customizer by identity, so builders with equal
 * settings get the same cached introspector.
 */
package app.core;

import java.lang.ref.Reference;
import java.lang.ref.ReferenceQueue;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public final class IntrospectorCache implements Cloneable {
    /**
     * Receives each weak reference after the introspector it points to has been collected.
     */
    public static final ReferenceQueue cacheQueue = new ReferenceQueue();
    /**
     * Maps a settings copy to a weak reference to its introspector; every access synchronizes on
     * this map.
     */
    public static final Map cache = new HashMap();

    public static void cleanupCache() {
        Reference ref;
        // A map entry is found by scanning the values, because the map is keyed by settings, not
        // by reference.
        while ((ref = cacheQueue.poll()) != null) {
            synchronized (cache) {
                for (Iterator it = cache.values().iterator(); it.hasNext();) {
                    if (it.next() == ref) {
                        it.remove();
                        // Each reference is stored under one key only, so the scan can stop at the
                        // first match.
                        break;
                    }
                }
            }
        }
    }

    public freemarker.ext.beans.new_ wrapper;
    public ExposureCustomizer customizer;
    public int exposureLevel;
    public final boolean exposeFields;
    public boolean exposeMethods;
    public boolean strict;

    public IntrospectorCache(Scope2 configuration) {
        // The exposure level starts at 1 regardless of the configuration passed in.
        exposureLevel = 1;
        exposeFields = freemarker.ext.beans.do_.throws__2(configuration);
        // Strict mode is on when the configuration's exposure level is at least
        // Constants4.MIN_STRICT_EXPOSURE.
        strict = configuration.getExposureLevel() >= Constants4.MIN_STRICT_EXPOSURE;
    }
    
    public void setWrapper(freemarker.ext.beans.new_ val) {
        wrapper = val;
    }

    public ExposureCustomizer getCustomizer() {
        return customizer;
    }

    @Override
    public Object clone() {
        try {
            // Object.clone makes a shallow copy, so the copy refers to the same wrapper and
            // customizer.
            return super.clone();
        } catch (CloneNotSupportedException e) {
            throw new RuntimeException("Failed to clone ClassIntrospectorBuilder", e);
        }
    }

    public freemarker.ext.beans.if_ getIntrospector() {
        freemarker.ext.beans.if_ introspector;
        // Only builders without a wrapper or customizer share a cached introspector.
        if (wrapper == null && customizer == null) {
            synchronized (cache) {
                Reference cachedCI;
                freemarker.ext.beans.if_ o;
                cachedCI = (Reference) cache.get(this);
                o = null;
                if (cachedCI != null) {
                    o = (freemarker.ext.beans.if_) cachedCI.get();
                }
                if (o == null) {
                    // A clone is used as the key because the public fields and setWrapper can
                    // still change this builder, which would alter its hash while it sits in the
                    // map.
                    IntrospectorCache copy = (IntrospectorCache) clone();
                    o = new freemarker.ext.beans.if_(copy, new Object(), true, true);
                    // The weak reference stops the cache from keeping an unused introspector
                    // alive.
                    cache.put(copy, new WeakReference(o, cacheQueue));
                }
                introspector = o;
            }
            // Runs after the lock is released; cleanupCache takes the lock again for each
            // reference it removes.
            cleanupCache();
        } else {
            // A builder with a wrapper or customizer always gets a new introspector that is never
            // cached.
            introspector = new freemarker.ext.beans.if_(this, new Object(), true, false);
        }
        return introspector;
    }

    public boolean isStrict() {
        return strict;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }
        IntrospectorCache other = (IntrospectorCache) o;
        if (exposeFields != other.exposeFields) {
            return false;
        }
        if (exposeMethods != other.exposeMethods) {
            return false;
        }
        if (strict != other.strict) {
            return false;
        }
        if (exposureLevel != other.exposureLevel) {
            return false;
        }
        // Compared by identity, matching the identityHashCode terms in hashCode.
        if (wrapper != other.wrapper) {
            return false;
        }
        return customizer == other.customizer;
    }

    public int getExposureLevel() {
        return exposureLevel;
    }

    public boolean isExposeFields() {
        return exposeFields;
    }

    @Override
    public int hashCode() {
        int result = 31;
        // 1231 and 1237 are the values Boolean.hashCode gives for true and false; identityHashCode
        // of null is 0.
        int hash = ((((((((result + (exposeFields ? 1231 : 1237)) * 31) + (exposeMethods ? 1231 : 1237)) * 31) + (strict ? 1231 : 1237)) * 31) + exposureLevel) * 31) + System.identityHashCode(wrapper);
        return (hash * 31) + System.identityHashCode(customizer);
    }

    public boolean isExposeMethods() {
        return exposeMethods;
    }

    public freemarker.ext.beans.new_ getWrapper() {
        return wrapper;
    }
}
