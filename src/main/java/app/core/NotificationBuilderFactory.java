/*
 * Single-method interface that supplies a Notification.Builder.
 */
package app.core;

import android.app.Notification;

public interface NotificationBuilderFactory {

    Notification.Builder createBuilder();
}
