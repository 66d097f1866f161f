// Stand-in for React Native's bridge Promise: how a native method answers the JS side.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message);

  void reject(String code, String message, Throwable error);
}
