/*
 * Drives DnsVpnService end to end under Robolectric. LoopbackDns answers upstream queries,
 * TunDevice queues carry packets into and out of the tunnel, and setAccess grants access. Each
 * test starts from resetApp and ends by stopping the service and closing the DNS, so no tunnel,
 * state or listener carries over to the next test. Tests poll the shared DnsVpnService.state with
 * waitFor because replies and state changes arrive asynchronously.
 */
package com.galdanex.android

import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import java.util.concurrent.TimeUnit
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowVpnService
import stubs.SubscriptionsBackend
import stubs.TunDevice

@RunWith(RobolectricTestRunner::class)
class DnsVpnServiceTest {
    private val context = RuntimeEnvironment.getApplication()
    private val settings = context.getSharedPreferences(DnsVpnService.FILTER_SETTINGS, Context.MODE_PRIVATE)
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    /**
     * Lazy, so the service is created only when a test first sends an intent, which is after setUp
     * has reset the app.
     */
    private val service by lazy { Robolectric.buildService(DnsVpnService::class.java).create() }
    private lateinit var dns: LoopbackDns
    /**
     * Volatile because the LoopbackDns answer callback reads it away from the test thread.
     */
    @Volatile private var upstreamAnswers = true

    @Before
    fun setUp() {
        resetApp()
        // A null prepare result means VPN consent is already granted.
        ShadowVpnService.setPrepareResult(null)
        dns = LoopbackDns(context) { query ->
            when {
                !upstreamAnswers -> null
                // The answer aliases to a blocked host, so the service must judge the answer's
                // targets as well as the query name.
                nameOf(query) == "alias.example.org" -> dnsAnswer(query, aliasTo = "ads.g.doubleclick.net")
                else -> dnsAnswer(query)
            }
        }
    }

    @After
    fun tearDown() {
        send(DnsVpnService.ACTION_STOP)
        dns.close()
    }

    private fun send(action: String) = deliver(Intent(context, DnsVpnService::class.java).setAction(action))

    private fun deliver(intent: Intent) = service.withIntent(intent).startCommand(0, 1)

    /** Starts filtering with a paid subscription, whatever the policy says. */
    private fun start() {
        setAccess(context, SubscriptionAccess.ACTIVE)
        send(DnsVpnService.ACTION_START)
        // Waits for RUNNING and a finished first DNS check, so later assertions don't race the
        // startup probe.
        waitFor { DnsVpnService.state.status == VpnStatus.RUNNING && DnsVpnService.state.dnsCheckedAt != null }
    }

    /** Sends a packet into the tunnel and returns the DNS message of the reply. */
    private fun ask(packet: ByteArray): ByteArray {
        TunDevice.toService.put(packet)
        var reply: ByteArray? = null
        waitFor { TunDevice.fromService.poll()?.also { reply = it } != null }
        // Strips 48 bytes (40 IPv6 header plus 8 UDP) when the request's version nibble is 6, and
        // 28 bytes for IPv4 otherwise.
        return reply!!.copyOfRange(if (packet[0].toInt() == 0x60) 48 else 28, reply!!.size)
    }

    private fun rcode(dnsReply: ByteArray) = dnsReply[3].toInt() and 0x0F

    @Test
    fun filtersDnsThroughTheTunnel() {
        start()
        // Only the resolver addresses are routed, and the app's own package is excluded, so its
        // upstream queries bypass the tunnel.
        assertTrue(TunDevice.routes.containsAll(listOf("192.0.2.53/32", "2001:db8::53/128")))
        assertEquals(listOf(context.packageName), TunDevice.disallowed)
        val notification = shadowOf(context.getSystemService(NotificationManager::class.java)).getNotification(1)
        assertEquals(context.getString(R.string.vpn_notification_running),
            notification.extras.getString(Notification.EXTRA_TEXT))

        assertEquals(3, rcode(ask(udpPacket(dnsQuery("ads.g.doubleclick.net"))))) // NXDOMAIN
        val query = dnsQuery("www.example.org")
        assertArrayEquals(dnsAnswer(query), ask(udpPacket(query)))
        assertArrayEquals(dnsAnswer(query), ask(udpPacket(query, "2001:db8::53")))
        // The alias query names a harmless host, but its answer points at a blocked one, so it
        // also gets NXDOMAIN.
        assertEquals(3, rcode(ask(udpPacket(dnsQuery("alias.example.org")))))
    }

    @Test
    fun stopsFromTheScreenAndFromTheNotification() {
        start()
        send(DnsVpnService.ACTION_STOP)
        assertEquals(VpnStatus.STOPPED, DnsVpnService.state.status)
        assertFalse(TunDevice.isOpen)

        start()
        // The foreground notification carries exactly one action, the stop intent, which is
        // replayed here as a notification tap would send it.
        val stop = shadowOf(service.get()).lastForegroundNotification.actions.single().actionIntent
        deliver(shadowOf(stop).savedIntent)
        assertEquals(VpnStatus.STOPPED, DnsVpnService.state.status)
        assertFalse(TunDevice.isOpen)
    }

