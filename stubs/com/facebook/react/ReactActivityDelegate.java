// Stand-in for React Native's ReactActivityDelegate, which is not served here. It does not run or
// draw JavaScript: loading the main component only records which component was asked for.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;

public class ReactActivityDelegate {
  private final String mainComponentName;
  private String loadedAppKey;

  public ReactActivityDelegate(Activity activity, String mainComponentName) {
    // Drops the activity, which React Native's delegate keeps.
    this.mainComponentName = mainComponentName;
  }

  public String getMainComponentName() {
    return mainComponentName;
  }

  public void onCreate(Bundle savedInstanceState) {
    loadApp(getMainComponentName());
  }

  protected void loadApp(String appKey) {
    loadedAppKey = appKey;
  }

  public String getLoadedAppKey() {
    return loadedAppKey;
  }
}
