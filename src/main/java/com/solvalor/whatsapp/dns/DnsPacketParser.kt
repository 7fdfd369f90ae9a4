package com.solvalor.whatsapp.dns

/**
 * Reads one IPv4/UDP packet from the tun and extracts the DNS query it carries. Anything else
 * (IPv6, TCP, fragments, responses, bad lengths, several questions, compressed or overlong names)
 * gives null, and the service drops it.
 */
object DnsPacketParser {

    private const val IPV4_MIN_HEADER = 20
    private const val UDP_HEADER = 8
    private const val DNS_HEADER = 12
    private const val PROTOCOL_UDP = 17
    private const val DNS_PORT = 53
    private const val MAX_LABEL = 63
    private const val MAX_NAME = 255

    /** The query and the addresses and ports that its reply swaps back. */
    class ParsedDnsQuery(
        val domain: String,
        val dnsPayload: ByteArray,
        val transactionId: Int,
        /** The question's bytes right after the 12-byte header: QNAME, QTYPE and QCLASS. */
        val questionSection: ByteArray,
        val sourceAddress: ByteArray,
        val destinationAddress: ByteArray,
        val sourcePort: Int,
        val destinationPort: Int,
    )

    fun parseQuery(packet: ByteArray, length: Int): ParsedDnsQuery? {
        if (length < IPV4_MIN_HEADER + UDP_HEADER || length > packet.size) return null
        if ((packet[0].toInt() and 0xF0) != 0x40) return null
        val ipHeader = (packet[0].toInt() and 0x0F) * 4
        val totalLength = u16(packet, 2)
        if (ipHeader < IPV4_MIN_HEADER || totalLength < ipHeader + UDP_HEADER || totalLength > length) return null
        // More-fragments flag or a fragment offset: only whole datagrams are answered.
        if ((u16(packet, 6) and 0x3FFF) != 0) return null
        if ((packet[9].toInt() and 0xFF) != PROTOCOL_UDP) return null

        val udpLength = u16(packet, ipHeader + 4)
        if (udpLength < UDP_HEADER + DNS_HEADER || ipHeader + udpLength > totalLength) return null
        if (u16(packet, ipHeader + 2) != DNS_PORT) return null

        val dns = packet.copyOfRange(ipHeader + UDP_HEADER, ipHeader + udpLength)
        // QR must be 0 (a query) and there must be exactly one question.
        if ((dns[2].toInt() and 0x80) != 0 || u16(dns, 4) != 1) return null

        val labels = mutableListOf<String>()
        var offset = DNS_HEADER
        while (true) {
            if (offset >= dns.size) return null
            val labelLength = dns[offset].toInt() and 0xFF
            offset++
            if (labelLength == 0) break
            // 0xC0 marks a compression pointer, which a question's name never needs.
            if (labelLength > MAX_LABEL || offset + labelLength > dns.size) return null
            labels += String(dns, offset, labelLength, Charsets.ISO_8859_1)
            offset += labelLength
            if (offset - DNS_HEADER > MAX_NAME) return null
        }
        // QTYPE and QCLASS follow the name.
        if (offset + 4 > dns.size) return null

        return ParsedDnsQuery(
            domain = labels.joinToString("."),
            dnsPayload = dns,
            transactionId = u16(dns, 0),
            questionSection = dns.copyOfRange(DNS_HEADER, offset + 4),
            sourceAddress = packet.copyOfRange(12, 16),
            destinationAddress = packet.copyOfRange(16, 20),
            sourcePort = u16(packet, ipHeader),
            destinationPort = DNS_PORT,
        )
    }

    internal fun u16(bytes: ByteArray, offset: Int): Int =
        ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)
}
