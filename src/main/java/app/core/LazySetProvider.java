/*
 * Collects providers and resolves them all into one set on the first get; providers added after
 * that are resolved straight into the set. Because get, addProvider and drainPending all lock the
 * instance, each provider is either queued before the drain or added directly. The read-only view
 * that get returns is backed by the live set, so later additions show through it.
 */
package app.core;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import com.google.firebase.inject.Provider;

public class LazySetProvider<T> implements Provider<Set<T>> {
	public volatile Set<Provider<T>> lazyList;
	public volatile Set<T> set = null;

	public LazySetProvider(Collection<Provider<T>> collection) {
		this.lazyList = Collections.newSetFromMap(new ConcurrentHashMap());
		this.lazyList.addAll(collection);
	}

	public static LazySetProvider<?> fromCollection(Collection<Provider<?>> providers) {
		return new LazySetProvider<>((Collection) providers);
	}

	@Override
	public Set<T> get() {
		// Double-checked initialisation; lazyList is cleared only after draining, so the unlocked
		// check lets no caller through before the set is complete.
		if (this.lazyList != null) {
			synchronized (this) {
				if (this.set == null) {
					this.set = Collections.newSetFromMap(new ConcurrentHashMap());
					this.drainPending();
				}
			}
		}

		return Collections.unmodifiableSet(this.set);
	}

	public synchronized void addProvider(Provider<T> provider) {
		if (this.set == null) {
			this.lazyList.add(provider);
		} else {
			this.set.add(provider.get());
		}

	}

	public final synchronized void drainPending() {
		for (Provider<T> provider : this.lazyList) {
			this.set.add(provider.get());
		}

		// Nulling the list marks the drain as done, so drainPending must run only once, after set
		// has been created.
		this.lazyList = null;
	}
}
