// Stand-in for React Native's DefaultNewArchitectureEntryPoint, which is not served here: only the
// Fabric flag, off as it is until React Native's new architecture is loaded.
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
  public static boolean fabricEnabled = false;
}
