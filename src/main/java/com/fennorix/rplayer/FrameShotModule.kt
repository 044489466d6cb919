/*
 * Decodes one video frame at a requested time and either saves it as a JPEG in the cache directory
 * or reduces it to average brightness and colour-saturation figures. Both React methods follow the
 * same sequence: create a retriever, bind the source, fetch a frame with fallbacks, then release
 * the retriever in a finally block. The scene path shrinks the frame before scanning pixels so
 * that the per-pixel loop stays small.
 */
package com.fennorix.rplayer

import android.graphics.Bitmap
import android.graphics.Color
import android.media.MediaMetadataRetriever
import android.net.Uri
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContextBaseJavaModule
import com.facebook.react.bridge.ReactMethod
import java.io.File
import java.io.FileOutputStream
import kotlin.math.max
import kotlin.math.min

/**
 * RPlayer frame capture: grab the frame under the playhead as a JPG in the
 * app cache. Uses MediaMetadataRetriever, trying OPTION_CLOSEST first,
 * then OPTION_CLOSEST_SYNC, then any frame.
 */
class FrameShotModule(reactContext: ReactApplicationContext) :
  ReactContextBaseJavaModule(reactContext) {

  override fun getName() = "RPlayerFrameShot"

  /** Same decoder/source selection as the capture path, downsampled, returning scene stats. */
  @ReactMethod
  fun analyzeScene(sourceUri: String, timeMs: Double, promise: Promise) {
    // Each call creates its own retriever, and the finally block releases it even when the
    // no-frame reject returns early from inside the try.
    val mmr = MediaMetadataRetriever()
    try {
      bindSource(mmr, sourceUri)
      val frame = frameAt(mmr, timeMs)
        ?: return promise.reject("no_frame", "Could not decode a frame at this position")
      // The largest side is capped at 48 pixels, so a 1920x1080 frame becomes 48x27 (scale 0.025),
      // and at most 2304 pixels are scanned.
      val small = downsample(frame, 48)
      // downsample returns the same object when the frame is already small enough, and recycling
      // it then would also destroy small.
      if (small !== frame) frame.recycle()
      var count = 0
      var lumSum = 0.0
      var satSum = 0.0
      var satSqSum = 0.0
      val w = small.width
      val h = small.height
      // One row at a time is copied into this reused buffer instead of reading each pixel
      // separately.
      val row = IntArray(w)
      for (y in 0 until h) {
        small.getPixels(row, 0, w, 0, y, w, 1)
        for (x in 0 until w) {
          val c = row[x]
          val r = Color.red(c) / 255.0
          val g = Color.green(c) / 255.0
          val b = Color.blue(c) / 255.0
          // The weights add up to 1.0, so each pixel adds a value in 0..1 and the mean stays in
          // that range.
          lumSum += 0.2126 * r + 0.7152 * g + 0.0722 * b
          val mx = max(r, max(g, b))
          val mn = min(r, min(g, b))
          // Saturation is (max-min)/max, and black pixels get 0 so there is no division by zero:
          // pure red (1,0,0) gives 1, and grey (0.5,0.5,0.5) gives 0.
          val sat = if (mx < 1e-6) 0.0 else (mx - mn) / mx
          satSum += sat
          satSqSum += sat * sat
          count++
        }
      }
      small.recycle()
      // This guard keeps the divisions below defined.
      if (count == 0) count = 1
      val luminance = (lumSum / count).coerceIn(0.0, 1.0)
      val satMean = satSum / count
      // The variance is the mean of squares minus the squared mean; rounding can push it slightly
      // below zero, hence the clamp.
      val satVariance = (satSqSum / count - satMean * satMean).coerceAtLeast(0.0)
      promise.resolve(Arguments.createMap().apply {
        putDouble("luminance", luminance)
        putDouble("satVariance", satVariance)
        putDouble("satMean", satMean)
      })
    } catch (error: Exception) {
      promise.reject("analyze_failed", error.message ?: "Scene analyze failed", error)
    } finally {
      try { mmr.release() } catch (_: Exception) { }
    }
  }

  @ReactMethod
  fun captureFrame(sourceUri: String, timeMs: Double, promise: Promise) {
    val mmr = MediaMetadataRetriever()
    try {
      bindSource(mmr, sourceUri)
      val frame = frameAt(mmr, timeMs)
        ?: return promise.reject("no_frame", "Could not decode a frame at this position")

      // The file name is made unique by a millisecond timestamp, and the promise resolves with
      // this file's absolute path.
      val file = File(reactApplicationContext.cacheDir, "rplayer-shot-${System.currentTimeMillis()}.jpg")
      // The JPEG is written at quality 92, and use closes the stream whether or not compress
      // throws.
      FileOutputStream(file).use { stream ->
        frame.compress(Bitmap.CompressFormat.JPEG, 92, stream)
      }
      frame.recycle()
      promise.resolve(file.absolutePath)
    } catch (error: Exception) {
      promise.reject("capture_failed", error.message ?: "Screenshot failed", error)
    } finally {
      try { mmr.release() } catch (_: Exception) { }
    }
  }

  private fun bindSource(mmr: MediaMetadataRetriever, sourceUri: String) {
    if (sourceUri.startsWith("content://")) {
      mmr.setDataSource(reactApplicationContext, Uri.parse(sourceUri))
    } else {
      mmr.setDataSource(sourceUri.removePrefix("file://"))
    }
  }

  private fun frameAt(mmr: MediaMetadataRetriever, timeMs: Double): Bitmap? {
    // Milliseconds become microseconds and negative times are clamped: 1234.5 ms becomes 1234500
    // us, and -50 ms becomes 0.
    val timeUs = (timeMs.coerceAtLeast(0.0) * 1000.0).toLong()
    return mmr.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST)
      ?: mmr.getFrameAtTime(timeUs, MediaMetadataRetriever.OPTION_CLOSEST_SYNC)
      ?: mmr.getFrameAtTime()
  }

  /**
   * Scales proportionally so that the longer side equals maxSide, with each side at least 1 pixel.
   * It returns src itself when no scaling is needed, so callers must check identity before
   * recycling.
   */
  private fun downsample(src: Bitmap, maxSide: Int): Bitmap {
    val w = src.width
    val h = src.height
    val side = max(w, h)
    if (side <= maxSide) return src
    val scale = maxSide.toFloat() / side.toFloat()
    return Bitmap.createScaledBitmap(src, max(1, (w * scale).toInt()), max(1, (h * scale).toInt()), true)
  }
}
