/*
 * ThreadBase adapter that holds a given Thread and returns it from getThread.
 */
package app.core;

public final class ThreadWrapper extends ThreadBase {

    public final Thread thread;

    public ThreadWrapper(Thread thread) {
        this.thread = thread;
    }

    @Override
    public Thread getThread() {
        return this.thread;
    }
}
