package app.core;

import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A {@link ThreadFactory} that sets an easily recognizable name for all threads created from
 * the factory.
 */
public class NamedThreadFactory implements ThreadFactory {
  public final AtomicInteger threadCount = new AtomicInteger();
  public final ThreadFactory defaultFactory = Executors.defaultThreadFactory();
  public final String name;
  public NamedThreadFactory(String name) {
	this(name, 0);
}

/**
 * @param name A prefix to identify threads by name. Each thread will be named "$name[$threadNum]".
 * @param priority not used
 */
  public NamedThreadFactory(String name, int priority) {
	  this.name = com.google.android.gms.common.internal.Preconditions.checkNotNull(name, "Name must not be null");
  }
  
  @Override
  public Thread newThread(Runnable runnable) {
    PriorityRunnable runnableWrapper = new PriorityRunnable(runnable, 0);
    
    Thread thread = defaultFactory.newThread(runnableWrapper);
        thread.setName(name + "[" + threadCount.getAndIncrement() + "]");
    return thread;
  }
}
