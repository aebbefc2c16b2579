// Stand-in for React Native's ReactContextBaseJavaModule, which is not served here: the base of a
// native module made with the app's ReactApplicationContext.
package com.facebook.react.bridge;

public abstract class ReactContextBaseJavaModule implements NativeModule {
  /**
   * Drops the context; React Native's keeps it for getReactApplicationContext().
   */
  public ReactContextBaseJavaModule(ReactApplicationContext reactContext) {
  }
}
