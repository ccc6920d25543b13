/*
 * Parses raw IPv4 and IPv6 packets that carry DNS queries over UDP, and builds the raw IP/UDP
 * reply packets that go back to the client. parse checks the IP, UDP and DNS headers and returns a
 * Query holding a copy of the DNS message and the client's address and port. Query.response then
 * chooses a DNS payload: the upstream answer, a truncated reply, or a local error or blocked
 * reply. It wraps that payload in headers with source and destination swapped and fills in the
 * checksums. hasBlockedAlias walks the CNAME and alias-mode SVCB/HTTPS chain in an upstream
 * answer, so the caller can ask about every target name.
 */
package com.galdanex.android

import java.net.InetAddress
import java.util.Collections

object DnsPackets {
    /**
     * Queries must be addressed to this resolver address or to a direct resolver, and replies use
     * it as their source address.
     */
    const val resolverIPv4 = "192.0.2.53"
    const val resolverIPv6 = "2001:db8::53"
    /**
     * parse rejects any packet longer than this, and response caps the DNS payload so that the
     * whole reply packet fits within it.
     */
    const val mtu = 8192

    val directResolverIPv4: List<String> =
        Collections.unmodifiableList(listOf("203.0.113.1", "203.0.113.2", "203.0.113.3"))

    private val resolver4 = InetAddress.getByName(resolverIPv4).address
    private val resolver6 = InetAddress.getByName(resolverIPv6).address
    /**
     * These are IP literals, so getByName only parses them and needs no lookup. All of them are
     * 4-byte addresses, so they can only match IPv4 packets.
     */
    private val directResolvers4 = directResolverIPv4.map(InetAddress::getByName)

    // Returns the direct resolver a packet is sent to when it is not a plain UDP DNS query.
    fun unsupportedDirectTransport(packet: ByteArray, length: Int): String? {
        // The packet must be a well-formed IPv4 packet whose total-length field equals length.
        // Anything else returns null, as do all IPv6 packets.
        if (length < 20 || length > packet.size) return null
        if (octet(packet, 0) ushr 4 != 4) return null
        val headerLength = (octet(packet, 0) and 0x0F) * 4
        if (headerLength < 20 || headerLength > length) return null
        if (read16(packet, 2) != length) return null
        return directResolvers4.firstOrNull { resolver ->
            packet.copyOfRange(16, 20).contentEquals(resolver.address)
        }?.hostAddress?.takeIf {
            // A match is reported when the packet is not UDP, has the MF flag or a fragment offset
            // (0x3FFF keeps those and drops DF), or has a UDP destination port other than 53. A
            // plain UDP port-53 query to a direct resolver returns null, so parse handles it.
            octet(packet, 9) != IP_PROTOCOL_UDP ||
                (read16(packet, 6) and 0x3FFF) != 0 ||
                length - headerLength >= UDP_HEADER_BYTES && read16(packet, headerLength + 2) != DNS_PORT
        }
    }

