/*
 * Holds public constants that alias view IDs from the app's generated R class under other names,
 * so callers can refer to buttons through these fields.
 */
package app.core;

public final class ResourceIds4 {
    public ResourceIds4() {}

    public static final int cancelId = in.nic.gimkerala.R.id.btnCancel;
    public static final int confirmId = in.nic.gimkerala.R.id.btnOk;
    public static final int retryId = in.nic.gimkerala.R.id.btnReject;
    public static final int closeId = in.nic.gimkerala.R.id.btnClose;
    public static final int helpId = in.nic.gimkerala.R.id.btnBestShot;
    public static final int settingsId = in.nic.gimkerala.R.id.btnBlogShot;
}
