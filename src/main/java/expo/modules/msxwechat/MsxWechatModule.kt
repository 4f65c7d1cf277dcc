/*
 * Exposes an Expo module named MsxWechat that checks whether WeChat is installed and starts WeChat
 * login. login only sends the auth request and parks its promise in WechatAuthBridge under a
 * random state. Any older pending login is abandoned first, and returning to the foreground
 * abandons one still pending a second later.
 */
package expo.modules.msxwechat

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.WXAPIFactory

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import java.security.SecureRandom

private const val FOREGROUND_ABANDON_DELAY_MS = 1_000L

class MsxWechatModule : Module() {
  override fun definition() = ModuleDefinition {
    Name("MsxWechat")

    // Activity 回到前台后延迟一小会儿再废弃仍挂起的登录，给微信回调留出落地时间。
    OnActivityEntersForeground {
      Handler(Looper.getMainLooper()).postDelayed({
        if (WechatAuthBridge.hasPending()) {
          WechatAuthBridge.abandon(
            "ERR_WECHAT_CANCELLED",
            "已取消微信登录",
          )
        }
      }, FOREGROUND_ABANDON_DELAY_MS)
    }

    AsyncFunction("isInstalled") {
      val context = appContext.reactContext ?: throw Exceptions.ReactContextLost()
      api(context).isWXAppInstalled
    }

    AsyncFunction("login") { promise: Promise ->
      // 只发起请求；结果由 WechatAuthBridge 在微信回调时兑现。
      val activity = appContext.currentActivity
      if (activity == null) {
        promise.reject(Exceptions.MissingActivity())
        return@AsyncFunction
      }
      val api = api(activity)
      if (!api.isWXAppInstalled) {
        promise.reject(
          "ERR_WECHAT_NOT_INSTALLED",
          "没有检测到微信，请先安装微信",
          null,
        )
        return@AsyncFunction
      }

      // 如果旧 promise 没清理，后续所有 login 只会 ERR_WECHAT_BUSY，所以先废弃上一次未完成的登录。
      WechatAuthBridge.abandon("ERR_WECHAT_CANCELLED", "上一次微信登录未完成")

      val time = System.currentTimeMillis()
      // No zero-padding is applied, so the hex part has one to six digits, giving a state such as
      // msx_<millis>_a3f09c.
      val random = SecureRandom().nextInt(0x1000000).toString(16)
      val state = "msx_${time}_$random"
      // If claim returns false, this call's promise is rejected as busy and no request is sent.
      if (!WechatAuthBridge.claim(promise, state)) {
        promise.reject("ERR_WECHAT_BUSY", "微信登录正在进行中", null)
        return@AsyncFunction
      }

      val request = SendAuth.Req().apply {
        scope = "snsapi_userinfo"
        this.state = state
      }
      // When sendReq reports false, the login just claimed is abandoned with
      // ERR_WECHAT_SEND_FAILED.
      if (!api.sendReq(request)) {
        WechatAuthBridge.abandon(
          "ERR_WECHAT_SEND_FAILED",
          "拉起微信失败，请重试",
        )
      }
    }
  }

  /**
   * A new API object is created on each call, and the app id from WechatAppId is registered on it
   * every time.
   */
  private fun api(context: Context) =
    WXAPIFactory.createWXAPI(context, WechatAppId.value(context), true).also { api ->
      api.registerApp(WechatAppId.value(context))
    }
}
