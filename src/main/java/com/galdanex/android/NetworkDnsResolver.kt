package com.galdanex.android

import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import kotlin.random.Random

/**
 * Sends DNS messages upstream on the default network. This package is outside its own tunnel, so
 * the default network is the real one.
 */
internal class NetworkDnsResolver(context: Context, private val onNetworkChanged: () -> Unit) {
    private val connectivity = context.getSystemService(ConnectivityManager::class.java)
    private val callback = object : ConnectivityManager.NetworkCallback() {
        override fun onAvailable(network: Network) = onNetworkChanged()
        override fun onLost(network: Network) = onNetworkChanged()
        override fun onLinkPropertiesChanged(network: Network, linkProperties: LinkProperties) =
            onNetworkChanged()
    }

    init {
        connectivity.registerDefaultNetworkCallback(callback)
    }

    fun hasNetwork(): Boolean = connectivity.activeNetwork != null

    /**
     * Tries the direct resolver when given, else each DNS server of the network in turn. No answer
     * within the timeout, no network and IO failures all give null.
     */
    fun exchange(query: ByteArray, directResolver: InetAddress?): ByteArray? {
        val network = connectivity.activeNetwork ?: return null
        val servers = directResolver?.let(::listOf)
            ?: connectivity.getLinkProperties(network)?.dnsServers.orEmpty()
        for (server in servers) {
            runCatching {
                DatagramSocket().use { socket ->
                    network.bindSocket(socket)
                    socket.soTimeout = TIMEOUT_MS
                    socket.send(DatagramPacket(query, query.size, server, DNS_PORT))
                    val answer = DatagramPacket(ByteArray(DnsPackets.mtu), DnsPackets.mtu)
                    socket.receive(answer)
                    return answer.data.copyOf(answer.length)
                }
            }
        }
        return null
    }

    /**
     * Asks the network's DNS for the root's name servers, under a random ID.
     */
    fun probe(): Boolean {
        val id = Random.nextInt(0x10000)
        val query = byteArrayOf(
            (id ushr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 1)
        return exchange(query, null)?.let { DnsPackets.matchesResponse(query, it) } == true
    }

    fun close() = connectivity.unregisterNetworkCallback(callback)

    private companion object {
        const val DNS_PORT = 53
        const val TIMEOUT_MS = 2_000
    }
}
