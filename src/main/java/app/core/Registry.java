package app.core;

import java.util.Set;
import com.google.firebase.inject.Provider;

// looks up instances registered by type
public interface Registry {
    <T> Provider<T> findOptional(Class<T> type);

    <T> T get(Class<T> type);

    <T> Set<T> getAll(Class<T> type);

    <T> Provider<Set<T>> findAllOptional(Class<T> type);
}
