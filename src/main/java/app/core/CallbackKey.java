package app.core;

/**
 * Identifies the request a {@link CallbackTask} answers.
 */
public interface CallbackKey {
}
