package expo.modules.opusencoder

/**
 * Raw JNI surface for the native Opus encoder.
 */
object OpusNative {
  init {
    // Runs on first use of OpusNative, so the library is loaded before any external call.
    System.loadLibrary("opus-encoder")
  }

  external fun nativeCreate(sampleRate: Int, channels: Int, bitrate: Int): Long
  external fun nativeDestroy(handle: Long)

  /**
   * Pushes [pcm] into the encoder behind [handle] and returns the encoded frames, or null.
   */
  external fun nativePush(handle: Long, pcm: ByteArray): Array<ByteArray?>?

  external fun nativeReset(handle: Long)
}
