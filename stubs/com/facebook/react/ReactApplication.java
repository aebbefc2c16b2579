// Stand-in for React Native's ReactApplication, which is not served here: the application that
// gives React Native its host.
package com.facebook.react;

public interface ReactApplication {
  ReactNativeHost getReactNativeHost();
}
