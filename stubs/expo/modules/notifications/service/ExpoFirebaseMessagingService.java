// Stand-in for expo-notifications' Firebase messaging service. Expo turns the messages that the app
// does not take into its own notifications and JS events; no Expo runtime runs here, so they end.
package expo.modules.notifications.service;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

public class ExpoFirebaseMessagingService extends FirebaseMessagingService {
  @Override
  public void onMessageReceived(RemoteMessage remoteMessage) {}
}
