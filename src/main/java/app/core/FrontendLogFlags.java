/*
 * Registers boolean flags in one namespace when the class is first initialized; isActive reads the
 * frontend flag, which defaults to false, and isReady reads the upload flag, which defaults to
 * true.
 */
package app.core;

/**
 * Flags controlling direct error logging.
 */
public final class FrontendLogFlags implements StatusFlags {
    public static final Flag<Boolean> frontendErrorLogging;
    public static final Flag<Boolean> uploadErrorLogging;

    static {
        FlagFactory2 factory = new FlagFactory2(FlagNamespace.of("com.google.android.gms.measurement"));
        frontendErrorLogging = factory.createFlag("measurement.frontend.directly_maybe_log_error_events", false);
        uploadErrorLogging = factory.createFlag("measurement.upload.directly_maybe_log_error_events", true);
        factory.createFlag("measurement.id.frontend.directly_maybe_log_error_events", 0L);
    }

    @Override
    public final boolean isActive() {
        return frontendErrorLogging.get().booleanValue();
    }

    @Override
    public final boolean isReady() {
        return uploadErrorLogging.get().booleanValue();
    }
}
