// Stand-in for React Native's ReactApplicationContext, the context that the app's native modules
// share. There is no JS engine here: whoever plays the JS side starts the React instance by handing
// in its event emitter, and events reach it only while that instance is active. The current
// activity is the React activity that is resumed, as its delegate reports it.
package com.facebook.react.bridge;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;

import com.facebook.react.modules.core.DeviceEventManagerModule;

public class ReactApplicationContext extends ContextWrapper {
  private volatile DeviceEventManagerModule.RCTDeviceEventEmitter events;
  private volatile Activity currentActivity;

  public ReactApplicationContext(Context base) {
    super(base.getApplicationContext());
  }

  public void startReactInstance(DeviceEventManagerModule.RCTDeviceEventEmitter events) {
    this.events = events;
  }

  public void destroyReactInstance() {
    events = null;
  }

  public boolean hasActiveReactInstance() {
    return events != null;
  }

  public <T> T getJSModule(Class<T> jsInterface) {
    DeviceEventManagerModule.RCTDeviceEventEmitter current = events;
    if (current == null) throw new IllegalStateException("no active React instance");
    return jsInterface.cast(current);
  }

  public Activity getCurrentActivity() {
    return currentActivity;
  }

  public void onHostResume(Activity activity) {
    currentActivity = activity;
  }

  public void onHostPause(Activity activity) {
    if (currentActivity == activity) currentActivity = null;
  }
}
