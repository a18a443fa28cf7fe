/*
 * Handles the copy action sent from an OTP notification. It puts the OTP extra on the clipboard,
 * confirms with a toast and removes the notification that carried the action.
 */
package in.nic.gimkerala.Gim.Jobs;

import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;

import in.nic.gimkerala.Gim.Components.SKToast;
import in.nic.gimkerala.R;

public class NotificationReceiver extends BroadcastReceiver {

    public String copyOtpAction = "COPY_OTP";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();

        // Calling equals on the constant lets a null action simply fall through.
        if (copyOtpAction.equals(action)) {
            String otp = intent.getStringExtra("OTP");

            // Copy OTP to clipboard
            ClipboardManager clipboard = (ClipboardManager) context.getSystemService(
                    Context.CLIPBOARD_SERVICE);
            // The clip gets an empty label and the OTP as its text.
            ClipData clip = ClipData.newPlainText("", otp);
            if (clipboard != null) {
                clipboard.setPrimaryClip(clip);
            }
            SKToast.show(context, context.getString(R.string.copied_otp));

            // Dismiss the notification
            int notificationId = intent.getIntExtra("notificationId", 0);
            NotificationManager notificationManager = (NotificationManager) context.getSystemService(
                    Context.NOTIFICATION_SERVICE);
            // A missing notificationId extra defaults to 0, so in that case notification 0 is
            // cancelled.
            notificationManager.cancel(notificationId);
        }
    }

}
