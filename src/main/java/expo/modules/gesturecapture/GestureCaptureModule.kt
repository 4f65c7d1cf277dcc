/*
 * Declares shared landmark index constants for the eye rings and face points, plus millisecond and
 * count thresholds for hand and frame-error handling.
 */
package expo.modules.gesturecapture

// Landmark indices of the ring around each eye.
internal val EYE_RING_A = intArrayOf(33, 160, 158, 133, 153, 144)
internal val EYE_RING_B = intArrayOf(263, 387, 385, 362, 380, 373)
private const val NASION = 168
private const val EYE_OUTER_A = 33
private const val EYE_OUTER_B = 263

private const val HAND_RECENT_MS = 1_000L
private const val HAND_IDLE_EVERY = 3
private const val FRAME_ERROR_EVERY_MS = 5_000L
