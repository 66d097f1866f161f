// Stand-in for JPush's message receiver: the SDK calls these methods with each push and with the
// device's registration. Nothing of the SDK runs here, so whoever plays the SDK calls the methods
// directly; the defaults do nothing, but a tapped notification opens the app.
package cn.jpush.android.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import cn.jpush.android.api.CustomMessage;
import cn.jpush.android.api.NotificationMessage;

public abstract class JPushMessageReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {}

  public void onNotifyMessageArrived(Context context, NotificationMessage message) {}

  public void onNotifyMessageOpened(Context context, NotificationMessage message) {
    Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    if (launch != null) context.startActivity(launch.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
  }

  public void onMessage(Context context, CustomMessage message) {}

  public void onRegister(Context context, String registrationId) {}
}
