// Stand-in for React Native's Arguments. The real maps live in native code that needs Android's own
// libraries; this one keeps the values in a Java map, as the JS side would receive them.
package com.facebook.react.bridge;

import java.util.HashMap;

public final class Arguments {
  private Arguments() {}

  public static WritableMap createMap() {
    return new WritableMap() {
      private final HashMap<String, Object> values = new HashMap<>();

      @Override public void putBoolean(String key, boolean value) { values.put(key, value); }
      @Override public void putDouble(String key, double value) { values.put(key, value); }
      @Override public void putInt(String key, int value) { values.put(key, value); }
      @Override public void putString(String key, String value) { values.put(key, value); }
      @Override public void putNull(String key) { values.put(key, null); }
      @Override public HashMap<String, Object> toHashMap() { return new HashMap<>(values); }
      @Override public String toString() { return values.toString(); }
    };
  }
}
