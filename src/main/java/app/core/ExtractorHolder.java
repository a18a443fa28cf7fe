package app.core;

/**
 * The factory argument is not stored, so instances hold no state.
 */
public final class ExtractorHolder {

  public ExtractorHolder(
      ExtractorFactory extractorFactory) {
  }

}
