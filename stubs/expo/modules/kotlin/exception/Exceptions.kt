// Stand-in for Expo modules core's coded exceptions: an error code that JS receives with the message.
package expo.modules.kotlin.exception

open class CodedException(val code: String, message: String, cause: Throwable? = null) : Exception(message, cause)

object Exceptions {
  class MissingActivity : CodedException("ERR_MISSING_ACTIVITY", "There is no current activity")

  class ReactContextLost : CodedException("ERR_REACT_CONTEXT_LOST", "The React context is gone")
}
