package com.solvalor.whatsapp.dns

import com.solvalor.whatsapp.dns.DnsPacketParser.ParsedDnsQuery
import com.solvalor.whatsapp.dns.DnsPacketParser.u16

/**
 * Builds the DNS payloads that the service answers itself, and the IPv4/UDP packet that carries a
 * reply back through the tun.
 */
object DnsPacketBuilder {

    private const val RCODE_NOERROR = 0
    private const val RCODE_SERVFAIL = 2
    private const val RCODE_NXDOMAIN = 3
    private const val FLAG_TC = 0x0200
    private const val IPV4_HEADER = 20
    private const val UDP_HEADER = 8
    private const val MAX_IPV4_PACKET = 65535

    fun buildNxDomain(query: ParsedDnsQuery): ByteArray = buildResponse(query, RCODE_NXDOMAIN, 0)

    fun buildServFail(query: ParsedDnsQuery): ByteArray = buildResponse(query, RCODE_SERVFAIL, 0)

    /** An empty answer with TC set, so the client retries over TCP. */
    fun buildTruncatedResponse(query: ParsedDnsQuery): ByteArray =
        buildResponse(query, RCODE_NOERROR, FLAG_TC)

    /** Header with the query's id, opcode and RD, QR and RA set, the one question and no records. */
    private fun buildResponse(query: ParsedDnsQuery, rcode: Int, extraFlags: Int): ByteArray {
        val queryFlags = u16(query.dnsPayload, 2)
        val flags = 0x8000 or (queryFlags and 0x7900) or 0x0080 or extraFlags or rcode
        val out = ByteArray(12 + query.questionSection.size)
        put16(out, 0, query.transactionId)
        put16(out, 2, flags)
        put16(out, 4, 1)
        query.questionSection.copyInto(out, 12)
        return out
    }

    /**
     * Wraps [dnsPayload] into the IPv4/UDP reply from the query's destination back to its source,
     * with both checksums set; null when the payload does not fit in one IPv4 packet.
     */
    fun buildUdpResponsePacket(query: ParsedDnsQuery, dnsPayload: ByteArray): ByteArray? {
        val udpLength = UDP_HEADER + dnsPayload.size
        val totalLength = IPV4_HEADER + udpLength
        if (totalLength > MAX_IPV4_PACKET) return null
        val packet = ByteArray(totalLength)
        packet[0] = 0x45
        put16(packet, 2, totalLength)
        put16(packet, 6, 0x4000) // Don't fragment.
        packet[8] = 64 // TTL
        packet[9] = 17 // UDP
        query.destinationAddress.copyInto(packet, 12)
        query.sourceAddress.copyInto(packet, 16)
        put16(packet, 10, checksum(packet, 0, IPV4_HEADER, 0))

        put16(packet, IPV4_HEADER, query.destinationPort)
        put16(packet, IPV4_HEADER + 2, query.sourcePort)
        put16(packet, IPV4_HEADER + 4, udpLength)
        dnsPayload.copyInto(packet, IPV4_HEADER + UDP_HEADER)
        // The UDP checksum covers a pseudo-header of both addresses, the protocol and the length.
        val pseudo = sum(packet, 12, 8) + 17 + udpLength
        val udpChecksum = checksum(packet, IPV4_HEADER, udpLength, pseudo)
        // 0 means "no checksum" in UDP, so a computed 0 is sent as its ones' complement twin.
        put16(packet, IPV4_HEADER + 6, if (udpChecksum == 0) 0xFFFF else udpChecksum)
        return packet
    }

    private fun sum(bytes: ByteArray, offset: Int, length: Int): Long {
        var total = 0L
        var i = 0
        while (i < length) {
            val high = (bytes[offset + i].toInt() and 0xFF) shl 8
            val low = if (i + 1 < length) bytes[offset + i + 1].toInt() and 0xFF else 0
            total += high or low
            i += 2
        }
        return total
    }

    private fun checksum(bytes: ByteArray, offset: Int, length: Int, initial: Long): Int {
        var total = sum(bytes, offset, length) + initial
        while (total shr 16 != 0L) total = (total and 0xFFFF) + (total shr 16)
        return total.inv().toInt() and 0xFFFF
    }

    private fun put16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value shr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }
}
