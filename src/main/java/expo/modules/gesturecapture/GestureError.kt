package expo.modules.gesturecapture

/**
 * A failure that carries a named error code alongside its message.
 */
class GestureError(
  val name: String,
  message: String,
  cause: Throwable? = null,
) : Exception(message, cause)
