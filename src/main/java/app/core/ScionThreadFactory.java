package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

public final class ScionThreadFactory implements ThreadFactory {
  public final ThreadFactory defaultFactory;

  public ScionThreadFactory(ThreadConfig threadConfig) {
    defaultFactory = Executors.defaultThreadFactory();
  }

  @Override
  public final Thread newThread(Runnable r) {
    Thread thread = defaultFactory.newThread(r);
    thread.setName("ScionFrontendApi");
    return thread;
  }
}
