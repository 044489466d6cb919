// Stand-in for Expo's ApplicationLifecycleDispatcher: hands the application's lifecycle on to the
// listeners of Expo packages. None is linked here, so the list starts empty.
package expo.modules

import android.app.Application
import android.content.res.Configuration

interface ApplicationLifecycleListener {
  fun onCreate(application: Application) {}

  fun onConfigurationChanged(newConfig: Configuration) {}
}

object ApplicationLifecycleDispatcher {
  val listeners = mutableListOf<ApplicationLifecycleListener>()

  @JvmStatic
  fun onApplicationCreate(application: Application) = listeners.forEach { it.onCreate(application) }

  @JvmStatic
  fun onConfigurationChanged(application: Application, newConfig: Configuration) =
    listeners.forEach { it.onConfigurationChanged(newConfig) }
}
