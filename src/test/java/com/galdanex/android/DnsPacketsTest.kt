/*
 * Exercises DnsPackets on hand-built IP and UDP frames. parse must accept only well-formed DNS
 * queries sent over UDP to the tunnel resolver. response must build truncated replies with valid
 * IPv4 and UDP checksums, and hasBlockedAlias must spot alias-mode HTTPS records that point at
 * blocked names.
 */
package com.galdanex.android

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

class DnsPacketsTest {
    private val query = dnsQuery("www.example.org")

    private fun parse(packet: ByteArray) = DnsPackets.parse(packet, packet.size)

    /**
     * Computes a folded 16-bit ones-complement sum, padding an odd last byte with zero. A region
     * whose stored checksum is right sums to 0xFFFF.
     */
    private fun onesSum(bytes: ByteArray, from: Int, to: Int, start: Int = 0): Int {
        var sum = start
        for (index in from until to step 2) {
            sum += (bytes[index].toInt() and 0xFF shl 8) + if (index + 1 < to) bytes[index + 1].toInt() and 0xFF else 0
        }
        while (sum > 0xFFFF) sum = (sum and 0xFFFF) + (sum ushr 16)
        return sum
    }

    @Test
    fun malformedAndNonDnsPacketsAreRejected() {
        val good = udpPacket(query)
        assertNotNull(parse(good))
        assertNotNull(parse(udpPacket(query, "2001:db8::53")))
        // Each case breaks one condition: too short for an IPv4 header, one byte cut off, TCP,
        // another IPv6 next header, port 853, another destination, a response instead of a query,
        // a trailing byte, or the more-fragments flag set.
        for (packet in listOf(
            good.copyOf(19),
            good.copyOf(good.size - 1),
            udpPacket(query, protocol = 6),
            udpPacket(query, "2001:db8::53", protocol = 0),
            udpPacket(query, port = 853),
            udpPacket(query, "198.51.100.7"),
            udpPacket(dnsAnswer(query)),
            udpPacket(query + 0),
            good.copyOf().also { it[6] = 0x20 },
        )) {
            assertNull(parse(packet))
        }
        assertFalse(DnsPackets.matchesResponse(query, dnsAnswer(dnsQuery("www.example.org", id = 7))))
        assertFalse(DnsPackets.matchesResponse(query, dnsAnswer(query) + 0))
    }

    @Test
    fun oversizedAnswerBecomesATruncatedReplyWithRightChecksums() {
        val reply = parse(udpPacket(query))!!.response(dnsRecords(query, 1, byteArrayOf(203.toByte(), 0, 113, 9), 40))
        // Offset 28 skips the 20-byte IPv4 header and the 8-byte UDP header. The truncated reply
        // keeps only the question, sets the TC bit and has a zero answer count.
        val dns = reply.copyOfRange(28, reply.size)
        assertEquals(query.size, dns.size)
        assertEquals(0x02, dns[2].toInt() and 0x02)
        assertEquals(0, dns[7].toInt())
        assertEquals(0xFFFF, onesSum(reply, 0, 20))
        // The UDP pseudo-header is the addresses at bytes 12 to 20, protocol 17 and the UDP
        // length.
        assertEquals(0xFFFF, onesSum(reply, 20, reply.size, onesSum(reply, 12, 20) + 17 + reply.size - 20))
    }

    @Test
    fun serviceBindingAliasToABlockedHostIsAnsweredEmpty() {
        val https = dnsQuery("www.example.org", type = 65)
        val parsed = parse(udpPacket(https))!!
        // Type 65 records with priority 0 are in alias mode. Priority 1 is service mode and must
        // not count as an alias.
        val aliased = dnsRecords(https, 65, byteArrayOf(0, 0) + encodeName("ads.example.com"))
        assertTrue(parsed.hasBlockedAlias(aliased) { it == "ads.example.com" })
        assertFalse(parsed.hasBlockedAlias(aliased) { it == "cdn.example.com" })
        val serviceMode = dnsRecords(https, 65, byteArrayOf(0, 1) + encodeName("ads.example.com"))
        assertFalse(parsed.hasBlockedAlias(serviceMode) { it == "ads.example.com" })
        val reply = parsed.response(aliased, blocked = true)
        assertEquals(0, reply[28 + 3].toInt() and 0x0F)
        assertEquals(3, parse(udpPacket(query))!!.response(null, blocked = true)[28 + 3].toInt() and 0x0F)
    }
}