    fun parse(packet: ByteArray, length: Int): Query? {
        // The length must cover at least a minimal IPv4 header and may exceed neither the buffer
        // nor mtu.
        if (length < 20 || length > minOf(packet.size, mtu)) return null
        val headerLength: Int
        val destination: ByteArray
        val clientAddressOffset: Int
        when (octet(packet, 0) ushr 4) {
            6 -> {
                headerLength = IPV6_HEADER_BYTES
                // The IPv6 payload length plus the fixed 40-byte header must equal length, and the
                // next header must be UDP itself, so packets with extension headers are rejected.
                if (length < headerLength || read16(packet, 4) + headerLength != length) return null
                if (octet(packet, 6) != IP_PROTOCOL_UDP) return null
                destination = resolver6
                clientAddressOffset = 8
            }
            4 -> {
                headerLength = (octet(packet, 0) and 0x0F) * 4
                if (headerLength < 20 || read16(packet, 2) != length) return null
                // The IPv4 header length comes from IHL in 32-bit words, for example 0x45 gives 5
                // * 4 = 20. Fragments and non-UDP packets are rejected.
                if ((read16(packet, 6) and 0x3FFF) != 0 ||
                    octet(packet, 9) != IP_PROTOCOL_UDP
                ) {
                    return null
                }
                destination = resolver4
                clientAddressOffset = 12
            }
            else -> return null
        }

        // The UDP part must hold at least the UDP and DNS headers, and its length field must match
        // exactly. The destination port must be 53.
        val udpLength = length - headerLength
        if (udpLength < UDP_HEADER_BYTES + DNS_HEADER_BYTES ||
            read16(packet, headerLength + 4) != udpLength ||
            read16(packet, headerLength + 2) != DNS_PORT
        ) {
            return null
        }

        // The destination address follows the source address directly. For IPv4 this is source
        // 12..15 and destination 16..19; for IPv6 it is source 8..23 and destination 24..39.
        val clientAddressEnd = clientAddressOffset + destination.size
        val clientAddress = packet.copyOfRange(clientAddressOffset, clientAddressEnd)
        val destinationAddress = packet.copyOfRange(clientAddressEnd, clientAddressEnd + destination.size)
        // A query to the local resolver address gets no direct resolver. Any other destination
        // must be one of the IPv4 direct resolvers, or the packet is dropped.
        val directResolver = if (destinationAddress.contentEquals(destination)) {
            null
        } else {
            directResolvers4.firstOrNull { destinationAddress.contentEquals(it.address) }
                ?: return null
        }
        val clientPort = read16(packet, headerLength)
        // Port 0 cannot be answered, because response writes clientPort as the reply's destination
        // port.
        if (clientPort == 0) {
            return null
        }

        // The DNS message is copied out, so the Query does not depend on the caller reusing the
        // packet buffer.
        val dns = packet.copyOfRange(headerLength + UDP_HEADER_BYTES, length)
        val questionEnd = requestQuestionEnd(dns) ?: return null
        val udpLimit = requestUdpLimit(dns, questionEnd) ?: return null
        return Query(
            dns = dns,
            hostname = hostnameAt(dns, DNS_HEADER_BYTES),
            questionEnd = questionEnd,
            udpLimit = udpLimit,
            clientAddress = clientAddress,
            clientPort = clientPort,
            directResolver = directResolver,
        )
    }

    /**
     * Succeeds only if query is itself a valid request. This overload then reuses the private
     * check with that question end.
     */
    fun matchesResponse(query: ByteArray, response: ByteArray): Boolean {
        val questionEnd = requestQuestionEnd(query) ?: return false
        return matchesResponse(query, questionEnd, response)
    }

    private fun matchesResponse(query: ByteArray, questionEnd: Int, response: ByteArray): Boolean {
        // The mask 0xF8 covers the QR and opcode bits, so the response needs QR set and opcode 0.
        // It must also have the same ID and exactly one question that ends at the same offset.
        if (response.size < questionEnd || (octet(response, 2) and DNS_QR_OPCODE_MASK) != DNS_FLAG_RESPONSE ||
            read16(query, 0) != read16(response, 0) ||
            questionEnd(response) != questionEnd
        ) return false
        val typeOffset = questionEnd - 4
        val classOffset = questionEnd - 2
        if (read16(query, typeOffset) != read16(response, typeOffset) ||
            read16(query, classOffset) != read16(response, classOffset)
        ) return false

        // Question names are compared byte by byte with ASCII case folded. This works because
        // questionEnd rejects compression in both names.
        for (index in DNS_HEADER_BYTES until typeOffset) {
            if (asciiLower(query[index]) != asciiLower(response[index])) return false
        }

        var offset = questionEnd
        // Every answer, authority and additional record must parse, and the last one must end
        // exactly at the end of the response, so trailing bytes are rejected.
        repeat(read16(response, 6) + read16(response, 8) + read16(response, 10)) {
            offset = nameEnd(response, offset, true) ?: return false
            offset = recordEnd(response, offset) ?: return false
        }
        return offset == response.size
    }

