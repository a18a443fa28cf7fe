/*
 * Holds the latest value plus the texts of SearchItems accepted by the subclass. updateMatches
 * rebuilds that list, tells the manager whether it became empty, then notifies the listener. A
 * listener hears onMatch when the value is null or matchesValue accepts it, and onMismatch
 * otherwise. It hears nothing while the list is empty or no listener is set. accept and
 * setListener send the same notice again; setListener does so only when the listener actually
 * changes.
 */
package app.core;

import java.lang.Iterable;
import java.util.ArrayList;
import java.util.List;

public abstract class ValueFilter<T> implements Callback5<T> {
    public Listener listener;
    public ValueManager<T> manager;
    public T value;
    public final List<String> matches = new ArrayList<>();

    public interface Listener {
        void onMatch(List<String> list);

        void onMismatch(List<String> list);
    }

    public abstract boolean accepts(SearchItem searchItem);

    public abstract boolean matchesValue(T t);

    public ValueFilter(ValueManager<T> manager) {
        this.manager = manager;
    }

    public void clearMatches() {
        // The manager is told only when matches existed, and the listener is not notified here.
        if (!this.matches.isEmpty()) {
            this.matches.clear();
            this.manager.notifyFilterCleared(this);
        }
    }

    @Override
    public void accept(T value) {
        this.value = value;
        notifyListener(this.listener, value);
    }

    public void setListener(Listener listener) {
        if (this.listener != listener) {
            this.listener = listener;
            notifyListener(this.listener, this.value);
        }
    }

    public final void notifyListener(Listener listener, T value) {
        if (!this.matches.isEmpty() && listener != null) {
            // A null value counts as a match here, whereas hasMatch treats a null value as no
            // match.
            if (value == null || matchesValue(value)) {
                listener.onMatch(this.matches);
            } else {
                listener.onMismatch(this.matches);
            }
        }
    }

    public boolean hasMatch(String text) {
        T t = this.value;
        return t != null && matchesValue(t) && this.matches.contains(text);
    }

    public void updateMatches(Iterable<SearchItem> items) {
        // The list is rebuilt from scratch each call, and duplicate texts among the items are
        // kept.
        this.matches.clear();
        for (SearchItem item : items) {
            if (accepts(item)) {
                this.matches.add(item.text);
            }
        }
        if (this.matches.isEmpty()) {
            this.manager.notifyFilterCleared(this);
        } else {
            this.manager.notifyFilterUpdated(this);
        }
        // The listener is notified after the manager, using the rebuilt list.
        notifyListener(this.listener, this.value);
    }
}
