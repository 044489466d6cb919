/*
 * Launches the app as the launcher would and checks what start-up leaves in place: the activity
 * theme, React Native loaded at the stable release level, and the host running the "main"
 * component. It also checks back-press handling on two SDK levels and that configuration changes
 * reach Expo's lifecycle listeners.
 */
package com.fennorix.rplayer

import android.content.res.Configuration
import android.os.Build
import com.facebook.react.ReactNativeApplicationEntryPoint
import com.facebook.react.common.ReleaseLevel
import expo.modules.ApplicationLifecycleDispatcher
import expo.modules.ApplicationLifecycleListener
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class AppTest {
  @Test
  fun startsAppWithAppThemeAndHostRunningMain() {
    val activity = Start.launch() as MainActivity
    assertEquals(R.style.AppTheme, shadowOf(activity).callGetThemeResId())
    // Non-null only once the application has loaded React Native, so this checks both that loading
    // happened and the release level it used.
    assertEquals(ReleaseLevel.STABLE, ReactNativeApplicationEntryPoint.loadedAt)
    // A one-element list also shows that the host was started only once.
    assertEquals(listOf("main"), (activity.application as MainApplication).reactHost.runningApps)
  }

  @Test
  fun backPressFinishesOnSdk35AndMovesTaskToBackOnApi30() {
    val activity = Start.launch()
    activity.onBackPressed()
    assertTrue(activity.isFinishing)
    val sdk = Build.VERSION.SDK_INT
    // Code that reads SDK_INT at run time now takes the API 30 path; the finally block restores
    // the value so later tests in this JVM see the configured level.
    ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", 30)
    try {
      val old = Start.launch()
      old.onBackPressed()
      assertTrue(shadowOf(old).isTaskMovedToBack)
      assertFalse(old.isFinishing)
    } finally {
      ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
    }
  }

  @Test
  fun configurationChangeReachesExpo() {
    val app = Start.launch().application
    val seen = mutableListOf<Configuration>()
    val listener = object : ApplicationLifecycleListener {
      override fun onConfigurationChanged(newConfig: Configuration) {
        seen += newConfig
      }
    }
    ApplicationLifecycleDispatcher.listeners += listener
    val landscape = Configuration(app.resources.configuration).apply { orientation = Configuration.ORIENTATION_LANDSCAPE }
    app.onConfigurationChanged(landscape)
    // The dispatcher's list is shared by every test in the process, so the listener comes off
    // before the assertion can fail.
    ApplicationLifecycleDispatcher.listeners -= listener
    assertEquals(listOf(landscape), seen)
  }
}
