// Stand-in for React Native's Promise, which is not served here: the answer that a native module
// gives to a JavaScript call.
package com.facebook.react.bridge;

public interface Promise {
  void resolve(Object value);

  void reject(String code, String message, Throwable throwable);
}
