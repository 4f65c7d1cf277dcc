/*
 * Runs MsxWechat against the WeChat OpenSDK in Robolectric. installWechat adds a package that
 * passes the SDK's checks. login() takes the activity the SDK started and rebuilds the
 * SendAuth.Req from its extras. reply() has the SDK send a SendAuth.Resp to the app's
 * WXEntryActivity, as WeChat does. Each test reads the promise's outcome right after the step that
 * should settle it.
 */
package expo.modules.msxwechat

import android.content.pm.PackageInfo
import android.content.pm.Signature
import android.os.Bundle
import com.example.msx.wxapi.WXEntryActivity
import com.tencent.mm.opensdk.channel.MMessageActV2
import com.tencent.mm.opensdk.modelbase.BaseResp.ErrCode
import com.tencent.mm.opensdk.modelmsg.SendAuth
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class MsxWechatTest {
  private val host = Host()
  private val app = RuntimeEnvironment.getApplication()

  /** The WeChat app, signed as the SDK expects. */
  private fun installWechat() {
    // The SDK's expected signature is read from its private field by reflection, so the installed
    // package has the one it checks for.
    val signature = Class.forName("com.tencent.mm.opensdk.openapi.WXApiImplComm").getDeclaredField("WX_APP_SIGNATURE").apply { isAccessible = true }.get(null)
    shadowOf(app.packageManager).installPackage(
      PackageInfo().apply { packageName = "com.tencent.mm"; signatures = arrayOf(Signature(signature as String)) },
    )
  }

  /** Starts a login and gives its promise with the request that WeChat receives. */
  private fun login(): Pair<Host.HostPromise, SendAuth.Req> {
    val promise = host.run("MsxWechat.login") as Host.HostPromise
    return promise to SendAuth.Req(shadowOf(app).nextStartedActivity.extras)
  }

  /** WeChat's answer, as it reaches the app's WXEntryActivity. */
  private fun reply(state: String?, errCode: Int = ErrCode.ERR_OK, code: String? = "auth-code", errStr: String? = null) {
    val bundle = Bundle()
    SendAuth.Resp().also { it.state = state; it.errCode = errCode; it.code = code; it.errStr = errStr }.toBundle(bundle)
    bundle.putString("wx_token_key", "com.tencent.mm.openapi.token")
    MMessageActV2.send(
      app,
      MMessageActV2.Args().also {
        it.targetPkgName = app.packageName
        it.targetClassName = "${app.packageName}.wxapi.WXEntryActivity"
        it.bundle = bundle
      },
    )
    val intent = shadowOf(app).nextStartedActivity
    // The entry activity has to be exported, since another app starts it.
    assertTrue(app.packageManager.resolveActivity(intent, 0)!!.activityInfo.exported)
    // Creating the activity with the intent hands it the response; wait 0 then runs what was
    // posted to the main looper.
    Robolectric.buildActivity(WXEntryActivity::class.java, intent).setup()
    host.run("wait 0")
  }

  @Test
  fun isInstalledTellsWhetherWechatIsThere() {
    // isInstalled is async but settles before run returns.
    assertEquals("MsxWechat.isInstalled -> false", (host.run("MsxWechat.isInstalled") as Host.HostPromise).outcome)
    val login = host.run("MsxWechat.login") as Host.HostPromise
    assertTrue(login.outcome!!.startsWith("MsxWechat.login rejected ERR_WECHAT_NOT_INSTALLED"))
    installWechat()
    assertEquals("MsxWechat.isInstalled -> true", (host.run("MsxWechat.isInstalled") as Host.HostPromise).outcome)
    // With the context gone, even isInstalled rejects with ERR_REACT_CONTEXT_LOST.
    host.appContext.reactContext = null
    val lost = host.run("MsxWechat.isInstalled") as Host.HostPromise
    assertTrue(lost.outcome!!.startsWith("MsxWechat.isInstalled rejected ERR_REACT_CONTEXT_LOST"))
  }

  @Test
  fun loginSendsTheAuthRequestAndResolvesWithWechatsCode() {
    installWechat()
    val (promise, request) = login()
    assertEquals("snsapi_userinfo", request.scope)
    // The state is msx_, digits, an underscore and 1 to 6 hex digits; a reply carrying a different
    // state is ignored and leaves the promise pending.
    assertTrue(request.state, Regex("msx_\\d+_[0-9a-f]{1,6}").matches(request.state))
    reply("msx_0_other")
    assertNull(promise.outcome)
    reply(request.state)
    assertEquals("MsxWechat.login -> auth-code", promise.outcome)
  }

  @Test
  fun repliesRejectTheLoginAsWechatsErrorCodeSays() {
    installWechat()
    listOf(
      Triple(ErrCode.ERR_USER_CANCEL, "x", "ERR_WECHAT_CANCELLED: 已取消微信登录"),
      Triple(ErrCode.ERR_AUTH_DENIED, "x", "ERR_WECHAT_DENIED: 微信授权被拒绝"),
      Triple(ErrCode.ERR_OK, "", "ERR_WECHAT_NO_CODE: 微信没有返回授权码，请重试"),
      Triple(ErrCode.ERR_SENT_FAILED, "x", "ERR_WECHAT_FAILED: not sent"),
    ).forEach { (errCode, code, rejection) ->
      val (promise, request) = login()
      // errStr is set only for the send failure, and its text becomes that rejection's message;
      // ERR_OK with an empty code rejects with ERR_WECHAT_NO_CODE.
      reply(request.state, errCode, code, errStr = "not sent".takeIf { errCode == ErrCode.ERR_SENT_FAILED })
      assertEquals("MsxWechat.login rejected $rejection", promise.outcome)
    }
  }

  @Test
  fun aNewLoginAbandonsThePendingOne() {
    installWechat()
    val (first, _) = login()
    val (second, request) = login()
    // Starting a second login rejects the first at once; the reply then settles only the second.
    assertEquals("MsxWechat.login rejected ERR_WECHAT_CANCELLED: 上一次微信登录未完成", first.outcome)
    reply(request.state)
    assertEquals("MsxWechat.login -> auth-code", second.outcome)
  }

  @Test
  fun aLoginStillPendingASecondAfterTheAppReturnsIsCancelled() {
    installWechat()
    val (answered, request) = login()
    // A reply within a second of returning to the foreground still resolves. With no reply, the
    // login stays pending for 999 ms after foreground and is rejected at 1000 ms.
    host.run("foreground")
    host.run("wait 500")
    reply(request.state)
    host.run("wait 500")
    assertEquals("MsxWechat.login -> auth-code", answered.outcome)
    val (pending, _) = login()
    host.run("foreground")
    host.run("wait 999")
    assertNull(pending.outcome)
    host.run("wait 1")
    assertEquals("MsxWechat.login rejected ERR_WECHAT_CANCELLED: 已取消微信登录", pending.outcome)
  }
}
