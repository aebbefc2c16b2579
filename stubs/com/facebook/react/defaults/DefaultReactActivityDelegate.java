// Stand-in for React Native's DefaultReactActivityDelegate, which is not served here: the default
// delegate, taking the Fabric flag that the app passes.
package com.facebook.react.defaults;

import com.facebook.react.ReactActivity;
import com.facebook.react.ReactActivityDelegate;

public class DefaultReactActivityDelegate extends ReactActivityDelegate {
  /**
   * Drops fabricEnabled, which React Native's default delegate reports from isFabricEnabled().
   */
  public DefaultReactActivityDelegate(ReactActivity activity, String mainComponentName, boolean fabricEnabled) {
    super(activity, mainComponentName);
  }
}
