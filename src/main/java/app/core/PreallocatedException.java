package app.core;

public final class PreallocatedException extends SilentException {
    /**
     * One shared instance is thrown everywhere; its stack trace is emptied once, here.
     */
    public static final PreallocatedException INSTANCE;

    static {
        PreallocatedException preallocatedException = new PreallocatedException();
        INSTANCE = preallocatedException;
        preallocatedException.setStackTrace(SilentException.EMPTY_STACK_TRACE);
    }

    // Under Surefire a fresh instance is returned so that it carries a stack trace.
    public static PreallocatedException getInstance() {
        return SilentException.IS_SUREFIRE_RUN ? new PreallocatedException() : INSTANCE;
    }
}
