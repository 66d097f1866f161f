// Stand-in for React Native's ReactNativeHost: holds the app's packages and the one React context
// that their modules share. It runs no JS bundle; the JS side is played from outside.
package com.facebook.react;

import android.app.Application;

import com.facebook.react.bridge.ReactApplicationContext;

import java.util.List;

public abstract class ReactNativeHost {
  private final Application application;
  private ReactApplicationContext reactContext;

  protected ReactNativeHost(Application application) {
    this.application = application;
  }

  public abstract List<ReactPackage> getPackages();

  public synchronized ReactApplicationContext getReactApplicationContext() {
    if (reactContext == null) reactContext = new ReactApplicationContext(application);
    return reactContext;
  }
}
