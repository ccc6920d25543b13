/*
 * Helpers for Robolectric tests. Some reset the app's singletons and the VPN state through
 * reflection before each test, or force the Play access. Others find texts in a view tree and
 * click them, or run the main looper until a condition holds. The rest build and read raw DNS
 * messages and IPv4 or IPv6 UDP packets. LoopbackDns stands in for the network's DNS server: a
 * test passes it a function that reads each query, for example with nameOf, and replies with
 * dnsAnswer or dnsRecords.
 */
package com.galdanex.android

import android.app.Activity
import android.content.Context
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import java.io.ByteArrayOutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import stubs.TunDevice

/** The app's singletons outlive a test in Robolectric's sandbox: each test starts them anew. */
fun resetApp() {
    // Each listed class needs a static field named instance. Nulling it makes the next
    // get(context) build a new object, and a renamed field throws NoSuchFieldException here.
    for (type in listOf(SubscriptionPolicy::class.java, PlaySubscription::class.java, SubscriptionReporting::class.java)) {
        type.getDeclaredField("instance").apply { isAccessible = true }.set(null, null)
    }
    DnsVpnService::class.java.getDeclaredField("state").apply { isAccessible = true }
        .set(null, VpnState(VpnStatus.STOPPED))
    TunDevice.reset()
}

/** Sets what Play reports of the subscription; paid (ACTIVE) is set by tests alone. */
fun setAccess(context: Context, access: SubscriptionAccess) {
    // get(context) creates the singleton if needed, and the private field is then overwritten
    // without asking Play.
    PlaySubscription::class.java.getDeclaredField("access").apply { isAccessible = true }
        .set(PlaySubscription.get(context), access)
}

/**
 * Walks the tree depth first, so texts come in layout order. TextView subclasses such as Button
 * count, and other leaf views add nothing.
 */
fun textsOf(view: View): List<String> = when (view) {
    is TextView -> listOf(view.text.toString())
    is ViewGroup -> (0 until view.childCount).flatMap { textsOf(view.getChildAt(it)) }
    else -> emptyList()
}

fun clickText(activity: Activity, label: String) {
    val found = ArrayList<View>()
    // findViewsWithText matches case-insensitive substrings, so the filter below keeps only exact
    // labels. first throws if none matches.
    activity.window.decorView.findViewsWithText(found, label, View.FIND_VIEWS_WITH_TEXT)
    found.first { (it as TextView).text.toString() == label }.performClick()
}

fun clickText(activity: Activity, label: Int) = clickText(activity, activity.getString(label))

/**
 * The condition is checked at least once, even with a zero timeout. Each round first runs pending
 * main-looper work, then sleeps 20 ms. On timeout it throws IllegalStateException that names the
 * VPN state.
 */
fun waitFor(timeoutMs: Long = 8_000, condition: () -> Boolean) {
    val end = System.currentTimeMillis() + timeoutMs
    while (true) {
        ShadowLooper.idleMainLooper()
        if (condition()) return
        check(System.currentTimeMillis() < end) { "condition not met in time: ${DnsVpnService.state}" }
        Thread.sleep(20)
    }
}

/** A DNS server of the test's own on 127.0.0.1:53, made the network's only DNS server. */
class LoopbackDns(context: Context, private val answer: (ByteArray) -> ByteArray?) : AutoCloseable {
    private val socket = DatagramSocket(InetSocketAddress("127.0.0.1", 53))

    init {
        val connectivity = context.getSystemService(ConnectivityManager::class.java)
        // The active network now reports loopback as its only DNS server, so code that reads the
        // network's DNS servers reaches this socket.
        shadowOf(connectivity).setLinkProperties(connectivity.activeNetwork, LinkProperties().apply {
            setDnsServers(listOf(InetAddress.getByName("127.0.0.1")))
        })
        // Once close() makes receive throw, runCatching ends the loop and the thread quietly. When
        // answer gives null, no reply is sent, so the query goes unanswered.
        Thread {
            runCatching {
                while (true) {
                    // Datagrams longer than 4096 bytes are cut to the buffer.
                    val packet = DatagramPacket(ByteArray(4096), 4096)
                    socket.receive(packet)
                    answer(packet.data.copyOf(packet.length))?.let { socket.send(DatagramPacket(it, it.size, packet.socketAddress)) }
                }
            }
        }.start()
    }

    override fun close() = socket.close()
}

