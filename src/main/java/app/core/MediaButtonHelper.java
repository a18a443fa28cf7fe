/*
 * Finds the single broadcast receiver in the calling app that accepts media button intents.
 */
package app.core;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;

import java.util.List;

/**
 * Helper for dealing with media button reception.
 */
public abstract class MediaButtonHelper extends BroadcastReceiver {
    public static ComponentName findMediaButtonReceiver(Context context) {
        Intent queryIntent = new Intent(Intent.ACTION_MEDIA_BUTTON);
        // Limiting the query to this package keeps other apps' receivers out of the result.
        queryIntent.setPackage(context.getPackageName());
        List<ResolveInfo> resolveInfos = context.getPackageManager().queryBroadcastReceivers(queryIntent, 0);
        // Only an unambiguous match is returned; with zero receivers, or with two, the result is
        // null rather than the first one.
        if (resolveInfos.size() == 1) {
            ResolveInfo resolveInfo = resolveInfos.get(0);
            ActivityInfo activityInfo = resolveInfo.activityInfo;
            return new ComponentName(activityInfo.packageName, activityInfo.name);
        } else {
            int count = resolveInfos.size();
            return null; // either no receivers or too many
        }
    }
}