    /**
     * A request needs QR clear, opcode 0 and no answer or authority records. Additional records
     * are checked later by requestUdpLimit.
     */
    private fun requestQuestionEnd(query: ByteArray): Int? = when {
        query.size < DNS_HEADER_BYTES || (octet(query, 2) and DNS_QR_OPCODE_MASK) != 0 ||
            read16(query, 6) != 0 || read16(query, 8) != 0 -> null
        else -> questionEnd(query)
    }

    private fun questionEnd(message: ByteArray): Int? {
        return when {
            // The message needs exactly one question. Its smallest form is the 12-byte header, a
            // 1-byte root name, and 4 bytes of type and class.
            message.size < DNS_HEADER_BYTES + 5 || read16(message, 4) != 1 -> null
            else -> nameEnd(message, DNS_HEADER_BYTES, compressed = false)
                ?.plus(4)
                ?.takeIf { it <= message.size }
        }
    }

    /**
     * The additional section may hold at most one OPT record, which must have the root name. Its
     * class field is the advertised UDP size: 4096 stays 4096, while 100 is raised to 512. With no
     * OPT the limit is 512, and trailing bytes after the last record give null.
     */
    private fun requestUdpLimit(query: ByteArray, questionEnd: Int): Int? {
        var offset = questionEnd
        var advertisedLimit: Int? = null
        repeat(read16(query, 10)) {
            val nameEnd = nameEnd(query, offset, true) ?: return null
            val recordEnd = recordEnd(query, nameEnd) ?: return null
            if (read16(query, nameEnd) == DNS_TYPE_OPT) {
                // A single OPT record with the root name is allowed.
                if (advertisedLimit != null || query[offset].toInt() != 0) return null
                advertisedLimit = read16(query, nameEnd + 2).coerceAtLeast(512)
            }
            offset = recordEnd
        }
        return offset.takeIf { it == query.size }?.let { advertisedLimit ?: 512 }
    }

    /**
     * Returns the offset just past the name. A compression pointer ends the name, and it must
     * point backward to a spot after the DNS header. Label lengths 64..191 fail, as do pointers
     * when compressed is false. Names that run 255 bytes or more without ending also fail.
     */
    private fun nameEnd(message: ByteArray, start: Int, compressed: Boolean): Int? {
        var offset = start
        while (offset < message.size && offset - start < 255) {
            val length = octet(message, offset)
            when {
                length == 0 -> return offset + 1
                length <= 63 -> offset += length + 1
                compressed && length and 0xC0 == 0xC0 && offset + 1 < message.size -> {
                    val pointer = (length and 0x3F) * 256 + octet(message, offset + 1)
                    return if (pointer in DNS_HEADER_BYTES until offset) offset + 2 else null
                }
                else -> return null
            }
        }
        return null
    }

    private fun recordEnd(message: ByteArray, offset: Int): Int? {
        // Every record has 10 fixed bytes after its name: type, class, TTL and RDLENGTH.
        if (offset > message.size - 10) return null
        val end = offset + 10 + read16(message, offset + 8)
        return end.takeIf { it <= message.size }
    }

    /**
     * Service parameters are a list of 2-byte keys, each followed by a 2-byte length and its
     * value. Keys must rise strictly, and the last value must end exactly at end.
     */
    private fun validServiceParameters(message: ByteArray, start: Int, end: Int): Boolean {
        var offset = start
        var previousKey = -1
        while (offset < end) {
            if (end - offset < 4) return false
            val key = read16(message, offset)
            if (key <= previousKey) return false
            previousKey = key
            offset += 4 + read16(message, offset + 2)
        }
        return offset == end
    }

