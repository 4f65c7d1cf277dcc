/*
 * Calls MsxAlipay.pay through Host against the payment SDK and checks how its promise settles: on
 * another thread with the SDK's result when there is an activity, and rejected at once when there
 * is none.
 */
package expo.modules.msxalipay

import example.Host
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

private const val PAY = """MsxAlipay.pay ["app_id=2021000000000000&method=alipay.trade.app.pay&sign=x"]"""

@RunWith(RobolectricTestRunner::class)
class MsxAlipayTest {
  private val host = Host()

  @Test
  fun payResolvesFromItsThreadWithTheSdksResultUnpaidHere() {
    // The SDK refuses a call within 3 s of the device's clock start as a repeated one.
    host.run("wait 5000")
    // Still unsettled when run returns, so the promise settles from another thread; awaitPromises
    // idles the main looper until it does.
    val promise = host.run(PAY) as Host.HostPromise
    assertNull(promise.outcome)
    host.awaitPromises()
    val result = JSONObject(promise.outcome!!.removePrefix("MsxAlipay.pay -> "))
    // The test only asserts that the result status is neither of these two values.
    assertNotEquals("5000", result.getString("resultStatus"))
    assertNotEquals("9000", result.getString("resultStatus"))
  }

  @Test
  fun payWithoutAnActivityRejectsBeforeAnyThreadStarts() {
    // With no activity the call rejects synchronously, before any thread starts, so the outcome is
    // set as soon as run returns.
    host.appContext.currentActivity = null
    val promise = host.run(PAY) as Host.HostPromise
    assertEquals("MsxAlipay.pay rejected ERR_MISSING_ACTIVITY: There is no current activity", promise.outcome)
  }
}
