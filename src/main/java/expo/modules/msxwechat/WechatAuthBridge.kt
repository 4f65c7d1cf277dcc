package expo.modules.msxwechat

import expo.modules.kotlin.Promise

import java.util.concurrent.atomic.AtomicReference

/**
 * 微信 OAuth 的跨 Activity 会话标记。
 *
 * 同一时刻最多记录一条进行中的登录(promise + state),由微信回调 Activity 在 onResp 里
 * 通过 resolve / abandon 收敛为终态。
 */
internal object WechatAuthBridge {
  private data class Pending(val promise: Promise, val state: String)

  private val pending = AtomicReference<Pending?>(null)

  /** 原子占用;若已有进行中的登录则返回 false。 */
  fun claim(promise: Promise, state: String): Boolean =
    pending.compareAndSet(null, Pending(promise, state))

  /**
   * 仅当回调的 state 与进行中的登录一致时 resolve 授权码。
   */
  fun resolve(code: String, state: String?) {
    val p = pending.get() ?: return
    // A mismatched or null state leaves the pending login untouched.
    if (p.state != state) return
    // Compare-and-set ensures only one callback settles the promise, even if resolve and abandon
    // race.
    if (pending.compareAndSet(p, null)) p.promise.resolve(code)
  }

  /** 以错误结束进行中的登录;state 为 null 时不校验 state。 */
  fun abandon(code: String, message: String, state: String? = null) {
    val p = pending.get() ?: return
    if (state != null && p.state != state) return
    // Same single-settlement rule as resolve.
    if (pending.compareAndSet(p, null)) p.promise.reject(code, message, null)
  }

  fun hasPending(): Boolean = pending.get() != null
}
