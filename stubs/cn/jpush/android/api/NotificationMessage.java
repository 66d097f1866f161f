// Stand-in for JPush's NotificationMessage: a notification push that the SDK has shown.
package cn.jpush.android.api;

public class NotificationMessage {
  public int notificationId;
  public String notificationExtras;
}
