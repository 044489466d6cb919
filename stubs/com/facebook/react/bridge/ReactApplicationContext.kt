// Stand-in for React Native's ReactApplicationContext: the application context that the native
// modules of a running React app share. There is no JS engine: what a module emits to a JS module
// is kept in [emitted], in order, for the JS side to take.
package com.facebook.react.bridge

import android.content.Context
import android.content.ContextWrapper
import java.lang.reflect.Proxy

class ReactApplicationContext(base: Context) : ContextWrapper(base) {
  internal val nativeModules = LinkedHashMap<String, NativeModule>()

  /** Each event emitted to JS: its name and payload. */
  val emitted = mutableListOf<Pair<String, Any?>>()

  fun getNativeModule(moduleName: String): NativeModule? = nativeModules[moduleName]

  fun <T> getJSModule(jsInterface: Class<T>): T =
    jsInterface.cast(Proxy.newProxyInstance(jsInterface.classLoader, arrayOf(jsInterface)) { _, _, args ->
      emitted += args[0] as String to args[1]
      null
    })
}
