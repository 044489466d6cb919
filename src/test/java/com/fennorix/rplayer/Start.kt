package com.fennorix.rplayer

import android.app.Activity
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Looper
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactMethod
import org.junit.Test
import org.junit.runner.JUnitCore
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.util.DataSource
import kotlin.system.exitProcess

/**
 * The start. Under Robolectric, Android creates MainApplication from the manifest and launches
 * MainActivity; then each line of standard input is a JS call or something the device does:
 *
 *  - `Module.method arg…`: calls that module's @ReactMethod; prints `resolve <value>` or
 *    `reject <code> <message>`.
 *  - `frame <source> <timeMs> <image file>`: the decoder finds that picture there.
 *  - `broadcast <action> [<stream type>]`: a system broadcast.
 *  - `back`: a back press.
 *
 * Each event emitted to JS prints as `event <name> <payload>`. At the end of input the host is
 * destroyed.
 */
@RunWith(RobolectricTestRunner::class)
class Start {
  @Test
  fun run() {
    val activity = launch()
    val app = activity.application as MainApplication
    val reactContext = app.reactHost.currentReactContext!!
    val promise = object : Promise {
      override fun resolve(value: Any?) = println("resolve $value")

      override fun reject(code: String, message: String?) = println("reject $code $message")
    }
    for (line in generateSequence(::readLine)) {
      val words = line.trim().split(Regex("\\s+"))
      try {
        when (words[0]) {
          "" -> {}
          "frame" -> {
            val source = if (words[1].startsWith("content://")) {
              DataSource.toDataSource(app, Uri.parse(words[1]))
            } else {
              DataSource.toDataSource(words[1])
            }
            val picture = BitmapFactory.decodeFile(words[3]) ?: error("no picture in ${words[3]}")
            ShadowMediaMetadataRetriever.addFrame(source, (words[2].toDouble() * 1000).toLong(), picture)
          }
          "broadcast" -> app.sendBroadcast(Intent(words[1]).apply {
            words.getOrNull(2)?.let { putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", it.toInt()) }
          })
          "back" -> {
            activity.onBackPressed()
            println("finishing ${activity.isFinishing} movedToBack ${shadowOf(activity).isTaskMovedToBack}")
          }
          else -> {
            val (moduleName, methodName) = words[0].split('.')
            val module = reactContext.getNativeModule(moduleName) ?: error("no module $moduleName")
            val method = module.javaClass.methods
              .single { it.name == methodName && it.isAnnotationPresent(ReactMethod::class.java) }
            // JS hands numbers as doubles; an int parameter takes the whole part.
            val args = method.parameterTypes.mapIndexed { i, type ->
              when (type) {
                Promise::class.java -> promise
                Double::class.java -> words[i + 1].toDouble()
                Int::class.java -> words[i + 1].toDouble().toInt()
                else -> words[i + 1]
              }
            }
            method.invoke(module, *args.toTypedArray())
          }
        }
      } catch (e: Exception) {
        println("error ${e.cause ?: e}")
      }
      shadowOf(Looper.getMainLooper()).idle()
      reactContext.emitted.forEach { (name, payload) -> println("event $name $payload") }
      reactContext.emitted.clear()
    }
    app.reactHost.destroy("end of input", null)
  }

  companion object {
    @JvmStatic
    fun main(args: Array<String>) {
      val result = JUnitCore.runClasses(Start::class.java)
      result.failures.forEach { System.err.println(it.trace) }
      exitProcess(if (result.wasSuccessful()) 0 else 1)
    }

    /** Starts the activity that the manifest gives the launcher, as the launcher would. */
    fun launch(): Activity {
      val context = RuntimeEnvironment.getApplication()
      val intent = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
      val activityClass = Class.forName(intent.component!!.className).asSubclass(Activity::class.java)
      return Robolectric.buildActivity(activityClass, intent).setup().get()
    }
  }
}
