/*
 * Injection provider for an Executor: create returns one shared instance kept in a nested holder
 * class, and each get call asks the execution module's factory for an executor, failing with the
 * given message if it returns null.
 */
package app.core;

import java.util.concurrent.Executor;
import com.google.android.datatransport.runtime.ExecutionModule_ExecutorFactory;
import com.google.android.datatransport.runtime.dagger.internal.Preconditions;
import javax.inject.Provider;

public final class ExecutorProvider implements Provider<Executor> {
  public static final class InstanceHolder {
    public static final ExecutorProvider INSTANCE = new ExecutorProvider();

    public static ExecutorProvider instance() {
      return INSTANCE;
    }
  }

  public static ExecutorProvider create() {
    return InstanceHolder.instance();
  }

  public static Executor provideExecutor() {
    return Preconditions.checkNotNull(ExecutionModule_ExecutorFactory.executor(), "Cannot return null from a non-@Nullable @Provides method");
  }

  @Override
  public Executor get() {
    return provideExecutor();
  }
}
