/*
 * Builds the React host on first use, starts React Native and the Expo lifecycle hooks when the
 * process is created, and forwards configuration changes to Expo.
 */
package com.fennorix.rplayer

import android.app.Application
import android.content.res.Configuration
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeApplicationEntryPoint.loadReactNative
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ExpoReactHostFactory.getDefaultReactHost

class MainApplication : Application(), ReactApplication {

  /**
   * The host is lazy, so the package list, including VolumeBoostPackage, is built only when the
   * host is first requested.
   */
  override val reactHost: ReactHost by lazy {
    getDefaultReactHost(
      context = applicationContext,
      packageList =
        PackageList(this).packages.apply {
          // Packages that cannot be autolinked are added manually here.
          add(VolumeBoostPackage())
        },
    )
  }

  override fun onCreate() {
    super.onCreate()
    // The string parses to STABLE and the fallback is also STABLE, so the level is STABLE either
    // way; it is set before loadReactNative runs.
    DefaultNewArchitectureEntryPoint.releaseLevel = try {
      ReleaseLevel.valueOf("stable".uppercase())
    } catch (e: IllegalArgumentException) {
      ReleaseLevel.STABLE
    }
    loadReactNative(this)
    ApplicationLifecycleDispatcher.onApplicationCreate(this)
  }

  override fun onConfigurationChanged(newConfig: Configuration) {
    super.onConfigurationChanged(newConfig)
    ApplicationLifecycleDispatcher.onConfigurationChanged(this, newConfig)
  }
}
