/*
 * Keeps the process in the foreground while the answer overlay is shown, by running a service that
 * posts an ongoing, low-importance notification. Callers use the companion's start and stop; start
 * asks the system to launch the service, and onStartCommand then builds the notification and
 * promotes the service with startForeground. A refusal at either step is logged, and only the
 * background keep-alive is lost; the overlay window itself is unaffected.
 */
package expo.modules.answeroverlay

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.Service
import android.content.Context
import android.content.Intent
import android.os.Build
import android.os.IBinder
import android.util.Log

/**
 * 浮窗显示期间的前台保活服务：挂一条常驻通知，让进程保持前台状态。
 */
class AnswerOverlayService : Service() {

  /**
   * Runs on every start request, so repeated start calls rebuild the notification and call
   * startForeground again with the same ID.
   */
  override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
    // The notification is built first because on API 26+ building it also creates the channel it
    // is posted to.
    val notification = buildNotification()
    try {
      // From API 34 a foreground service type must be passed; special use is the one declared
      // here.
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
        startForeground(
          NOTIFICATION_ID,
          notification,
          android.content.pm.ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE,
        )
      } else {
        startForeground(NOTIFICATION_ID, notification)
      }
    } catch (error: Throwable) {
      Log.w(TAG, "startForeground refused; stopping keep-alive service", error)
      // Ends the start request instead of leaving a started service running without its foreground
      // notification.
      stopSelf()
    }
    // The system will not recreate this service after killing it; it only runs again when start is
    // called.
    return START_NOT_STICKY
  }

  override fun onBind(intent: Intent?): IBinder? = null

  private fun buildNotification(): Notification {
    // Channels exist only on API 26+. Creating one again with the same ID on every start does not
    // add a second channel.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      val channel = NotificationChannel(
        CHANNEL_ID,
        "浮窗显示",
        NotificationManager.IMPORTANCE_LOW,
      ).apply {
        description = "浮窗答案显示期间保持连接"
      }
      (getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        .createNotificationChannel(channel)
    }
    val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
      Notification.Builder(this, CHANNEL_ID)
    } else {
      @Suppress("DEPRECATION") Notification.Builder(this)
    }
    return builder
      .setSmallIcon(R.drawable.ic_answer_overlay)
      .setContentTitle("面试侠浮窗运行中")
      .setContentText("正在接收另一台手机的面试答案")
      .setOngoing(true)
      .build()
  }

  companion object {
    private const val CHANNEL_ID = "answer_overlay_keepalive"
    private const val NOTIFICATION_ID = 20310
    private const val TAG = "AnswerOverlay"

    /**
     * Swallows any refusal, so callers can show the overlay whether or not the keep-alive service
     * starts.
     */
    fun start(ctx: Context) {
      val intent = Intent(ctx, AnswerOverlayService::class.java)
      try {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
          ctx.startForegroundService(intent)
        } else {
          ctx.startService(intent)
        }
      } catch (error: Throwable) {
        // 前台服务被拒绝时只降级保活，不影响浮窗本身展示。
        Log.w(TAG, "foreground service start refused; overlay shown but background keep-alive degraded", error)
      }
    }

    fun stop(ctx: Context) {
      ctx.stopService(Intent(ctx, AnswerOverlayService::class.java))
    }
  }
}
