package app.core;

import kotlin.KotlinNothingValueException;
import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.MainCoroutineDispatcher;
import kotlinx.coroutines.internal.MainDispatchersKt;

/**
 * Placeholder for a Main dispatcher that is missing or failed to initialize.
 * Using it throws an exception carrying the original cause, if any.
 */
public final class MissingMainDispatcher extends MainCoroutineDispatcher {

    /**
     * Null when no failure cause is known.
     */
    public final Throwable cause;
    public final String errorMessage;

    public MissingMainDispatcher(Throwable cause, String errorMessage) {
        this.cause = cause;
        this.errorMessage = errorMessage;
    }

    /**
     * The immediate dispatcher is this one as well, so it fails the same way.
     */
    @Override
    public MainCoroutineDispatcher getImmediate() {
        return this;
    }

    @Override
    public void dispatch(CoroutineContext context, Runnable block) {
        this.failDispatch(context, block);
    }

    /**
     * Never returns; throwMissingMain throws, and the following throw only satisfies the compiler.
     */
    @Override
    public boolean isDispatchNeeded(CoroutineContext context) {
        throwMissingMain();
        throw new KotlinNothingValueException();
    }

    public Void failDispatch(CoroutineContext context, Runnable block) {
        throwMissingMain();
        throw new KotlinNothingValueException();
    }


    /**
     * Always throws. With no cause the failure is raised by throwMissingMainDispatcherException; otherwise an
     * IllegalStateException carries the cause and any message.
     */
    public final Void throwMissingMain() {
        if (cause == null) {
            MainDispatchersKt.throwMissingMainDispatcherException();
            throw new KotlinNothingValueException();
        }
        StringBuilder builder = (new StringBuilder())
                .append("Module with the Main dispatcher had failed to initialize");
        String suffix;
        if (errorMessage != null) {
            String field =errorMessage;
            // The concatenation is never null, so the suffix is always ". " plus the message.
            suffix = (". " + field ) == null ?   "" : ". " + field ;
        } else {
            suffix =  "" ;
        }

        String message = builder.append(suffix).toString();
        throw new IllegalStateException(message, cause);
    }

    @Override
    public String toString() {
        return (new StringBuilder()).append("Dispatchers.Main[missing")
                .append(cause != null ? ", cause=" + cause : "")
                .append(']')
                .toString();
    }
}
