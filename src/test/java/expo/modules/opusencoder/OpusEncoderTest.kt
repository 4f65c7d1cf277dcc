/*
 * Feeds OpusEncoder 48 kHz mono 16-bit PCM through Host and counts the packets it returns. Each
 * whole 20 ms frame gives one packet, and leftover samples are held for the next call until reset
 * or destroy drops them.
 */
package expo.modules.opusencoder

import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.Base64
import kotlin.math.PI
import kotlin.math.sin

@RunWith(RobolectricTestRunner::class)
class OpusEncoderTest {
  private val host = Host()

  /** Encodes [ms] of a 440 Hz tone, 48 kHz mono 16-bit PCM, and gives the packets. */
  private fun encode(ms: Int): List<ByteArray> {
    // 48 samples per ms at 2 bytes each is 96 bytes per ms, so 30 ms is 2880 bytes.
    val pcm = ByteBuffer.allocate(96 * ms).order(ByteOrder.LITTLE_ENDIAN)
    repeat(48 * ms) { pcm.putShort((8000 * sin(2 * PI * 440 * it / 48_000)).toInt().toShort()) }
    val packets = host.run("OpusEncoder.encode [\"${Base64.getEncoder().encodeToString(pcm.array())}\"]") as List<*>
    return packets.map { Base64.getDecoder().decode(it as String) }
  }

  @Test
  fun encodesEachWhole20msFrameAndHoldsTheRest() {
    assertEquals(true, host.run("OpusEncoder.configure [48000, 1, 24000]"))
    // 30 ms gives one frame and holds 10 ms; the next 10 ms completes a second frame, and the 10
    // ms after that is held again.
    val first = encode(30)
    assertEquals(1, first.size)
    assertTrue(first[0].isNotEmpty())
    assertEquals(1, encode(10).size)
    assertEquals(0, encode(10).size)
  }

  @Test
  fun withoutAnEncoderNothingIsEncoded() {
    assertEquals(0, encode(20).size)
    // 44100 Hz is refused, so there is still no encoder; after destroy there is none again.
    assertEquals(false, host.run("OpusEncoder.configure [44100, 1, 24000]"))
    assertEquals(0, encode(20).size)
    host.run("OpusEncoder.configure [48000, 1, 24000]")
    host.run("OpusEncoder.destroy")
    assertEquals(0, encode(20).size)
  }

  @Test
  fun resetDropsHeldSamples() {
    host.run("OpusEncoder.configure [48000, 1, 24000]")
    assertEquals(1, encode(30).size)
    // Reset drops the 10 ms held, so the next 10 ms alone makes no frame.
    host.run("OpusEncoder.reset")
    assertEquals(0, encode(10).size)
    assertEquals(1, encode(10).size)
  }
}
