/*
 * Finds DNS-SD services of one fixed type on the local network through Android NsdManager and
 * reports each resolved address, port and optional TXT fields to JavaScript as events. The start,
 * restart and stop functions all post onto the main looper, so the module's mutable state is read
 * and written only on the main thread. Each start or stop bumps a generation counter, and listener
 * callbacks and delayed retries capture the generation they were made under and do nothing once it
 * has moved on. Found services are queued and resolved one at a time, with backoff retries on
 * failure and a delayed restart of the search itself when starting it fails.
 */
package expo.modules.coopdiscovery

import android.content.Context
import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import android.os.Build
import android.os.Handler
import android.os.Looper
import expo.modules.kotlin.modules.Module
import expo.modules.kotlin.modules.ModuleDefinition
import java.util.ArrayDeque

/**
 * Passed to discoverServices; the filter in onServiceFound checks only the prefix without the
 * trailing dot, so a type reported either way passes.
 */
private const val COOP_SERVICE_TYPE = "_msx-coop._tcp."
/**
 * Cap shared by the search-restart and resolve-retry backoffs.
 */
private const val MAX_RETRY_DELAY_MS = 8_000L
/**
 * The third consecutive failure of a service is the first one reported.
 */
private const val RESOLVE_ERROR_REPORT_ATTEMPT = 3

class CoopDiscoveryModule : Module() {
  private val mainHandler = Handler(Looper.getMainLooper())
  /**
   * Services waiting to be resolved, in FIFO order; every insert first removes queued entries with
   * the same name, so each name appears at most once.
   */
  private val pendingResolves = ArrayDeque<NsdServiceInfo>()
  /**
   * Names found and not lost in the current generation; resolve results for names missing here are
   * dropped.
   */
  private val availableServices = mutableSetOf<String>()
  /**
   * Consecutive resolve failures per name; delayed retries compare against it to tell whether they
   * are stale.
   */
  private val resolveAttempts = mutableMapOf<String, Int>()

  private var nsdManager: NsdManager? = null
  private var discoveryListener: NsdManager.DiscoveryListener? = null
  /**
   * True while a resolveService call is outstanding, which keeps resolves serial.
   */
  private var resolving = false
  /**
   * Cleared only by stop, so pending restarts know whether to give up.
   */
  private var shouldDiscover = false
  /**
   * Consecutive search-start failures, reset once discovery starts; drives the restart backoff.
   */
  private var searchFailures = 0
  private var generation = 0
  private var searchRestart: Runnable? = null

  override fun definition() = ModuleDefinition {
    Name("CoopDiscovery")
    Events("onServiceResolved", "onServiceLost", "onDiscoveryError")

    Function("start") {
      mainHandler.post {
        startDiscovery()
      }
    }

    // Same as start: any running search is torn down and a new one begun.
    Function("restart") {
      mainHandler.post {
        startDiscovery()
      }
    }

    Function("stop") {
      mainHandler.post {
        stopDiscovery()
      }
    }

    OnDestroy {
      mainHandler.post {
        stopDiscovery()
      }
    }
  }

