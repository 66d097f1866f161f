// Stand-in for React Native's ViewManager: the app supplies none, so only the type is needed.
package com.facebook.react.uimanager;

public abstract class ViewManager<T, C> {}
