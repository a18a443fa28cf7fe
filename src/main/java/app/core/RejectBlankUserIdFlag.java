package app.core;

public final class RejectBlankUserIdFlag implements BooleanSource {

    public static final Flag<Boolean> rejectBlankUserId =
            new FlagFactory2(FlagNamespace.fromPackage("com.google.android.gms.measurement"))
                    .createBooleanFlag("measurement.client.reject_blank_user_id", true);


    @Override
    public final boolean isEnabled() {
        return rejectBlankUserId.get();
    }

}
