// Stand-in for React Native's WritableMap: a map that a native method hands to the JS side.
package com.facebook.react.bridge;

import java.util.HashMap;

public interface WritableMap {
  void putBoolean(String key, boolean value);

  void putDouble(String key, double value);

  void putInt(String key, int value);

  void putString(String key, String value);

  void putNull(String key);

  HashMap<String, Object> toHashMap();
}
