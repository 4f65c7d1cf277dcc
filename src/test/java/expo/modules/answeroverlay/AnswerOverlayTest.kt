/*
 * Drives the AnswerOverlay module through Host as the app's JavaScript would, then checks the
 * overlay window, the foreground service and the events the module sends. Each test gets a fresh
 * Host, and every host.run idles the main looper afterwards, so window changes and posted events
 * can be read as soon as it returns. Windows come from Robolectric's shadow window manager, and
 * the panel's views are found by child index, so these tests break if the module reorders its
 * views. tearDown sends destroy so that a window or ticker left by a test goes away with it.
 */
package expo.modules.answeroverlay

import android.app.Notification
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import android.content.pm.ServiceInfo
import android.net.Uri
import android.provider.Settings
import android.text.Spanned
import android.text.style.StyleSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.TextView
import example.Host
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowWindowManagerImpl

@RunWith(RobolectricTestRunner::class)
class AnswerOverlayTest {
  private val host = Host()
  private val app = RuntimeEnvironment.getApplication()
  /**
   * A getter, so each read reflects the window manager after the latest call; only
   * TYPE_APPLICATION_OVERLAY windows count, which leaves the activity's own window out.
   */
  private val windows get() = Shadow.extract<ShadowWindowManagerImpl>(app.getSystemService(WindowManager::class.java)).views
    .filter { (it.layoutParams as WindowManager.LayoutParams).type == WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY }

  /**
   * single() fails the test unless exactly one overlay is shown; the root's child 0 is the panel
   * and child 1 the bubble, as the drag test uses them.
   */
  private fun panel() = (windows.single() as ViewGroup).getChildAt(0) as ViewGroup

  /** The status, question and answer views. */
  private fun texts() = panel().let { listOf(it.getChildAt(1), it.getChildAt(2), (it.getChildAt(3) as ViewGroup).getChildAt(0)) }
    .map { it as TextView }

  /**
   * Matches by prefix because each event line carries its JSON body after the name; a count lets a
   * test check that an event came once or never.
   */
  private fun events(name: String) = host.lines.count { it.startsWith("event AnswerOverlay.$name") }

  /**
   * A down at the origin, then a move and an up at (dx, dy); with 100000 in the drag test the move
   * overshoots any screen, so the clamping shows.
   */
  private fun drag(view: View, dx: Float, dy: Float) =
    listOf(MotionEvent.ACTION_DOWN to 0f, MotionEvent.ACTION_MOVE to 1f, MotionEvent.ACTION_UP to 1f).forEach { (action, part) ->
      view.dispatchTouchEvent(MotionEvent.obtain(0, 0, action, dx * part, dy * part, 0))
    }

  private fun showWindow() {
    // Without the overlay permission show returns false and adds nothing, so it has to be allowed
    // first.
    host.run("allow-overlay")
    assertEquals(true, host.run("AnswerOverlay.show"))
  }

  @After
  fun tearDown() {
    // Runs the module's OnDestroy, which the hide-and-teardown test shows removing the window and
    // stopping the service and ticker.
    host.run("destroy")
  }