    /**
     * Decodes a name into lowercase dotted text and follows compression pointers. It returns null
     * for a root-only name, any character other than a-z, 0-9, '-' or '_', or text longer than 253
     * characters.
     */
    private fun hostnameAt(message: ByteArray, start: Int): String? {
        val name = StringBuilder()
        var offset = start
        var steps = 0
        // steps counts every label and pointer, so a pointer cycle stops after 255 steps.
        while (offset in 0 until message.size && steps++ < 255) {
            when (val length = octet(message, offset)) {
                0 -> return name.toString().takeIf { it.isNotEmpty() }
                else -> when {
                    length and 0xC0 == 0xC0 && offset + 1 < message.size -> {
                        // Compression pointers may only point backwards into the message.
                        val pointer = (length and 0x3F) * 256 + octet(message, offset + 1)
                        if (pointer !in DNS_HEADER_BYTES until offset) return null
                        offset = pointer
                    }
                    // The label must also leave room for the next length byte, which is why >= is
                    // used rather than >.
                    length !in 1..63 || offset + length >= message.size -> return null
                    else -> {
                        if (name.isNotEmpty()) name.append('.')
                        for (cursor in offset + 1..offset + length) {
                            when (val value = asciiLower(message[cursor])) {
                                in 'a'.code..'z'.code, in '0'.code..'9'.code, '-'.code, '_'.code ->
                                    name.append(value.toChar())
                                else -> return null
                            }
                        }
                        offset += length + 1
                        if (name.length > 253) return null
                    }
                }
            }
        }
        return null
    }

    /**
     * The reply keeps the header and question, and zeroes the answer, authority and additional
     * counts, so only QDCOUNT remains.
     */
    private fun localReply(
        query: ByteArray,
        questionEnd: Int,
        answerEcho: ByteArray?,
        rcode: Int = DNS_SERVER_FAILURE,
    ): ByteArray = query.copyOf(questionEnd).also { dns ->
        if (answerEcho == null) {
            // QR is set and RD is copied from the query. In byte 3, RA is set, CD (0x10) is
            // copied, and the low four bits carry rcode.
            dns[2] = (DNS_FLAG_RESPONSE or (octet(query, 2) and 0x01)).toByte()
            dns[3] = (DNS_FLAG_RECURSION_AVAILABLE or (octet(query, 3) and 0x10) or rcode)
                .toByte()
        } else {
            // Truncated reply: keep the upstream flags and set TC.
            dns[2] = (octet(answerEcho, 2) or 0x02).toByte()
            // Clears AD, because the answer records are dropped from the truncated reply.
            dns[3] = (octet(answerEcho, 3) and 0xDF).toByte()
        }
        dns.fill(0, 6, 12)
    }

