/*
 * Receives WeChat SDK callback intents and turns sign-in responses into a resolved or rejected
 * login in WechatAuthBridge. Both onCreate and onNewIntent build an API client from the app ID
 * resource, which throws if the resource is missing, and hand the intent to the SDK, which calls
 * back onReq or onResp.
 */
package expo.modules.msxwechat

import android.app.Activity
import android.content.Intent
import android.os.Bundle

import com.tencent.mm.opensdk.constants.ConstantsAPI
import com.tencent.mm.opensdk.modelbase.BaseReq
import com.tencent.mm.opensdk.modelbase.BaseResp
import com.tencent.mm.opensdk.modelmsg.SendAuth
import com.tencent.mm.opensdk.openapi.IWXAPIEventHandler
import com.tencent.mm.opensdk.openapi.WXAPIFactory

/**
 * 微信回调入口基类。
 *
 * 把收到的 Intent 交给微信 SDK 处理,并把登录回调(onResp)的终态收敛到 [WechatAuthBridge]。
 */
open class WechatEntryActivityBase : Activity(), IWXAPIEventHandler {
  override fun onCreate(savedInstanceState: Bundle?) {
    super.onCreate(savedInstanceState)
    // 转发给 SDK,由 onResp 决定终态
    WXAPIFactory.createWXAPI(this, WechatAppId.value(this), true).handleIntent(intent, this)
  }

  override fun onNewIntent(intent: Intent) {
    super.onNewIntent(intent)
    // Replaces the stored intent so that a later call to getIntent returns the newest callback.
    setIntent(intent)
    WXAPIFactory.createWXAPI(this, WechatAppId.value(this), true).handleIntent(intent, this)
  }

  override fun onReq(req: BaseReq?) {
    // 不处理微信发来的请求,直接关闭。
    finish()
  }

  override fun onResp(resp: BaseResp?) {
    // Only sign-in responses reach the bridge, and their state lets the bridge skip replies that
    // do not match the pending login.
    if (resp != null && resp.type == ConstantsAPI.COMMAND_SENDAUTH) {
      val authResp = resp as? SendAuth.Resp
      val state = authResp?.state
      when (resp.errCode) {
        BaseResp.ErrCode.ERR_OK -> {
          val code = authResp?.code
          // A success reply with no code still rejects, so the pending login ends.
          if (code.isNullOrEmpty()) {
            WechatAuthBridge.abandon(
              "ERR_WECHAT_NO_CODE",
              "微信没有返回授权码，请重试",
              state
            )
          } else {
            WechatAuthBridge.resolve(code, state)
          }
        }
        BaseResp.ErrCode.ERR_USER_CANCEL -> {
          WechatAuthBridge.abandon("ERR_WECHAT_CANCELLED", "已取消微信登录", state)
        }
        BaseResp.ErrCode.ERR_AUTH_DENIED -> {
          WechatAuthBridge.abandon("ERR_WECHAT_DENIED", "微信授权被拒绝", state)
        }
        else -> {
          // Any other error code rejects, using the SDK's errStr or a fallback message.
          WechatAuthBridge.abandon(
            "ERR_WECHAT_FAILED",
            resp.errStr ?: "微信登录失败，请重试",
            state
          )
        }
      }
    }
    // 无论结果如何都关闭本中转 Activity
    finish()
  }
}
