/*
 * Hands the portal API URL saved in preferences to whichever activity the system resolves for
 * viewing it.
 */
package app.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

import in.nic.gimkerala.Gim.Application.GIMApplication;

public class ApkUpdater {

    public static void launchUrl(Activity activity) {
        Uri webpage = Uri.parse(PreferenceStore2.getPortalApiUrl(GIMApplication.getAppContext()));
        Intent intent = new Intent(Intent.ACTION_VIEW, webpage);
        // With no handler, startActivity would throw, so in that case the launch is skipped
        // without notice.
        if (intent.resolveActivity(activity.getApplication().getPackageManager()) != null) {
            activity.startActivity(intent);
        }
    }
}
