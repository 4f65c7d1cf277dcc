/*
 * Keeps one native Opus encoder as a handle, with zero meaning none, and exposes it to JavaScript:
 * configure creates it, encode turns Base64 PCM into Base64 frames, and reset, destroy or module
 * teardown act on it.
 */
package expo.modules.opusencoder

import android.util.Base64
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

class OpusEncoderModule : Module() {
  private var handle: Long = 0L

  override fun definition() = ModuleDefinition {
    Name("OpusEncoder")

    Function("configure") { sampleRate: Int, channels: Int, bitrate: Int ->
      if (handle != 0L) {
        OpusNative.nativeDestroy(handle)
        handle = 0L
      }
      handle = OpusNative.nativeCreate(sampleRate, channels, bitrate)
      handle != 0L
    }

    Function("encode") { base64Pcm: String ->
      if (handle == 0L) return@Function emptyList<String>()
      val pcm = Base64.decode(base64Pcm, Base64.NO_WRAP)
      // A null result gives an empty list, and null frame entries are dropped before Base64
      // encoding.
      val frames = OpusNative.nativePush(handle, pcm) ?: return@Function emptyList<String>()
      frames.filterNotNull().map { Base64.encodeToString(it, Base64.NO_WRAP) }
    }

    Function("reset") {
      if (handle != 0L) OpusNative.nativeReset(handle)
    }

    Function("destroy") {
      if (handle != 0L) {
        OpusNative.nativeDestroy(handle)
        // Zeroing the handle stops later calls from reusing the freed encoder.
        handle = 0L
      }
    }

    // Module teardown: free the native encoder.
    OnDestroy {
      if (handle != 0L) {
        OpusNative.nativeDestroy(handle)
        handle = 0L
      }
    }
  }
}
