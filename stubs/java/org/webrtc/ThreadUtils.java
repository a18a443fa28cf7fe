package org.webrtc;

/** Stand-in (see package-info): the thread checker. */
public class ThreadUtils {
    /** Accepts the thread it was created on, or the first thread that checks after a detach. */
    public static class ThreadChecker {
        private Thread thread = Thread.currentThread();

        public void checkIsOnValidThread() {
            if (thread == null) {
                thread = Thread.currentThread();
            }
            if (Thread.currentThread() != thread) {
                throw new IllegalStateException("Wrong thread");
            }
        }
    }
}
