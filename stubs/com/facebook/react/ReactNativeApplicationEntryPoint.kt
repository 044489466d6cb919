// Stand-in for React Native's ReactNativeApplicationEntryPoint: there are no native libraries to load
// on this JVM, so loading takes the release level in force, and a host starts only after it.
package com.facebook.react

import android.content.Context
import com.facebook.react.common.ReleaseLevel
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint

object ReactNativeApplicationEntryPoint {
  var loadedAt: ReleaseLevel? = null
    private set

  @JvmStatic
  fun loadReactNative(context: Context) {
    loadedAt = DefaultNewArchitectureEntryPoint.releaseLevel
  }
}
