/*
 * Opens an Android trace section when constructed and ends it on close, so try-with-resources
 * brackets a block in system traces. Tracing runs only on API 18 or later with the
 * nts.enable_tracing flag on.
 */
package app.core;

import android.annotation.TargetApi;
import android.os.Build;
import android.os.Trace;

import java.io.Closeable;

/**
 * Traces the lifetime of an object.
 */
public final class TraceSection implements Closeable {

  public static final Supplier<Boolean> TRACING_ENABLED =
      FlagFactory.getInstance().createFlag("nts.enable_tracing", true);

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  public TraceSection(String name) {
    this.enabled = SdkLevels.isAtLeastJellyBeanMr2() && TRACING_ENABLED.get();
    if (enabled) {
      // Long names are cut to 127 characters, the longest section name Trace.beginSection accepts.
      Trace.beginSection(name.length() > 127 ? name.substring(0, 127) : name);
    }
  }

  @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
  @Override
  public final void close() {
    if (enabled) {
      Trace.endSection();
    }
  }

  /**
   * Fixed at construction, so close ends a section only if this instance began one.
   */
  public final boolean enabled;
}
