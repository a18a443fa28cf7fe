package app.core;

/**
 * A generic single-action interface.
 */
public interface Action {
  /** An action to be performed. */
  void run();
}
