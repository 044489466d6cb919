/*
 * Tests both native modules through the React context that launching the app builds. Frames are
 * registered with Robolectric's ShadowMediaMetadataRetriever, and the tests check scene statistics
 * and JPEG capture from them. The volume tests cover system volume as a ratio, the loudness boost
 * and its release, broadcasts turned into JS events, and teardown when the host is destroyed. Each
 * promise is reduced by call to one value that the assertions compare.
 */
package com.fennorix.rplayer

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.media.AudioManager
import android.media.MediaMetadataRetriever
import android.media.audiofx.LoudnessEnhancer
import android.net.Uri
import android.os.Looper
import com.facebook.react.ReactHost
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import org.robolectric.shadows.ShadowMediaMetadataRetriever.addFrame
import org.robolectric.shadows.util.DataSource.toDataSource
import org.robolectric.util.ReflectionHelpers
import java.io.File

@RunWith(RobolectricTestRunner::class)
class ModulesTest {
  private lateinit var host: ReactHost
  private lateinit var reactContext: ReactApplicationContext
  /**
   * Looked up by registered name on each access, so the names must match each module's getName,
   * and the module always comes from the current launch's context.
   */
  private val frameShot get() = reactContext.getNativeModule("RPlayerFrameShot") as FrameShotModule
  private val volumeBoost get() = reactContext.getNativeModule("RPlayerVolumeBoost") as VolumeBoostModule

  @Before
  fun launch() {
    host = (Start.launch().application as MainApplication).reactHost
    reactContext = host.currentReactContext!!
  }

  /** What the promise got: the resolved value, or the reject code. */
  private fun call(method: (Promise) -> Unit): Any? {
    // Only an answer given before the method returns is seen; a later one leaves null. A reject
    // keeps just its code, so a rejection and a resolve with that same string look alike.
    var answer: Any? = null
    method(object : Promise {
      override fun resolve(value: Any?) {
        answer = value
      }

      override fun reject(code: String, message: String?) {
        answer = code
      }
    })
    return answer
  }

  /**
   * Pixel i takes columns[i % width % size], so the columns repeat along each row and every row is
   * alike: picture(96, 2, RED, BLACK) alternates red and black columns.
   */
  private fun picture(width: Int, height: Int, vararg columns: Int) =
    Bitmap.createBitmap(IntArray(width * height) { columns[it % width % columns.size] }, width, height, Bitmap.Config.ARGB_8888)

  private fun assertStats(luminance: Double, satMean: Double, satVariance: Double, stats: Any?) {
    val map = stats as Map<*, *>
    assertEquals(luminance, map["luminance"] as Double, 0.005)
    assertEquals(satMean, map["satMean"] as Double, 0.005)
    assertEquals(satVariance, map["satVariance"] as Double, 0.005)
  }

  /**
   * Reads the module's private "enhancer" field by reflection; the tests expect null whenever no
   * boost is held.
   */
  private fun enhancer() = ReflectionHelpers.getField<LoudnessEnhancer?>(volumeBoost, "enhancer")

  private fun assertReleased(enhancer: LoudnessEnhancer) {
    assertNull(enhancer())
    // A released effect refuses every call.
    assertThrows(IllegalStateException::class.java) { enhancer.targetGain }
  }

  private fun broadcast(intent: Intent) {
    reactContext.sendBroadcast(intent)
    // Idling the main looper lets the registered receivers run before the test asserts.
    shadowOf(Looper.getMainLooper()).idle()
  }

  @Test
  fun analyzeSceneGivesStatsOfSmallAndDownsampledFrames() {
    // Frame times are in microseconds: 1_000_000 µs is the 1000 ms passed to analyzeScene below.
    addFrame(toDataSource("/clip.mp4"), 1_000_000, picture(2, 1, Color.RED, Color.rgb(128, 128, 128)))
    // Red counts 0.2126 and gray 128/255 ≈ 0.502, so the mean is ≈ 0.357; saturations 1 and 0 give
    // a mean of 0.5 and a variance of (0.5² + 0.5²) / 2 = 0.25.
    assertStats((0.2126 + 128 / 255.0) / 2, 0.5, 0.25, call { frameShot.analyzeScene("/clip.mp4", 1000.0, it) })
    // Red and black columns average to dark red when 96 px shrink to 48.
    addFrame(toDataSource("/wide.mp4"), 0, picture(96, 2, Color.RED, Color.BLACK))
    // Per-pixel statistics of the raw frame would give a satMean of 0.5, since black has no
    // saturation; 1.0 with variance 0 holds only if the frame is shrunk first.
    assertStats(0.2126 / 2, 1.0, 0.0, call { frameShot.analyzeScene("/wide.mp4", 0.0, it) })
  }

