// Stand-in for React Native's ReactActivityDelegate: starts the application's React host for the
// activity's main component.
package com.facebook.react

import android.app.Activity
import android.os.Bundle

open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
  open fun onCreate(savedInstanceState: Bundle?) {
    mainComponentName?.let { (activity.application as ReactApplication).reactHost.start(it) }
  }
}
