// Stand-in for Expo modules core's AppContext: the app's context, the current activity, and the
// host's receiver of the events that modules send.
package expo.modules.kotlin

import android.app.Activity
import android.content.Context
import expo.modules.kotlin.modules.Module

class AppContext(
  var reactContext: Context?,
  var currentActivity: Activity?,
  val onEvent: (module: Module, name: String, body: Map<String, Any?>) -> Unit,
)
