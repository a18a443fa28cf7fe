package app.core;

public final class ResourceIds4 {
    public ResourceIds4() {}

    public static final int cancelId = app.resources.R.id.btnCancel;
    public static final int confirmId = app.resources.R.id.btnOk;
    public static final int retryId = app.resources.R.id.btnReject;
    public static final int closeId = app.resources.R.id.btnClose;
    public static final int helpId = app.resources.R.id.btnBestShot;
    public static final int settingsId = app.resources.R.id.btnBlogShot;
}
