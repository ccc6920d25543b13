/*
 * Checks NetworkDnsResolver against LoopbackDns and Robolectric's connectivity shadow. Answers
 * must come back byte for byte and the probe must recognise its matching response. Each network
 * callback counts as one change, and close unregisters. No server, a silent server or no network
 * must give null or false.
 */
package com.galdanex.android

import android.net.ConnectivityManager
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class NetworkDnsResolverTest {
    private val context = RuntimeEnvironment.getApplication()
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val query = dnsQuery("www.example.org")

    @Test
    fun exchangesWithTheNetworkDnsAndFollowsTheNetwork() {
        var changes = 0
        val resolver = NetworkDnsResolver(context) { changes++ }
        LoopbackDns(context) { dnsAnswer(it) }.use {
            assertArrayEquals(dnsAnswer(query), resolver.exchange(query, null))
            assertTrue(resolver.probe())
        }
        val network = connectivity.activeNetwork!!
        // One lost event and one available event give exactly two changes.
        shadowOf(connectivity).networkCallbacks.forEach { it.onLost(network); it.onAvailable(network) }
        assertEquals(2, changes)
        resolver.close()
        assertTrue(shadowOf(connectivity).networkCallbacks.isEmpty())
    }

    @Test
    fun noDnsServerNoAnswerOrNoNetworkGiveNothing() {
        val resolver = NetworkDnsResolver(context) {}
        // Before LoopbackDns exists, the network lists no DNS server, so there is nothing to try.
        assertNull(resolver.exchange(query, null))
        LoopbackDns(context) { null }.use {
            assertNull(resolver.exchange(query, null))
            assertFalse(resolver.probe())
        }
        // Without an active network, exchange returns null before reading any server.
        shadowOf(connectivity).setDefaultNetworkActive(false)
        assertFalse(resolver.hasNetwork())
        assertNull(resolver.exchange(query, null))
    }
}
