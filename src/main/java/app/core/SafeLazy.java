/*
 * Lazy value for Kotlin's Lazy that runs its initializer once under a lock, using double-checked
 * locking. The lock is either the object passed in or this instance. After a successful run, the
 * result is cached and the initializer reference is dropped.
 */
package app.core;

import java.io.Serializable;

import kotlin.Lazy;

public final class SafeLazy<T> implements Lazy<T>, Serializable {
    public Initializer<? extends T> initializer;
    /**
     * Marked volatile so the unlocked fast path in getValue sees a fully published result.
     */
    public volatile Object value;
    public final Object lock;

    public SafeLazy(Initializer initializer, Object obj, int i, Marker marker) {
        // Bit 2 of the mask selects the default lock: for i=2, obj becomes null and the lock
        // becomes this; for i=0, the given obj is kept.
        this(initializer, (i & 2) != 0 ? null : obj);
    }

    public boolean isInitialized() {
        return this.value != UninitializedValue.UNINITIALIZED_VALUE;
    }

    @Override // kotlin.Lazy
    public T getValue() {
        Object obj;
        Object t = this.value;
        UninitializedValue uninitializedValue = UninitializedValue.UNINITIALIZED_VALUE;
        if (t != uninitializedValue) {
            return (T) t;
        }
        synchronized (this.lock) {
            obj = this.value;
            // The value is checked again under the lock, so a thread that lost the race uses the
            // winner's result instead of running the initializer a second time.
            if (obj == uninitializedValue) {
                Initializer<? extends T> initializer = this.initializer;
                Preconditions2.checkNotNull(initializer);
                // If invoke throws, value stays at the sentinel and the initializer stays set, so
                // the next getValue call tries again.
                obj = initializer.invoke();
                this.value = obj;
                // The initializer is cleared only after value is set, so this branch never runs
                // again and never sees a null initializer.
                this.initializer = null;
            }
        }
        return (T) obj;
    }

    public String toString() {
        // Checks isInitialized first, so toString never triggers initialization.
        return isInitialized() ? String.valueOf(getValue()) : "Lazy value not initialized yet.";
    }

    public SafeLazy(Initializer<? extends T> initializer, Object obj) {
        Preconditions2.checkNotNullParameter(initializer, "initializer");
        this.initializer = initializer;
        this.value = UninitializedValue.UNINITIALIZED_VALUE;
        this.lock = obj == null ? this : obj;
    }
}
