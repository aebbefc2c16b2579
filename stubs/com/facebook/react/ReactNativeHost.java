// Stand-in for React Native's ReactNativeHost, which is not served here: lists the packages whose
// native modules React Native registers.
package com.facebook.react;

import java.util.List;

/**
 * Needs no Application here, unlike React Native's.
 */
public abstract class ReactNativeHost {
  public abstract List<ReactPackage> getPackages();
}
