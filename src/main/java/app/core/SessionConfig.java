/*
 * Lite protocol message with a shared default instance, built through SessionConfigBuilder. The
 * presence of optional fields is tracked as bits in zza. dynamicMethod answers the message
 * runtime's requests for a new instance, a builder, the default instance or the message info.
 */
package app.core;

public final class SessionConfig extends
        LiteMessage<SessionConfig, SessionConfigBuilder>
        implements MessageOrBuilder {
    private static final SessionConfig DEFAULT_INSTANCE;

    static {
        SessionConfig reportExperiment = new SessionConfig();
        DEFAULT_INSTANCE = reportExperiment;
        // Registering the default instance during class initialization lets the runtime find it by
        // class; newBuilder and getDefaultInstance rely on it being set here.
        registerDefaultInstance(SessionConfig.class, reportExperiment);
    }

    // The message runtime reads these fields by name.
    private int zza;
    private boolean zzh;
    private boolean zzi;
    private int zze;
    private String zzf = "";
    private ExperimentMetadata zzg;
    private boolean zzj;

    public static SessionConfigBuilder newBuilder() {
        return (SessionConfigBuilder) DEFAULT_INSTANCE.createBuilder();
    }

    public static SessionConfig getDefaultInstance() {
        return DEFAULT_INSTANCE;
    }

    public static void setName(SessionConfig reportExperiment, String experimentId) {
        // Bit value 2 marks the name as set; hasVersion tests bit 1 and hasLimit tests bit 32 in
        // the same field.
        reportExperiment.zza |= 2;
        reportExperiment.zzf = experimentId;
    }

    public final boolean isEnabled() {
        return zzh;
    }

    public final boolean isActive() {
        return zzi;
    }

    @Override
    public final Object dynamicMethod(int method, Object obj, Object obj2) {
        // The request code is shifted down by one, so method 1 hits case 0 and returns byte 1,
        // while a code with no case, such as 2, returns null.
        switch (method - 1) {
            case 0:
                return (byte) 1;
            case 2:
                return LiteMessage.newMessageInfo(DEFAULT_INSTANCE, "", new Object[]{"", "", "", "", "", "", ""});
            case 3:
                return new SessionConfig();
            case 4:
                return new SessionConfigBuilder(null);
            case 5:
                return DEFAULT_INSTANCE;

            default:
        }

        return null;
    }

    public final boolean hasVersion() {
        return (zza & 1) != 0;
    }

    public final int getVersion() {
        return zze;
    }

    public final String getName() {
        return zzf;
    }

    public final ExperimentMetadata getConfig() {
        ExperimentMetadata clientExperimentMetadata =
                zzg;
        // An unset field falls back to ExperimentMetadata's default instance instead of returning
        // null.
        if (clientExperimentMetadata == null) {
            clientExperimentMetadata =
                    ExperimentMetadata.getDefaultInstance();
        }
        return clientExperimentMetadata;
    }

    public final boolean hasLimit() {
        return ((zza & 32) != 0);
    }

    public final boolean isPending() {
        return zzj;
    }
}
