/*
 * Only ever clears the unread notification or refreshes it silently, never creating one, so alerts
 * stay with showUnreadMessages callers. Store and notification errors are logged.
 */
package app.core;

import android.content.Context;

/**
 * Brings the unread-messages notification in line with the store after a message was stored:
 * removes it when nothing is unread, refreshes its count silently when it is showing.
 */
public class NotificationUpdater {

    public final Context context;

    public NotificationUpdater(Context context) {
        this.context = context;
    }

    public void update() {
        try {
            int unread = new MessageStore2(context).getUnreadCount();
            if (unread <= 0) {
                NotificationHelper.clearUnreadNotifications(context);
            } else if (NotificationHelper.isShowing(context, NotificationHelper.UNREAD_NOTIFICATION_ID)) {
                // The refresh runs only while the notification is still showing, which keeps a
                // dismissed one from coming back.
                NotificationHelper.showUnreadMessages(context, false);
            }
        } catch (Exception e) {
            AppLogger.log(e.getMessage(), e);
        }
    }
}
