// Stand-in for React Native's ReactApplicationContext, which is not served here: a Context that
// hands on to the app's.
package com.facebook.react.bridge;

import android.content.Context;
import android.content.ContextWrapper;

public class ReactApplicationContext extends ContextWrapper {
  public ReactApplicationContext(Context base) {
    super(base);
  }
}
