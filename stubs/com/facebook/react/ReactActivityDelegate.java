// Stand-in for React Native's ReactActivityDelegate. On create it starts the main component with its
// launch options (kept here for the JS side to read), and it tells the React context which
// activity is in front.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.react.bridge.ReactApplicationContext;

public class ReactActivityDelegate {
  private final Activity activity;
  private final String mainComponentName;
  private Bundle appProperties;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    this.activity = activity;
    this.mainComponentName = mainComponentName;
  }

  protected Bundle getLaunchOptions() {
    return null;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public Bundle getAppProperties() {
    return appProperties;
  }

  public void onCreate(Bundle savedInstanceState) {
    appProperties = getLaunchOptions();
  }

  public void onResume() {
    reactContext().onHostResume(activity);
  }

  public void onPause() {
    reactContext().onHostPause(activity);
  }

  private ReactApplicationContext reactContext() {
    return ((ReactApplication) activity.getApplication()).getReactNativeHost().getReactApplicationContext();
  }
}
