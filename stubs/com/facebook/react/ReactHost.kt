// Stand-in for React Native's ReactHost. No JS engine runs: starting creates the React context with
// the native modules of the host's packages, and destroying invalidates them.
package com.facebook.react

import android.content.Context
import com.facebook.react.bridge.ReactApplicationContext

class ReactHost(private val context: Context, private val packages: List<ReactPackage>) {
  /** The running React context; null before the host starts and after it is destroyed. */
  var currentReactContext: ReactApplicationContext? = null
    private set

  /** The JS components the host runs, by the name JS registers them under. */
  val runningApps = mutableListOf<String>()

  fun start(appKey: String) {
    checkNotNull(ReactNativeApplicationEntryPoint.loadedAt) { "React Native is not loaded" }
    if (currentReactContext == null) {
      val reactContext = ReactApplicationContext(context)
      packages.flatMap { it.createNativeModules(reactContext) }
        .forEach { reactContext.nativeModules[it.getName()] = it }
      reactContext.nativeModules.values.forEach { it.initialize() }
      currentReactContext = reactContext
    }
    runningApps += appKey
  }

  fun destroy(reason: String, ex: Exception?) {
    currentReactContext?.nativeModules?.values?.forEach { it.invalidate() }
    currentReactContext = null
    runningApps.clear()
  }
}
