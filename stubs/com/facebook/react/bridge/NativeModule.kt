// Stand-in for React Native's NativeModule and ReactContextBaseJavaModule.
package com.facebook.react.bridge

interface NativeModule {
  fun getName(): String

  fun initialize()

  fun invalidate()
}

abstract class ReactContextBaseJavaModule(protected val reactApplicationContext: ReactApplicationContext) :
  NativeModule {
  override fun initialize() {}

  override fun invalidate() {}
}
