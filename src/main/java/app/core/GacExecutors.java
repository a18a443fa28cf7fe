/*
 * Holds one ExecutorService, built once at class initialization by ThreadPoolBuilder with a
 * "GAC_Executor" NamedThreadFactory; getExecutor returns that same instance.
 */
package app.core;

import java.util.concurrent.ExecutorService;

public final class GacExecutors {
    private static final ExecutorService executor;

    static
    {
       executor = ThreadPoolBuilder.getInstance().
               newThreadPool(2,new NamedThreadFactory("GAC_Executor"), Constants2.CHAR_BYTES);
    }

    public static ExecutorService getExecutor()
    {
        return executor;
    }
}
