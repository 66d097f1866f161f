// Stand-in for React Native's NativeModule: a native object that the JS side calls by name.
package com.facebook.react.bridge;

public interface NativeModule {
  String getName();

  void initialize();

  void invalidate();
}