    @Test
    fun startWithoutAnAnsweredPolicyOrAccessIsRefused() {
        // No access was set and no policy answered, so the start leaves no tunnel.
        send(DnsVpnService.ACTION_START)
        assertEquals(VpnStatus.STOPPED, DnsVpnService.state.status)
        assertNull(TunDevice.tunnel)
    }

    @Test
    fun dnsCheckWaitsForTheNetworkAndComesBackWithIt() {
        start()
        assertEquals(true, DnsVpnService.state.dnsReachable)

        // Losing the default network turns a check into reachability false and WAITING_NETWORK
        // with the tunnel closed. The network callback then brings the service back to RUNNING.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        send(DnsVpnService.ACTION_CHECK_DNS)
        waitFor { DnsVpnService.state.status == VpnStatus.WAITING_NETWORK && !DnsVpnService.state.checkingDns }
        assertEquals(false, DnsVpnService.state.dnsReachable)
        assertFalse(TunDevice.isOpen)

        shadowOf(connectivity).setDefaultNetworkActive(true)
        shadowOf(connectivity).networkCallbacks.forEach { it.onAvailable(connectivity.activeNetwork!!) }
        waitFor { DnsVpnService.state.status == VpnStatus.RUNNING }
        assertTrue(TunDevice.isOpen)
    }

    @Test
    fun repeatedUpstreamLossWaitsForTheNetwork() {
        start()
        upstreamAnswers = false
        val lost = udpPacket(dnsQuery("www.example.org"))
        // With upstream silent, every query gets SERVFAIL, and five losses alone don't yet stop
        // the tunnel.
        repeat(5) { assertEquals(2, rcode(ask(lost))) } // SERVFAIL
        // Loss counts once five queries failed over at least three seconds.
        ShadowLooper.idleMainLooper(3, TimeUnit.SECONDS)
        // The sixth loss, after the clock has moved three seconds, starts the wait for a network.
        ask(lost)
        waitFor { DnsVpnService.state.status == VpnStatus.WAITING_NETWORK && !DnsVpnService.state.checkingDns }
        assertFalse(TunDevice.isOpen)
    }

    @Test
    fun subscriptionWatchStopsFilteringOnceAccessIsKnownNotActive() {
        SubscriptionsBackend.start()
        start()
        // Waits until the policy reports that a subscription is required, and only then withdraws
        // access.
        waitFor { SubscriptionPolicy.get(context).confirmedRequirement == true }
        assertEquals(VpnStatus.RUNNING, DnsVpnService.state.status)
        setAccess(context, SubscriptionAccess.INACTIVE)
        // Fifteen minutes of main-looper time lets the periodic subscription watch run and see
        // INACTIVE.
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES)
        waitFor { DnsVpnService.state.status == VpnStatus.STOPPED }
        assertFalse(TunDevice.isOpen)
    }

    @Test
    fun directRoutesFollowTheSettingAndReleaseOnOtherTraffic() {
        start()
        settings.edit().putBoolean(DnsVpnService.FILTER_DIRECT_DNS, true).commit()
        send(DnsVpnService.ACTION_RETRY_DIRECT)
        // Three direct resolver routes become active once the setting is on and a retry has been
        // sent.
        waitFor { DnsVpnService.state.activeDirectRoutes == 3 }
        assertTrue(TunDevice.routes.containsAll(DnsPackets.directResolverIPv4.map { "$it/32" }))

        // Other traffic, here TCP to port 853 of one direct resolver, releases that route: active
        // falls to 2 while requested stays at 3.
        TunDevice.toService.put(udpPacket(ByteArray(12), "203.0.113.2", 853, protocol = 6))
        waitFor { DnsVpnService.state.activeDirectRoutes == 2 }
        assertFalse("203.0.113.2/32" in TunDevice.routes)
        assertEquals(3, DnsVpnService.state.requestedDirectRoutes)
    }

    @Test
    fun douyinLiveStreamsAreBlockedOnlyWithTheSetting() {
        start()
        val query = dnsQuery("pull-flv-l1.douyinliving.com")
        // Without the setting, the live-stream host resolves normally. The stored setting applies
        // to the next query with no intent sent.
        assertArrayEquals(dnsAnswer(query), ask(udpPacket(query)))
        settings.edit().putBoolean(DnsVpnService.BLOCK_DOUYIN_LIVE, true).commit()
        assertEquals(3, rcode(ask(udpPacket(query))))
    }
}
