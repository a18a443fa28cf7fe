package app.core;

/** Android resource id used by the app. */
public final class ResourceIds7 {
    /**
     * Must equal the id assigned to this resource in the built app.
     */
    public static final int RESOURCE_ID = 2131952395;
}