    /**
     * Built only by parse, which has already checked that questionEnd and udpLimit are consistent
     * with dns.
     */
    class Query internal constructor(
        val dns: ByteArray,
        val hostname: String?,
        private val questionEnd: Int,
        private val udpLimit: Int,
        private val clientAddress: ByteArray,
        private val clientPort: Int,
        val directResolver: InetAddress?,
    ) {
        /**
         * The question type sits in the 4 bytes before questionEnd, just ahead of the class.
         */
        private val questionType = read16(dns, questionEnd - 4)
        private val serviceBindingQuery = questionType == DNS_TYPE_SVCB ||
            questionType == DNS_TYPE_HTTPS

        fun response(upstream: ByteArray?, blocked: Boolean = false): ByteArray {
            val ipv6 = clientAddress.size == 16
            val headerLength = if (ipv6) IPV6_HEADER_BYTES else 20
            // With IPv4 and an EDNS size of 4096, the limit is min(4096, 8192 - 8 - 20) = 4096.
            // Without OPT it is 512.
            val dnsLimit = minOf(udpLimit, mtu - UDP_HEADER_BYTES - headerLength)
            // A blocked SVCB/HTTPS query whose upstream reply exists gets NOERROR with no answers;
            // other blocked queries get NXDOMAIN. A missing or mismatched upstream reply gets
            // SERVFAIL. An oversized reply is cut back to its question with TC set.
            val dns = when {
                blocked -> localReply(
                    dns,
                    questionEnd,
                    null,
                    if (upstream != null && serviceBindingQuery) DNS_NO_ERROR else DNS_ERROR_NAME,
                )
                upstream == null || !matchesResponse(dns, questionEnd, upstream) -> {
                    localReply(dns, questionEnd, null)
                }
                upstream.size > dnsLimit -> localReply(dns, questionEnd, upstream)
                else -> upstream
            }
            val udpLength = dns.size + UDP_HEADER_BYTES
            val sourceAddressOffset = if (ipv6) 8 else 12
            val packet = ByteArray(headerLength + udpLength)
            if (ipv6) {
                // IPv6 header: version 6, payload length, next header UDP and hop limit 64. The
                // flow label and traffic class stay zero.
                packet[0] = (6 shl 4).toByte()
                put16(packet, 4, udpLength)
                packet[6] = IP_PROTOCOL_UDP.toByte()
                packet[7] = 64
            } else {
                // IPv4 header: IHL 5 with no options, total length, the DF flag, TTL 64 and UDP.
                // The identification field is left at zero.
                packet[0] = ((4 shl 4) or 5).toByte()
                put16(packet, 2, packet.size)
                put16(packet, 6, 0x4000)
                packet[8] = 64
                packet[9] = IP_PROTOCOL_UDP.toByte()
            }
            (directResolver?.address ?: if (ipv6) resolver6 else resolver4)
                .copyInto(packet, sourceAddressOffset)
            clientAddress.copyInto(packet, sourceAddressOffset + clientAddress.size)
            // The ports are swapped too: the reply comes from 53 and goes to the client's port.
            put16(packet, headerLength, DNS_PORT)
            put16(packet, headerLength + 2, clientPort)
            put16(packet, headerLength + 4, udpLength)
            dns.copyInto(packet, headerLength + UDP_HEADER_BYTES)

            // Source and destination are adjacent, so twice the address size covers both for the
            // pseudo-header. The checksum field is still zero in the fresh array while it is
            // summed.
            val pseudoHeaderSum = checksumSum(packet, sourceAddressOffset, clientAddress.size * 2) +
                IP_PROTOCOL_UDP + udpLength
            val udpSum = pseudoHeaderSum + checksumSum(packet, headerLength, udpLength)
            val transportChecksum = finishChecksum(udpSum)
            put16(
                packet,
                headerLength + 6,
                if (transportChecksum == 0) 0xFFFF else transportChecksum,
            )
            // Computed last, after every IPv4 header field is written, while the header checksum
            // field at offset 10 is still zero.
            if (!ipv6) put16(packet, 10, finishChecksum(checksumSum(packet, 0, headerLength)))
            return packet
        }

        /**
         * Reads the answer records starting at this query's questionEnd, and records each owner's
         * CNAME or alias-mode SVCB/HTTPS targets of the query's type. Only class IN records count.
         * It then follows the chain from the queried hostname and returns true at the first target
         * that blocksDomain rejects. The queried name itself is not passed to blocksDomain. Any
         * malformed record gives false.
         */
        fun hasBlockedAlias(upstream: ByteArray, blocksDomain: (String) -> Boolean): Boolean {
            var owner = hostname ?: return false
            if (upstream.size <= questionEnd || read16(upstream, 6) == 0) return false

            val targetsByOwner = LinkedHashMap<String, MutableSet<String>>()
            var offset = questionEnd
            repeat(read16(upstream, 6)) {
                val nameEnd = nameEnd(upstream, offset, true) ?: return false
                val recordEnd = recordEnd(upstream, nameEnd) ?: return false
                if (read16(upstream, nameEnd + 2) != DNS_CLASS_IN) {
                    offset = recordEnd
                    return@repeat
                }
                val type = read16(upstream, nameEnd)
                val rdataStart = nameEnd + 10
                val target = when {
                    type == DNS_TYPE_CNAME -> {
                        val targetEnd = nameEnd(upstream, rdataStart, true)
                            ?: return false
                        if (targetEnd != recordEnd) return false
                        rdataStart
                    }
                    serviceBindingQuery && type == questionType -> {
                        if (recordEnd - rdataStart < 3) return false
                        // Only alias-mode records (priority 0) name an alias target.
                        if (read16(upstream, rdataStart) != 0) {
                            offset = recordEnd
                            return@repeat
                        }
                        val targetStart = rdataStart + 2
                        // The target name must not be compressed. It and the valid parameters
                        // after it must fit inside RDATA.
                        nameEnd(upstream, targetStart, compressed = false)
                            ?.takeIf {
                                it <= recordEnd &&
                                    validServiceParameters(upstream, it, recordEnd)
                            }
                            ?: return false
                        targetStart
                    }
                    else -> {
                        offset = recordEnd
                        return@repeat
                    }
                }
                // Records whose owner or target cannot be decoded are left out. A root target is
                // recorded as an empty name.
                val ownerName = hostnameAt(upstream, offset)
                val targetName = when {
                    ownerName == null -> null
                    upstream[target] == 0.toByte() -> ""
                    else -> hostnameAt(upstream, target)
                }
                if (ownerName != null && targetName != null) {
                    targetsByOwner
                        .getOrPut(ownerName, ::LinkedHashSet)
                        .add(targetName)
                }
                offset = recordEnd
            }

            // Each hop needs exactly one target for the current owner. Limiting hops to the map
            // size stops a cycle. For a.example → b.example → c.example, there are 2 hops, and
            // blocksDomain is asked about b.example and then c.example.
            repeat(targetsByOwner.size) {
                owner = targetsByOwner[owner]?.singleOrNull() ?: return false
                if (blocksDomain(owner)) return true
            }
            return false
        }
    }

