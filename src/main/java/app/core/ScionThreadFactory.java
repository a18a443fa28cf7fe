/*
 * Wraps Executors' default thread factory, so each new thread keeps its default priority and
 * non-daemon setting but is named ScionFrontendApi.
 */
package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import com.google.android.gms.internal.measurement.zzef;

public final class ScionThreadFactory implements ThreadFactory {
  public final ThreadFactory defaultFactory;

  public ScionThreadFactory(zzef threadConfig) {
    defaultFactory = Executors.defaultThreadFactory();
  }

  @Override
  public final Thread newThread(Runnable r) {
    Thread thread = defaultFactory.newThread(r);
    // Every thread gets this same name, so the name alone doesn't tell them apart.
    thread.setName("ScionFrontendApi");
    return thread;
  }
}
