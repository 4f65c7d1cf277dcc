/*
 * Exposes an Expo module named MsxAlipay whose async pay call runs the Alipay SDK on a background
 * thread. It resolves the promise with the SDK result or rejects it with ERR_ALIPAY.
 */
package expo.modules.msxalipay

import com.alipay.sdk.app.PayTask

import expo.modules.kotlin.Promise
import expo.modules.kotlin.exception.Exceptions
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition

import kotlin.concurrent.thread

class MsxAlipayModule: Module() {
  override fun definition() = ModuleDefinition {
    Name("MsxAlipay")

    AsyncFunction("pay") { orderInfo: String, promise: Promise ->
      val activity = appContext.currentActivity
      // PayTask is built from the current activity, so without one the call rejects at once with
      // MissingActivity.
      if (activity == null) {
        promise.reject(Exceptions.MissingActivity())
        return@AsyncFunction
      }
      // payV2(orderInfo, ...) 会阻塞返回支付结果，必须放到后台线程请求，避免卡住 UI 刷新。
      thread {
        try {
          val result = PayTask(activity).payV2(orderInfo, true)
          promise.resolve(result)
        } catch (error: Throwable) {
          // A fixed Chinese fallback message is used when the thrown error carries none.
          promise.reject("ERR_ALIPAY", error.message ?: "支付宝支付失败", error)
        }
      }
    }
  }
}
