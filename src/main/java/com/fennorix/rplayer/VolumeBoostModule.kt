/*
 * Bridges the device music-stream volume and a loudness boost to JavaScript, and sends volume and
 * audio-becoming-noisy events back. initialize registers one broadcast receiver that turns system
 * broadcasts into JS events. The volume methods read and write the stream directly, and setBoost
 * manages a single LoudnessEnhancer held in a field. invalidate tears down both the enhancer and
 * the receiver, so each lives from its creation until the module is invalidated.
 */
package com.fennorix.rplayer

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.media.AudioManager
import android.media.audiofx.LoudnessEnhancer
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import com.facebook.react.modules.core.DeviceEventManagerModule

/**
 * RPlayer system media volume + audio boost.
 *
 *  - getSystemVolume/setSystemVolume: the *device* STREAM_MUSIC volume (0..1).
 *  - setBoost(<=0)       : release the LoudnessEnhancer.
 *  - setBoost(mb>0)      : attach LoudnessEnhancer at mb millibels (capped at 1500).
 *  - Media volume changes emit "RPlayerVolumeChanged" {ratio}.
 *  - Audio becoming noisy emits "RPlayerBecomingNoisy".
 */
class VolumeBoostModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  /**
   * Shared by setBoost and invalidate, and null whenever no boost is active, including after a
   * failed setBoost.
   */
  private var enhancer: LoudnessEnhancer? = null
  /**
   * Kept so that invalidate can unregister it; it stays null if registration threw.
   */
  private var receiver: BroadcastReceiver? = null

  override fun getName() = "RPlayerVolumeBoost"

  private fun audioManager(): AudioManager? =
    reactApplicationContext.getSystemService(Context.AUDIO_SERVICE) as? AudioManager

  private fun currentRatio(am: AudioManager): Double {
    // The maximum is clamped to at least 1 so the division is defined; volume 7 out of 15 gives
    // about 0.467.
    val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC).coerceAtLeast(1)
    return am.getStreamVolume(AudioManager.STREAM_MUSIC).toDouble() / max.toDouble()
  }

  override fun initialize() {
    super.initialize()
    try {
      val filter = IntentFilter().apply {
        addAction("android.media.VOLUME_CHANGED_ACTION")
        addAction(AudioManager.ACTION_AUDIO_BECOMING_NOISY)
      }
      receiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
          try {
            // Noisy broadcasts are handled first and return, so they never reach the volume check.
            if (intent?.action == AudioManager.ACTION_AUDIO_BECOMING_NOISY) {
              reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("RPlayerBecomingNoisy", null)
              return
            }
            // Volume broadcasts for other streams are ignored; a missing extra gives -1 and a null
            // intent gives null, and neither equals STREAM_MUSIC.
            if (intent?.getIntExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", -1) == AudioManager.STREAM_MUSIC) {
              val am = audioManager() ?: return
              val payload = Arguments.createMap().apply {
                // The ratio is read again from AudioManager instead of being taken from the
                // broadcast's extras.
                putDouble("ratio", currentRatio(am))
              }
              reactApplicationContext
                .getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter::class.java)
                .emit("RPlayerVolumeChanged", payload)
            }
          } catch (_: Exception) {
            // Errors while delivering events are ignored.
          }
        }
      }
      reactApplicationContext.registerReceiver(receiver, filter)
    } catch (_: Exception) {
      // Without the receiver, volume and noisy events are simply not emitted.
      receiver = null
    }
  }

  // Stubs expected by NativeEventEmitter; listeners are not tracked here.
  @ReactMethod
  fun addListener(_eventName: String) {}

  @ReactMethod
  fun removeListeners(_count: Int) {}

  @ReactMethod
  fun getSystemVolume(promise: Promise) {
    try {
      // -1.0 signals that the volume could not be read, since it lies outside the normal 0..1
      // range.
      val am = audioManager() ?: run { promise.resolve(-1.0); return }
      promise.resolve(currentRatio(am))
    } catch (_: Exception) {
      promise.resolve(-1.0)
    }
  }

  @ReactMethod
  fun setSystemVolume(ratio: Double, promise: Promise) {
    try {
      val am = audioManager() ?: run { promise.resolve(false); return }
      val max = am.getStreamMaxVolume(AudioManager.STREAM_MUSIC)
      // The value is truncated toward zero: ratio 0.5 with max 15 gives 7, and 1.3 is clamped to
      // 1.0 and gives 15. Flags 0 means no volume panel is requested.
      val target = (ratio.coerceIn(0.0, 1.0) * max).toInt().coerceIn(0, max)
      am.setStreamVolume(AudioManager.STREAM_MUSIC, target, 0)
      promise.resolve(true)
    } catch (_: Exception) {
      promise.resolve(false)
    }
  }

  @ReactMethod
  fun setBoost(gainMillibels: Int, promise: Promise) {
    try {
      // Zero or a negative value turns the boost off; release errors are swallowed and the call
      // still resolves true.
      if (gainMillibels <= 0) {
        try { enhancer?.setEnabled(false); enhancer?.release() } catch (_: Exception) {}
        enhancer = null
        promise.resolve(true)
        return
      }
      // 2000 mb becomes 1500, and 800 stays 800.
      val target = gainMillibels.coerceAtMost(1500)
      if (enhancer == null) {
        // The enhancer is created once on session 0 and reused, so later calls only change its
        // gain.
        enhancer = LoudnessEnhancer(0)
      }
      enhancer?.setTargetGain(target)
      enhancer?.enabled = true
      promise.resolve(true)
    } catch (e: Exception) {
      // Any failure discards the enhancer so that the next positive call builds a new one, and the
      // promise resolves false instead of rejecting.
      try { enhancer?.release() } catch (_: Exception) {}
      enhancer = null
      promise.resolve(false)
    }
  }

  override fun invalidate() {
    // Each teardown step is guarded separately, so a failure releasing the enhancer still lets the
    // receiver be unregistered; super runs last.
    try { enhancer?.release() } catch (_: Exception) {}
    enhancer = null
    try { receiver?.let { reactApplicationContext.unregisterReceiver(it) } } catch (_: Exception) {}
    receiver = null
    super.invalidate()
  }
}