  @Test
  fun permissionIsReadAndRequestedThroughSettings() {
    // Robolectric starts with overlays not allowed, so this is false until allow-overlay.
    assertEquals(false, host.run("AnswerOverlay.isGranted"))
    assertEquals(true, host.run("AnswerOverlay.requestPermission"))
    // nextStartedActivity pops the intent that requestPermission started.
    assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(app).nextStartedActivity.action)
    host.run("allow-overlay")
    assertEquals(true, host.run("AnswerOverlay.isGranted"))
  }

  @Test
  fun requestPermissionFallsBackToAppDetailsAndFailsWhenNeitherOpens() {
    // With checkActivities(true), starting an intent that nothing resolves throws, so neither the
    // overlay settings screen nor the app details screen opens, and the call gives false.
    shadowOf(app).checkActivities(true)
    assertEquals(false, host.run("AnswerOverlay.requestPermission"))
    val details = Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:${app.packageName}"))
    val settings = ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "com.android.settings"; name = "Details" } }
    // Once something resolves the app-details intent, the fallback opens it and the call gives
    // true.
    shadowOf(app.packageManager).addResolveInfoForIntent(details, settings)
    assertEquals(true, host.run("AnswerOverlay.requestPermission"))
    assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(app).nextStartedActivity.action)
  }

  @Test
  fun showAddsTheWindowThenStartsTheService() {
    showWindow()
    assertEquals(1, windows.size)
    assertEquals(true, host.run("AnswerOverlay.isShowing"))
    // The window is already counted before the started service is read, so show adds the window
    // first.
    assertEquals(AnswerOverlayService::class.java.name, shadowOf(app).nextStartedService.component!!.className)
  }

  @Test
  fun showWithoutPermissionQueuesNothing() {
    assertEquals(false, host.run("AnswerOverlay.show"))
    assertEquals(0, windows.size)
    assertNull(shadowOf(app).nextStartedService)
    assertEquals(0, events("onClosed"))
  }

  @Test
  fun updateFillsTheWindowWithBoldAnswersAndReportsThePresentation() {
    showWindow()
    // Arguments are question, answer, status and presentation id. The unmatched ** before yes
    // still bolds to the end: with the markers removed the text is "Short answer: yes", so "Short"
    // spans 0 to 5 and "yes" 14 to 17. The blank status hides the status view.
    host.run("""AnswerOverlay.update ["Why?", "**Short** answer: **yes", " ", "p1"]""")
    val (status, question, answer) = texts()
    assertEquals(View.GONE, status.visibility)
    assertEquals("Why?", question.text.toString())
    assertEquals("Short answer: yes", answer.text.toString())
    val spanned = answer.text as Spanned
    val bold = spanned.getSpans(0, spanned.length, StyleSpan::class.java).map { spanned.getSpanStart(it) to spanned.getSpanEnd(it) }
    assertEquals(listOf(0 to 5, 14 to 17), bold)
    // Besides the Host line for the call itself, onPresented with the id is the only event.
    assertEquals(listOf("event AnswerOverlay.onPresented {\"presentationId\":\"p1\"}"), host.lines.filter { it.startsWith("event") })
  }

  @Test
  fun updateWhileHiddenIsReplayedByTheNextShowWithoutPresenting() {
    // Sent before any window exists: an empty question and a null answer. Show then replays it,
    // with the status visible, the question hidden and the placeholder answer, and sends no
    // onPresented.
    host.run("""AnswerOverlay.update ["", null, "listening", "p2"]""")
    showWindow()
    val (status, question, answer) = texts()
    assertEquals("listening", status.text.toString())
    assertEquals(View.VISIBLE, status.visibility)
    assertEquals(View.GONE, question.visibility)
    assertEquals("等待提问…", answer.text.toString())
    assertEquals(0, events("onPresented"))
  }

  @Test
  fun tickerFiresNoFasterThanEvery500msUntilReplacedOrStopped() {
    // An interval of 100 still gives the first tick only at 500 ms. Replacing the ticker with 1000
    // restarts the count, so the next tick comes 1000 ms later, and after stopTicker none come in
    // 5000 ms.
    host.run("AnswerOverlay.startTicker [100]")
    host.run("wait 499")
    assertEquals(0, events("onTick"))
    host.run("wait 1")
    assertEquals(1, events("onTick"))
    host.run("AnswerOverlay.startTicker [1000]")
    host.run("wait 999")
    assertEquals(1, events("onTick"))
    host.run("wait 1")
    assertEquals(2, events("onTick"))
    host.run("AnswerOverlay.stopTicker")
    host.run("wait 5000")
    assertEquals(2, events("onTick"))
  }

  @Test
  fun hideAndTeardownRemoveTheWindowAndStopTheServiceAndTicker() {
    showWindow()
    // Hide removes the window and stops the service.
    host.run("AnswerOverlay.hide")
    assertEquals(0, windows.size)
    assertEquals(false, host.run("AnswerOverlay.isShowing"))
    assertEquals(AnswerOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    // The permission is still allowed, so show works again. Destroy with a 500 ms ticker running
    // leaves no ticks and no onClosed, because destroy does not count as a close.
    host.run("AnswerOverlay.show")
    host.run("AnswerOverlay.startTicker [500]")
    host.run("destroy")
    host.run("wait 1000")
    assertEquals(0, windows.size)
    assertEquals(AnswerOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
    assertEquals(0, events("onTick") + events("onClosed"))
  }

  @Test
  fun windowDragsWithinTheScreenCollapsesToTheBubbleAndCloses() {
    showWindow()
    val root = windows.single() as ViewGroup
    val header = panel().getChildAt(0) as ViewGroup
    val params = root.layoutParams as WindowManager.LayoutParams
    val screen = app.resources.displayMetrics
    // Each drag is clamped to the screen: x at most widthPixels minus the window's width, y at
    // most heightPixels minus the root's height, and never below 0.
    drag(header, 100_000f, 100_000f)
    assertEquals(screen.widthPixels - params.width to screen.heightPixels - root.height, params.x to params.y)
    drag(header, -100_000f, -100_000f)
    assertEquals(0 to 0, params.x to params.y)

    // The header's child 1 collapses the panel into the bubble; a drag of zero distance on the
    // bubble acts as a tap and expands it again.
    header.getChildAt(1).performClick()
    val bubble = root.getChildAt(1)
    assertEquals(View.GONE to View.VISIBLE, panel().visibility to bubble.visibility)
    drag(bubble, 0f, 0f)
    assertEquals(View.VISIBLE to View.GONE, panel().visibility to bubble.visibility)

    // The header's child 2 closes the window, sends onClosed once and stops the service.
    header.getChildAt(2).performClick()
    assertEquals(0, windows.size)
    assertEquals(1, events("onClosed"))
    assertEquals(AnswerOverlayService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
  }

  @Test
  fun serviceIsDeclaredAndGoesForegroundWithItsOngoingNotification() {
    val declared = app.packageManager.getServiceInfo(ComponentName(app, AnswerOverlayService::class.java), 0)
    // Reads the manifest declaration: a special-use foreground service, not exported.
    assertEquals(ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE, declared.foregroundServiceType)
    assertFalse(declared.exported)
    // Starting the service directly shows that onStartCommand puts it in the foreground with an
    // ongoing notification whose icon resource exists and whose channel is registered.
    val service = Robolectric.buildService(AnswerOverlayService::class.java).create().startCommand(0, 1).get()
    val notification = shadowOf(service).lastForegroundNotification
    assertEquals(R.drawable.ic_answer_overlay, notification.smallIcon.resId)
    assertNotNull(app.getDrawable(R.drawable.ic_answer_overlay))
    assertTrue(notification.flags and Notification.FLAG_ONGOING_EVENT != 0)
    assertNotNull(app.getSystemService(NotificationManager::class.java)!!.getNotificationChannel(notification.channelId))
  }
}
