/*
 * Supplies a listener that ignores every event. getListener returns the same shared NO_OP_LISTENER
 * for any name, including null, and each status query on it (isEnabled, isRunning, isActive,
 * isReady) returns false.
 */
package app.core;

public class NoOpListenerProvider implements ResultListener {
    /**
     * One stateless instance serves all callers, and its callbacks drop every argument, throwables
     * included.
     */
    public static final Callback2 NO_OP_LISTENER = new Callback2() {
        @Override
        public void onOpen(final String s) {
        }

        @Override
        public void onClose(final String s) {
        }

        @Override
        public void onPause(final String s) {
        }

        @Override
        public void onError(final String s, final Throwable t) {
        }

        @Override
        public void onWarning(final String s, final Throwable t) {
        }

        @Override
        public void onFailure(final String s, final Throwable t) {
        }

        @Override
        public void onResume(final String s) {
        }

        @Override
        public boolean isEnabled() {
            return false;
        }

        @Override
        public boolean isRunning() {
            return false;
        }

        @Override
        public void onException(final String s, final Throwable t) {
        }

        @Override
        public boolean isActive() {
            return false;
        }

        @Override
        public boolean isReady() {
            return false;
        }
    };

    /**
     * The name argument is never read.
     */
    @Override
    public Callback2 getListener(final String str) {
        return NoOpListenerProvider.NO_OP_LISTENER;
    }
}
