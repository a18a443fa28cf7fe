/*
 * Forwards to NotificationHelper.clearUnreadNotifications with the caller's context and keeps no
 * state.
 */
package app.core;

import android.content.Context;

/**
 * Clears the unread-message notification when a chat is opened.
 */
public class ClearChatHelper {

    public static void clearUnreadNotifications(Context context) {
        NotificationHelper.clearUnreadNotifications(context);
    }
}
