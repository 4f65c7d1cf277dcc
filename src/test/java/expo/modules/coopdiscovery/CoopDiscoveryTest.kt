/*
 * Exercises CoopDiscovery against Robolectric's shadow NsdManager, with the tests playing the
 * system: they call the discovery and resolve listeners that the module registered, then idle the
 * main looper so that what those callbacks posted reaches Host as events. The tests cover
 * reporting resolved and lost peers, resolving one peer at a time, retrying failed resolves with
 * back-off, restarting failed searches, and ignoring callbacks from a search that was replaced or
 * torn down.
 */
package expo.modules.coopdiscovery

import android.net.nsd.NsdManager
import android.net.nsd.NsdServiceInfo
import example.Host
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowNsdManager
import java.net.InetAddress

/**
 * The type the module searches for; a found peer of any other type is never resolved.
 */
private const val TYPE = "_msx-coop._tcp."

@RunWith(RobolectricTestRunner::class)
class CoopDiscoveryTest {
  private val host = Host()
  private val nsd = Shadow.extract<ShadowNsdManager>(RuntimeEnvironment.getApplication().getSystemService(NsdManager::class.java))

  /**
   * orEmpty turns "no listener registered" into an empty list, so a stopped search counts as zero.
   */
  private fun searches() = nsd.getDiscoveryListeners(TYPE).orEmpty()

  private fun resolves(peer: NsdServiceInfo) = nsd.getResolveListeners(peer).orEmpty()

  private fun peer(name: String, type: String = TYPE) = NsdServiceInfo().apply { serviceName = name; serviceType = type }

  /** The peer as its resolve reports it. */
  private fun NsdServiceInfo.at(vararg addresses: String, port: Int = 7070) = apply {
    hostAddresses = addresses.map { InetAddress.getByName(it) }
    this.port = port
  }

  private fun events() = host.lines.filter { it.startsWith("event") }

  private fun errors() = host.lines.count { it.startsWith("event CoopDiscovery.onDiscoveryError") }

  /** Lets the main looper run what the NSD callbacks posted. */
  private fun idle() = host.run("wait 0")

  /** Starts discovery and lets it find [peers]. */
  private fun startAndFind(vararg peers: NsdServiceInfo) {
    host.run("CoopDiscovery.start")
    peers.forEach { searches().single().onServiceFound(it) }
    idle()
  }

  @Test
  fun foundPeersAreResolvedAndReportedUntilLost() {
    val desk = peer("desk")
    startAndFind(desk)
    desk.setAttribute("relay", "wss://relay")
    // A blank code is left out of the event, while relay is passed on.
    desk.setAttribute("code", " ")
    resolves(desk).single().onServiceResolved(desk.at("fe80::1", "10.1.2.3"))
    searches().single().onServiceLost(desk)
    idle()
    assertEquals(
      listOf(
        """event CoopDiscovery.onServiceResolved {"id":"desk","name":"desk","host":"10.1.2.3","ip":"10.1.2.3","port":7070,"relay":"wss:\/\/relay"}""",
        """event CoopDiscovery.onServiceLost {"id":"desk"}""",
      ),
      events(),
    )
    host.run("CoopDiscovery.stop")
    assertEquals(0, searches().size)
  }

  @Test
  fun resolvesRunOneAtATimeAndSkipOtherTypesAndLostPeers() {
    val (a, b, other) = listOf(peer("a"), peer("b"), peer("other", "_http._tcp."))
    startAndFind(a, b, other)
    // Only a is being resolved; b waits its turn and the other type is never resolved.
    assertEquals(listOf(1, 0, 0), listOf(a, b, other).map { resolves(it).size })
    searches().single().onServiceLost(a)
    idle()
    // a's resolve completes after a was lost, so nothing is reported for it, but b's resolve
    // starts next.
    resolves(a).single().onServiceResolved(a.at("10.1.2.3"))
    idle()
    assertEquals(1, resolves(b).size)
    assertEquals(listOf("""event CoopDiscovery.onServiceLost {"id":"a"}"""), events())
  }

  @Test
  fun failedResolvesRetryWithBackOffAndReportOnTheThirdAttempt() {
    val desk = peer("desk")
    startAndFind(desk)
    // A failure is retried after 500 ms. A result with no address and one with port 0 count as
    // failures too, and the third failure reports onDiscoveryError, after which a fourth attempt
    // starts within 2000 ms.
    resolves(desk).last().onResolveFailed(desk, NsdManager.FAILURE_INTERNAL_ERROR)
    host.run("wait 499")
    assertEquals(1, resolves(desk).size)
    host.run("wait 1")
    resolves(desk).last().onServiceResolved(desk.at(port = 7070))
    host.run("wait 1000")
    assertEquals(0, errors())
    resolves(desk).last().onServiceResolved(desk.at("10.1.2.3", port = 0))
    idle()
    assertEquals(1, errors())
    host.run("wait 2000")
    assertEquals(4, resolves(desk).size)
  }

  @Test
  fun failedSearchesReportAndRestartAfterOneThenTwoSeconds() {
    val context = host.appContext.reactContext
    // With no context the start fails and is retried after 1000 ms, so two errors come in the
    // first second; the next try comes 2000 ms later. After onStartDiscoveryFailed the next search
    // is registered 1000 ms on.
    host.appContext.reactContext = null
    host.run("CoopDiscovery.start")
    host.run("wait 1000")
    assertEquals(2, errors())
    host.appContext.reactContext = context
    host.run("wait 1999")
    assertEquals(0, searches().size)
    host.run("wait 1")
    searches().single().onStartDiscoveryFailed(TYPE, NsdManager.FAILURE_INTERNAL_ERROR)
    idle()
    assertEquals(3, errors())
    host.run("wait 1000")
    assertEquals(2, searches().size)
  }

  @Test
  fun callbacksFromARestartedOrTornDownSearchReachJsNoMore() {
    val desk = peer("desk")
    startAndFind(desk)
    val old = searches().single()
    // Restart replaces the search; the old listener's late find and desk's resolve send no event,
    // and after destroy a loss from the current listener is dropped and no search stays
    // registered.
    host.run("CoopDiscovery.restart")
    old.onServiceFound(peer("late"))
    resolves(desk).single().onServiceResolved(desk.at("10.1.2.3"))
    idle()
    val current = searches().single()
    host.run("destroy")
    current.onServiceLost(desk)
    idle()
    assertEquals(listOf<String>(), events())
    assertEquals(0, searches().size)
  }
}
