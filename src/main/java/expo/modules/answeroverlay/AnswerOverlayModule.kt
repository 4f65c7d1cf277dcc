package expo.modules.answeroverlay

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

/**
 * Floating "answer overlay" exposed to JS. The overlay is drawn through [OverlayController],
 * with [AnswerOverlayService] running while it is shown.
 */
class AnswerOverlayModule : Module() {
  private val mainHandler = Handler(Looper.getMainLooper())

  /**
   * Volatile because startTicker and stopTicker may write this off the main thread while the
   * runnable reads it on the main thread.
   */
  @Volatile private var tickRunnable: Runnable? = null

  private fun cancelTicker() {
    tickRunnable?.let { mainHandler.removeCallbacks(it) }
    tickRunnable = null
  }

  /** Sends onTick to JS every [intervalMs] on the main handler until the ticker is cancelled or replaced. */
  private fun scheduleTicker(intervalMs: Long) {
    cancelTicker()
    val r = object : Runnable {
      override fun run() {
        // A run already posted before a cancel or replace sees a different ticker here and stops
        // without sending.
        if (tickRunnable !== this) return
        try {
          sendEvent("onTick", mapOf())
        } catch (e: Throwable) {
          // A failed event must not stop the ticker.
        }
        // Checked again because the ticker may be cancelled or replaced while sendEvent runs, and
        // a stale runnable must not post itself again.
        if (tickRunnable === this) {
          mainHandler.postDelayed(this, intervalMs)
        }
      }
    }
    tickRunnable = r
    mainHandler.postDelayed(r, intervalMs)
  }

  override fun definition() = ModuleDefinition {
    Name("AnswerOverlay")

    Events("onClosed", "onTick", "onPresented")

    // -- Overlay permission --

    Function("isGranted") {
      val ctx = appContext.reactContext ?: return@Function false
      Settings.canDrawOverlays(ctx)
    }

    Function("requestPermission") {
      // NEW_TASK lets the settings screen open even when only the non-activity context is
      // available.
      val ctx: Context = appContext.currentActivity ?: appContext.reactContext
      ?: return@Function false
      val intent = Intent(
        Settings.ACTION_MANAGE_OVERLAY_PERMISSION,
        Uri.parse("package:${ctx.packageName}"),
      ).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
      try {
        ctx.startActivity(intent)
        true
      } catch (_: Throwable) {
        // Fall back to the app details screen.
        try {
          ctx.startActivity(
            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${ctx.packageName}"))
              .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
          )
          true
        } catch (_: Throwable) {
          false
        }
      }
    }

    // -- Overlay visibility --

    Function("show") {
      val applicationContext = appContext.reactContext?.applicationContext ?: return@Function false
      // Without the overlay permission nothing is queued and no onClosed event is sent.
      if (!Settings.canDrawOverlays(applicationContext)) return@Function false

      // Show the overlay on the main thread; the service is started only once it is up.
      mainHandler.post {
        val shown = OverlayController.show(applicationContext) {
          // Overlay was closed — stop the service and notify JS.
          AnswerOverlayService.stop(applicationContext)
          sendEvent("onClosed", mapOf())
        }
        if (shown) {
          AnswerOverlayService.start(applicationContext)
        } else {
          // Overlay couldn't be shown — notify JS.
          sendEvent("onClosed", mapOf())
        }
      }
      // True only means the show was queued; if the overlay then fails to appear, JS learns it
      // through onClosed.
      true
    }

    Function("update") { question: String?, answer: String?, status: String?, presentationId: String? ->
      mainHandler.post {
        OverlayController.update(question, answer, status) {
          // Report the presentation once the overlay has applied the update.
          presentationId?.let { sendEvent("onPresented", mapOf("presentationId" to it)) }
        }
      }
    }

    Function("startTicker") { intervalMs: Int ->
      scheduleTicker(intervalMs.coerceAtLeast(500).toLong())
      true
    }

    Function("stopTicker") {
      cancelTicker()
      true
    }

    Function("isShowing") {
      OverlayController.isShowing()
    }

    Function("hide") {
      val applicationContext = appContext.reactContext?.applicationContext
      // Hide and stop the service on the main thread, after any show queued before.
      mainHandler.post {
        OverlayController.hide()
        applicationContext?.let { AnswerOverlayService.stop(it) }
      }
      Unit
    }

    // Module teardown: stop the ticker, close the overlay and stop the service.
    OnDestroy {
      val applicationContext = appContext.reactContext?.applicationContext
      cancelTicker()
      mainHandler.post {
        OverlayController.hide()
        applicationContext?.let { AnswerOverlayService.stop(it) }
      }
    }
  }
}
