/*
 * Hands React Native a host that lists only AuraPackage; the host is made once per Application and
 * returned on every request.
 */
package com.velroza.aura

import android.app.Application
import com.facebook.react.ReactApplication
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage

class MainApplication : Application(), ReactApplication {
  private val reactNativeHost = object : ReactNativeHost() {
    override fun getPackages(): List<ReactPackage> = listOf(AuraPackage())
  }

  override fun getReactNativeHost(): ReactNativeHost = reactNativeHost
}
