// Stand-in for React Native's Arguments and WritableMap: a map of values handed to JS.
package com.facebook.react.bridge

object Arguments {
  @JvmStatic
  fun createMap() = WritableMap()
}

class WritableMap : HashMap<String, Any?>() {
  fun putDouble(key: String, value: Double) {
    put(key, value)
  }
}
