package expo.modules.msxwechat

import android.content.Context

/**
 * 微信 AppID(Android 侧)。
 *
 * 从 string 资源 `msx_wechat_app_id` 读取,该资源由 with-wechat 插件按 appId 配置注入。
 */
internal object WechatAppId {
  fun value(context: Context): String {
    // getIdentifier returns 0 for a missing resource, so fail before getString would throw.
    val resId = context.resources.getIdentifier("msx_wechat_app_id", "string", context.packageName)
    require(resId != 0) {
      "缺少 msx_wechat_app_id:检查 app.json 里 with-wechat 插件的 appId 配置"
    }
    return context.getString(resId)
  }
}