    /**
     * Sums big-endian 16-bit words, and a trailing odd byte counts as the high byte of a word
     * padded with zero. An Int holds the sum for any packet up to mtu.
     */
    private fun checksumSum(bytes: ByteArray, start: Int, length: Int): Int {
        val end = start + length
        var offset = start
        var sum = 0
        while (offset + 1 < end) {
            sum += read16(bytes, offset)
            offset += 2
        }
        if (offset < end) sum += octet(bytes, offset) shl 8
        return sum
    }

    private fun finishChecksum(sum: Int): Int {
        var checksum = sum
        // Folds carries back into the low 16 bits and then complements. For example, 0x1FFFE folds
        // to 0xFFFF, which gives checksum 0.
        while (checksum > 0xFFFF) checksum = (checksum ushr 16) + (checksum and 0xFFFF)
        return checksum.inv() and 0xFFFF
    }

    private fun octet(bytes: ByteArray, offset: Int) = bytes[offset].toInt() and 0xFF
    private fun read16(bytes: ByteArray, offset: Int) = (octet(bytes, offset) shl 8) or octet(bytes, offset + 1)
    private fun put16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value ushr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }

    /**
     * Only ASCII A-Z are folded. Other bytes, including those above 127, pass through as unsigned
     * values.
     */
    private fun asciiLower(value: Byte): Int = (value.toInt() and 0xFF).let {
        if (it in 'A'.code..'Z'.code) it + ('a'.code - 'A'.code) else it
    }

    private const val DNS_PORT = 53
    private const val DNS_HEADER_BYTES = 12
    private const val DNS_FLAG_RESPONSE = 0x80
    private const val DNS_FLAG_RECURSION_AVAILABLE = 0x80
    /**
     * Covers QR (0x80) and the four opcode bits (0x78) of header byte 2.
     */
    private const val DNS_QR_OPCODE_MASK = 0xF8
    private const val DNS_CLASS_IN = 1
    private const val DNS_TYPE_CNAME = 5
    private const val DNS_TYPE_SVCB = 64
    private const val DNS_TYPE_HTTPS = 65
    private const val DNS_TYPE_OPT = 41
    private const val DNS_NO_ERROR = 0
    private const val DNS_SERVER_FAILURE = 2
    private const val DNS_ERROR_NAME = 3
    private const val IP_PROTOCOL_UDP = 17
    private const val IPV6_HEADER_BYTES = 40
    private const val UDP_HEADER_BYTES = 8
}
