package app.core;

public final class CacheKeys {
  /**
   * Built once at class load; every caller gets this same shared instance.
   */
  public static final BufferSource DEFAULT_KEY = BufferSource.INSTANCE.of(("000000ffff"));


  public static final BufferSource getDefaultKey(){
    return DEFAULT_KEY;
  }
}