  private fun startDiscovery() {
    shouldDiscover = true
    // Clearing first leaves at most one registered listener, and the generation is read only after
    // the bump.
    clearDiscovery()
    val activeGeneration = generation

    // Without a context no manager can be obtained, so it is retried with backoff.
    val context = appContext.reactContext ?: run {
      emitError("Android NSD 无法取得应用上下文")
      scheduleSearchRestart()
      return
    }

    val manager = context.getSystemService(Context.NSD_SERVICE) as NsdManager
    nsdManager = manager

    val listener = object : NsdManager.DiscoveryListener {
      override fun onDiscoveryStarted(serviceType: String) {
        mainHandler.post {
          if (generation != activeGeneration) return@post
          searchFailures = 0
        }
      }

      override fun onServiceFound(serviceInfo: NsdServiceInfo) {
        val serviceType = serviceInfo.serviceType
        if (!serviceType.startsWith("_msx-coop._tcp")) return
        mainHandler.post {
          if (generation != activeGeneration) return@post
          availableServices.add(serviceInfo.serviceName)
          // Rediscovery resets the failure count and replaces any queued entry with the newest
          // info.
          resolveAttempts[serviceInfo.serviceName] = 0
          pendingResolves.removeAll { it.serviceName == serviceInfo.serviceName }
          pendingResolves.addLast(serviceInfo)
          resolveNext()
        }
      }

      override fun onServiceLost(serviceInfo: NsdServiceInfo) {
        mainHandler.post {
          if (generation != activeGeneration) return@post
          availableServices.remove(serviceInfo.serviceName)
          resolveAttempts.remove(serviceInfo.serviceName)
          pendingResolves.removeAll { it.serviceName == serviceInfo.serviceName }
          sendEvent("onServiceLost", mapOf("id" to serviceInfo.serviceName))
        }
      }

      override fun onDiscoveryStopped(serviceType: String) = Unit

      override fun onStartDiscoveryFailed(serviceType: String, errorCode: Int) {
        mainHandler.post {
          if (generation != activeGeneration) return@post
          if (discoveryListener === this) discoveryListener = null
          emitError("Android NSD 搜索启动失败: $errorCode")
          scheduleSearchRestart()
        }
      }

      override fun onStopDiscoveryFailed(serviceType: String, errorCode: Int) = Unit
    }

    discoveryListener = listener
    // If the call throws, the listener was never registered, so it is unset before a restart is
    // scheduled.
    try {
      manager.discoverServices(COOP_SERVICE_TYPE, NsdManager.PROTOCOL_DNS_SD, listener)
    } catch (error: Throwable) {
      discoveryListener = null
      emitError("Android NSD 搜索失败: ${error.message ?: error.javaClass.simpleName}")
      scheduleSearchRestart()
    }
  }

  private fun stopDiscovery() {
    shouldDiscover = false
    clearDiscovery()
  }

  private fun clearDiscovery() {
    // Bumping the generation first makes every posted callback and delayed retry from the old
    // search a no-op.
    generation += 1
    searchRestart?.let(mainHandler::removeCallbacks)
    searchRestart = null

    val listener = discoveryListener
    discoveryListener = null
    pendingResolves.clear()
    availableServices.clear()
    resolveAttempts.clear()
    // Reset so a resolve still in flight on the old manager does not block the next queue.
    resolving = false
    if (listener != null) {
      try {
        nsdManager?.stopServiceDiscovery(listener)
      } catch (_: Throwable) {
        // Failures while stopping discovery are ignored.
      }
    }
    nsdManager = null
  }

  private fun scheduleSearchRestart() {
    if (!shouldDiscover) return
    // Failures 0, 1, 2 and 3+ give 1000, 2000, 4000 and 8000 ms.
    val delay = (1_000L shl searchFailures.coerceIn(0, 3)).coerceAtMost(MAX_RETRY_DELAY_MS)
    searchFailures += 1
    val activeGeneration = generation
    val restart = Runnable {
      // The generation check cancels this runnable after a stop or a newer start, even if
      // removeCallbacks missed it.
      if (shouldDiscover && generation == activeGeneration) startDiscovery()
    }
    searchRestart?.let(mainHandler::removeCallbacks)
    searchRestart = restart
    mainHandler.postDelayed(restart, delay)
  }

