// Stand-in for React Native's DefaultNewArchitectureEntryPoint: whether Fabric renders the views.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static final boolean fabricEnabled = true;

  private DefaultNewArchitectureEntryPoint() {}
}
