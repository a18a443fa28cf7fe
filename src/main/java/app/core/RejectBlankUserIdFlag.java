/*
 * Exposes one measurement flag, which defaults to true, as an Enableable. isEnabled reads the
 * flag's current value on every call.
 */
package app.core;

public final class RejectBlankUserIdFlag implements Enableable {

    public static final Flag<Boolean> rejectBlankUserId =
            new FlagFactory2(FlagNamespace.of("com.google.android.gms.measurement"))
                    .createFlag("measurement.client.reject_blank_user_id", true);


    @Override
    public final boolean isEnabled() {
        return rejectBlankUserId.get();
    }

}
