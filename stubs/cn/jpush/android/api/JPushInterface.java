// Stand-in for JPush's Android client API. JPush's push servers can't be reached here: the device
// has no registration (an empty id) until whoever plays the SDK records one, and no connection.
// The SDK's own notifications are ordinary notifications, cleared by their id.
package cn.jpush.android.api;

import android.app.NotificationManager;
import android.content.Context;

public final class JPushInterface {
  public static volatile String registrationId = "";

  private JPushInterface() {}

  public static void init(Context context) {}

  public static String getRegistrationID(Context context) {
    return registrationId;
  }

  public static boolean getConnectionState(Context context) {
    return false;
  }

  public static void clearNotificationById(Context context, int notificationId) {
    context.getSystemService(NotificationManager.class).cancel(notificationId);
  }
}
