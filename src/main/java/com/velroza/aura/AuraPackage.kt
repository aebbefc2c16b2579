/*
 * Builds the app's one native module, AudioRouteModule, around the React context passed in; each
 * call makes a new module.
 */
package com.velroza.aura

import com.facebook.react.ReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext

/** The app's own native modules, listed by [MainApplication] for React Native to register. */
class AuraPackage : ReactPackage {
  override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
    listOf(AudioRouteModule(reactContext))
}
