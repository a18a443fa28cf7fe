/*
 * Holds a public, unsynchronized list of TaskCompletionSource objects; the static getter returns
 * that same list, not a copy.
 */
package app.core;

import com.google.android.gms.tasks.TaskCompletionSource;

import java.util.ArrayList;
import java.util.List;

public final class ListenerRegistry3 {
    public final List<TaskCompletionSource> listeners = new ArrayList<>();

    public static List<TaskCompletionSource> getListeners(ListenerRegistry3 registry) {
        return registry.listeners;
    }
}
