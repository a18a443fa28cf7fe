/*
 * Gathers eight resource id values under constants whose names spell each value in hexadecimal;
 * for example, RES_7F060017 holds 2131099671, which is 0x7F060017.
 */
package app.core;

// Resource ID constants.
public final class ResourceIds10 {
    public static final int RES_7F060017 = 2131099671;
    public static final int RES_7F060006 = 2131099654;
    public static final int RES_7F060018 = 2131099672;
    public static final int RES_7F060014 = 2131099668;
    public static final int RES_7F060019 = 2131099673;
    public static final int RES_7F060007 = 2131099655;
    public static final int RES_7F060015 = 2131099669;
    public static final int RES_7F060016 = 2131099670;
}