  /**
   * Does nothing while a resolve is in flight, without a manager or on an empty queue; callers
   * invoke it after each change that may free the slot.
   */
  private fun resolveNext() {
    if (resolving) return
    val manager = nsdManager ?: return
    val next = pendingResolves.pollFirst() ?: return
    val activeGeneration = generation
    resolving = true

    try {
      @Suppress("DEPRECATION")
      manager.resolveService(next, object : NsdManager.ResolveListener {
        override fun onResolveFailed(serviceInfo: NsdServiceInfo, errorCode: Int) {
          mainHandler.post {
            if (generation != activeGeneration) return@post
            handleResolveFailure(
              serviceInfo,
              activeGeneration,
              "无法解析桌面端 ${serviceInfo.serviceName}: $errorCode"
            )
          }
        }

        override fun onServiceResolved(serviceInfo: NsdServiceInfo) {
          mainHandler.post {
            if (generation != activeGeneration) return@post
            // Lost while resolving: free the slot and move on without reporting.
            if (!availableServices.contains(serviceInfo.serviceName)) {
              resolving = false
              resolveNext()
              return@post
            }
            // False means no usable address or port, which is retried like a failure.
            if (emitResolved(serviceInfo)) {
              resolving = false
              resolveAttempts.remove(serviceInfo.serviceName)
              resolveNext()
              return@post
            }
            handleResolveFailure(
              serviceInfo,
              activeGeneration,
              "桌面端 ${serviceInfo.serviceName} 没有可用地址或端口"
            )
          }
        }
      })
    } catch (error: Throwable) {
      // A synchronous throw is handled the same way as an asynchronous failure.
      handleResolveFailure(
        next,
        activeGeneration,
        "无法解析桌面端 ${next.serviceName}: ${error.message ?: error.javaClass.simpleName}"
      )
    }
  }

  private fun handleResolveFailure(
    service: NsdServiceInfo,
    activeGeneration: Int,
    message: String
  ) {
    resolving = false
    val serviceName = service.serviceName
    val attempt = (resolveAttempts[serviceName] ?: 0) + 1
    if (availableServices.contains(serviceName)) {
      resolveAttempts[serviceName] = attempt
      // Reports on attempts 3, 6, 12, 18 and so on.
      if (attempt == RESOLVE_ERROR_REPORT_ATTEMPT || attempt % 6 == 0) {
        emitError(message)
      }
      // Attempts 1 to 5 and later wait 500, 1000, 2000, 4000 and 8000 ms.
      val delay = (500L shl (attempt - 1).coerceIn(0, 4)).coerceAtMost(MAX_RETRY_DELAY_MS)
      mainHandler.postDelayed({
        if (generation != activeGeneration) return@postDelayed
        if (!availableServices.contains(serviceName)) return@postDelayed
        // A rediscovery resets the count to zero and a newer failure raises it, so either one
        // makes this retry stale.
        if (resolveAttempts[serviceName] != attempt) return@postDelayed
        pendingResolves.removeAll { it.serviceName == serviceName }
        pendingResolves.addLast(service)
        resolveNext()
      }, delay)
    } else {
      resolveAttempts.remove(serviceName)
    }
    // Frees the slot so other queued services go ahead while this one waits.
    resolveNext()
  }

  private fun emitResolved(service: NsdServiceInfo): Boolean {
    // API 34 and later expose every host address; older versions give at most one host.
    val addresses = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
      service.hostAddresses
    } else {
      @Suppress("DEPRECATION")
      listOfNotNull(service.host)
    }
    // An IPv4 address is preferred over any other address.
    val address = addresses.firstOrNull { it is java.net.Inet4Address }
      ?: addresses.firstOrNull()
      ?: return false
    val ip = address.hostAddress ?: return false
    // A zero or negative port counts as unresolved.
    val port = service.port.takeIf { it > 0 } ?: return false
    val payload = mutableMapOf<String, Any>(
      "id" to service.serviceName,
      "name" to service.serviceName,
      "host" to ip,
      "ip" to ip,
      "port" to port
    )
    // Blank or missing TXT values are left out of the payload.
    service.attributes["relay"]?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }?.let {
      payload["relay"] = it
    }
    service.attributes["code"]?.toString(Charsets.UTF_8)?.takeIf { it.isNotBlank() }?.let {
      payload["code"] = it
    }
    sendEvent("onServiceResolved", payload)
    return true
  }

  private fun emitError(message: String) {
    sendEvent("onDiscoveryError", mapOf("message" to message))
  }
}