/**
 * Reads the question name that follows the 12-byte header. It takes length-prefixed labels up to
 * the zero byte, so 3 a b c 3 c o m 0 gives "abc.com". Compression pointers are not followed.
 */
fun nameOf(dns: ByteArray): String {
    val labels = mutableListOf<String>()
    var offset = 12
    while (dns[offset].toInt() != 0) {
        labels += String(dns, offset + 1, dns[offset].toInt())
        offset += dns[offset] + 1
    }
    return labels.joinToString(".")
}

/**
 * Header: the id in big-endian order (0x1234 gives 0x12 0x34), flags 0x0100 (recursion desired),
 * one question and zero other counts. The question ends with the type's low byte and class 1.
 */
fun dnsQuery(name: String, type: Int = 1, id: Int = 0x1234): ByteArray = ByteArrayOutputStream().apply {
    write(byteArrayOf((id shr 8).toByte(), id.toByte(), 1, 0, 0, 1, 0, 0, 0, 0, 0, 0))
    write(encodeName(name))
    write(byteArrayOf(0, type.toByte(), 0, 1))
}.toByteArray()

fun encodeName(name: String): ByteArray = ByteArrayOutputStream().apply {
    // Each label is written as one length byte and then its bytes, so "a.bc" becomes 1 a 2 b c 0.
    name.split('.').forEach { write(it.length); write(it.toByteArray()) }
    write(0)
}.toByteArray()

/** A NOERROR answer to request: count records of the given type, each with rdata. */
fun dnsRecords(request: ByteArray, type: Int, rdata: ByteArray, count: Int = 1): ByteArray =
    ByteArrayOutputStream().apply {
        write(request)
        repeat(count) {
            // Each record names the question through pointer 0xC00C (offset 12) and sets class 1
            // and a TTL of 60. Its rdata length is one byte, so rdata must stay under 256 bytes.
            write(byteArrayOf(0xC0.toByte(), 12, 0, type.toByte(), 0, 1, 0, 0, 0, 60, 0, rdata.size.toByte()))
            write(rdata)
        }
    }.toByteArray().also {
        // Flags 0x8180 mark a response with recursion desired and available, and rcode 0. Only the
        // low byte of the answer count is set, which is enough because dnsQuery leaves that count
        // at 0.
        it[2] = 0x81.toByte()
        it[3] = 0x80.toByte()
        it[7] = count.toByte()
    }

/** An A record for the query's name, or a CNAME to aliasTo. */
fun dnsAnswer(query: ByteArray, aliasTo: String? = null): ByteArray =
    if (aliasTo == null) dnsRecords(query, 1, byteArrayOf(203.toByte(), 0, 113, 9))
    else dnsRecords(query, 5, encodeName(aliasTo))

/** dns in a UDP packet from the tunnel's own address to destination:port. */
fun udpPacket(dns: ByteArray, destination: String = "192.0.2.53", port: Int = 53, protocol: Int = 17): ByteArray {
    val to = InetAddress.getByName(destination).address
    val ipv6 = to.size == 16
    val header = if (ipv6) 40 else 20
    // The IP header, the 8-byte UDP header and the payload: IPv4 with 30 bytes of DNS gives 58.
    val packet = ByteArray(header + 8 + dns.size)
    fun put16(offset: Int, value: Int) {
        packet[offset] = (value shr 8).toByte()
        packet[offset + 1] = value.toByte()
    }
    if (ipv6) {
        // Version 6 goes in the top nibble. The payload length excludes the 40-byte header, the
        // next-header byte is at 6, and the source address is written at 8 and the destination at
        // 24.
        packet[0] = 0x60
        put16(4, packet.size - 40)
        packet[6] = protocol.toByte()
        InetAddress.getByName("2001:db8::1").address.copyInto(packet, 8)
        to.copyInto(packet, 24)
    } else {
        // 0x45 means version 4 with a 20-byte header. The total length goes at 2, the protocol at
        // 9, the source address at 12 and the destination at 16.
        packet[0] = 0x45
        put16(2, packet.size)
        packet[9] = protocol.toByte()
        byteArrayOf(192.toByte(), 0, 2, 1).copyInto(packet, 12)
        to.copyInto(packet, 16)
    }
    // The UDP header is written even when protocol names something else, so tests can send non-UDP
    // packets of the same shape. The source port is 40000.
    put16(header, 40000)
    put16(header + 2, port)
    put16(header + 4, 8 + dns.size)
    dns.copyInto(packet, header + 8)
    return packet
}
