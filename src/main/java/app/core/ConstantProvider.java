/*
 * A javax.inject Provider that hands back the same value on every get call. The of factory rejects
 * null with an exception, while the public constructor accepts any value, null included.
 */
package app.core;

import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ConstantProvider<T> implements Provider<T> {
    public final T value;

    static {
        new ConstantProvider<>(null);
    }

    public static <T> Provider<T> of(T instance) {
        T checked = Preconditions.checkNotNull(instance, "instance cannot be null");
        return new ConstantProvider<>(checked);
    }

    @Override
    public T get() {
        return value;
    }

    public ConstantProvider(T value) {
        this.value =  value;
    }
}
