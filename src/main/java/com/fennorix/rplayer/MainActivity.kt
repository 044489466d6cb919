package com.fennorix.rplayer

import android.os.Build
import android.os.Bundle
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactActivityDelegate
import expo.modules.ReactActivityDelegateWrapper

class MainActivity : ReactActivity() {
  override fun onCreate(savedInstanceState: Bundle?) {
    // Replace the splashscreen theme with the app theme; saved state is
    // not handed on to React.
    setTheme(R.style.AppTheme)
    super.onCreate(null)
  }

  /**
   * Must match the component name registered on the JavaScript side.
   */
  override fun getMainComponentName(): String = "main"

  override fun createReactActivityDelegate(): ReactActivityDelegate =
      ReactActivityDelegateWrapper(this, true,
          object : DefaultReactActivityDelegate(this, mainComponentName,
              DefaultNewArchitectureEntryPoint.fabricEnabled) {})

  /**
   * On Android 11 (API 30) and below, move the task to the back instead of
   * finishing; falls back to the default behaviour if that fails.
   */
  override fun invokeDefaultOnBackPressed() {
    if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.R) {
      // With nonRoot false, this moves the task only when this activity is its root. Otherwise it
      // returns false and the default back handling runs.
      if (!moveTaskToBack(false)) {
        super.invokeDefaultOnBackPressed()
      }
      return
    }
    super.invokeDefaultOnBackPressed()
  }
}
