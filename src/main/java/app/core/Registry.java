package app.core;

import java.util.Set;

// looks up instances registered by type
public interface Registry {
    <T> OptionalValue<T> findOptional(Class<T> type);

    <T> T get(Class<T> type);

    <T> Set<T> getAll(Class<T> type);

    <T> OptionalValue<Set<T>> findAllOptional(Class<T> type);
}