  /**
   * The shadow turns every closest-sync request into time 0, so getting the red frame at 1500 ms
   * needs a different option.
   */
  @Test
  @Config(shadows = [KeyframeAtZeroRetriever::class])
  fun captureFrameWritesJpegInCacheForPathFileAndContentUris() {
    addFrame(toDataSource("/clip.mp4"), 0, picture(4, 4, Color.BLUE))
    addFrame(toDataSource(reactContext, Uri.parse("content://media/video/1")), 0, picture(4, 4, Color.BLUE))
    for (source in listOf("/clip.mp4", "file:///clip.mp4", "content://media/video/1")) {
      val file = File(call { frameShot.captureFrame(source, 0.0, it) } as String)
      assertEquals(reactContext.cacheDir, file.parentFile)
      // FF D8 is the start-of-image marker that opens a JPEG file.
      assertEquals(listOf(0xFF.toByte(), 0xD8.toByte()), file.readBytes().take(2))
      file.delete()
    }
    // Between keyframes, the frame under the playhead is saved, not the keyframe before it.
    addFrame(toDataSource("/clip.mp4"), 1_500_000, picture(4, 4, Color.RED))
    val shot = BitmapFactory.decodeFile(call { frameShot.captureFrame("/clip.mp4", 1500.0, it) } as String)
    assertTrue(Color.red(shot.getPixel(2, 2)) > 200 && Color.blue(shot.getPixel(2, 2)) < 50)
  }

  @Test
  fun bothRejectNoFrameWhenDecoderHasNone() {
    // No frame was added for "/none.mp4", so the decoder returns nothing.
    assertEquals("no_frame", call { frameShot.analyzeScene("/none.mp4", 0.0, it) })
    assertEquals("no_frame", call { frameShot.captureFrame("/none.mp4", 0.0, it) })
  }

  @Test
  fun systemVolumeIsSetAndReadAsRatio() {
    assertEquals(true, call { volumeBoost.setSystemVolume(0.5, it) })
    // 7/15 fits a music stream of 15 steps, where 0.5 × 15 = 7.5 is taken down to 7.
    assertEquals(7 / 15.0, call { volumeBoost.getSystemVolume(it) })
  }

  @Test
  fun boostSetsGainCappedAt1500AndReleasesAtZero() {
    assertEquals(true, call { volumeBoost.setBoost(600, it) })
    val enhancer = enhancer()!!
    assertEquals(600f, enhancer.targetGain)
    assertTrue(enhancer.enabled)
    call { volumeBoost.setBoost(2000, it) }
    // Raising the boost reuses the existing effect instead of creating a new one.
    assertSame(enhancer, enhancer())
    assertEquals(1500f, enhancer.targetGain)
    assertEquals(true, call { volumeBoost.setBoost(0, it) })
    assertReleased(enhancer)
  }

  @Test
  fun musicVolumeAndNoisyBroadcastsReachJs() {
    (reactContext.getSystemService(Context.AUDIO_SERVICE) as AudioManager).setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0)
    // Music at 3 of 15 steps gives the ratio 0.2 that is expected below.
    val volumeChanged = Intent("android.media.VOLUME_CHANGED_ACTION")
    broadcast(volumeChanged.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_MUSIC))
    // putExtra replaces the stream type, so this is a ring-volume change, which must emit nothing.
    broadcast(volumeChanged.putExtra("android.media.EXTRA_VOLUME_STREAM_TYPE", AudioManager.STREAM_RING))
    broadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    assertEquals(listOf("RPlayerVolumeChanged" to mapOf("ratio" to 0.2), "RPlayerBecomingNoisy" to null), reactContext.emitted)
  }

  @Test
  fun destroyingHostReleasesBoostAndStopsEvents() {
    call { volumeBoost.setBoost(600, it) }
    val enhancer = enhancer()!!
    // Destroying the host invalidates its modules, which must release the boost and unregister the
    // receivers, so the broadcast below emits nothing.
    host.destroy("test", null)
    assertReleased(enhancer)
    broadcast(Intent(AudioManager.ACTION_AUDIO_BECOMING_NOISY))
    assertEquals(emptyList<Any>(), reactContext.emitted)
  }
}

/** A decoder of a video whose only keyframe is at 0. */
@Implements(MediaMetadataRetriever::class)
class KeyframeAtZeroRetriever : ShadowMediaMetadataRetriever() {
  /**
   * Closest-sync requests go to 0 whatever time is asked; other options look up the exact time
   * given.
   */
  @Implementation
  override fun getFrameAtTime(timeUs: Long, option: Int): Bitmap? =
    super.getFrameAtTime(if (option == MediaMetadataRetriever.OPTION_CLOSEST_SYNC) 0 else timeUs, option)
}
