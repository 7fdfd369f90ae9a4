/*
 * Tests the DNS packet parser and the reply builder against IPv4/UDP packets built byte by byte in
 * TestPackets. The parser must return the domain, id, question bytes and DNS payload of a
 * well-formed query, and null for each malformed case listed. The builder tests parse one query,
 * build NXDOMAIN, SERVFAIL and truncated replies from it, and wrap each in an IPv4/UDP packet.
 * They then recompute that packet's addresses, ports, lengths and both checksums.
 */
package com.solvalor.whatsapp.dns

import com.solvalor.whatsapp.dns.TestPackets.dnsQuery
import com.solvalor.whatsapp.dns.TestPackets.encodeName
import com.solvalor.whatsapp.dns.TestPackets.ipv4Udp
import com.solvalor.whatsapp.dns.TestPackets.onesSum
import com.solvalor.whatsapp.dns.TestPackets.u16
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Test

class DnsPacketTest {

    /**
     * length defaults to the whole array; callers pass a smaller one when the packet fills only
     * the start of a buffer.
     */
    private fun parse(packet: ByteArray, length: Int = packet.size) = DnsPacketParser.parseQuery(packet, length)

    @Test
    fun queryParsesToItsDomainIdAndQuestion() {
        val packet = ipv4Udp(dnsQuery("Web.WhatsApp.com", 0xBEEF))
        // Copying into a 2048-byte buffer while passing the real length makes the parser honour
        // length instead of reading the trailing zero bytes.
        val query = parse(packet.copyOf(2048), packet.size)!!
        assertEquals("Web.WhatsApp.com", query.domain)
        assertEquals(0xBEEF, query.transactionId)
        assertArrayEquals(encodeName("Web.WhatsApp.com") + byteArrayOf(0, 1, 0, 1), query.questionSection)
        // Offset 28 is the 20-byte IPv4 header plus the 8-byte UDP header.
        assertArrayEquals(packet.copyOfRange(28, packet.size), query.dnsPayload)
    }

    @Test
    fun whatIsNotOneWellFormedQueryIsRejected() {
        val dns = dnsQuery("evil.com", 7)
        // 0x60 sets the version nibble to 6.
        val ipv6 = ipv4Udp(dns).also { it[0] = 0x60 }
        val response = dnsQuery("evil.com", 7, flags = 0x8180)
        // The name is replaced by a compression pointer to offset 12 (0xC0, 12) instead of labels.
        val compressed = dns.copyOf(12) + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1)
        val longLabel = dnsQuery("a".repeat(64) + ".com", 7)
        // The 64-byte label exceeds the 63-byte label limit. Five 60-byte labels encode to 5*61+1
        // = 306 bytes, past the 255-byte name limit.
        val longName = dnsQuery(List(5) { "b".repeat(60) }.joinToString("."), 7)
        val noType = dns.copyOf(dns.size - 4)
        // The cases are, in order: IPv6; TCP (protocol 6); the more-fragments flag; a nonzero
        // fragment offset; port 5353; a reply (QR set in 0x8180); two questions; a compressed
        // name; an overlong label; an overlong name; and a missing type and class.
        val rejected = listOf(
            ipv6, ipv4Udp(dns, protocol = 6), ipv4Udp(dns, fragment = 0x2000), ipv4Udp(dns, fragment = 0x0010),
            ipv4Udp(dns, dstPort = 5353), ipv4Udp(response), ipv4Udp(dnsQuery("evil.com", 7, questions = 2)),
            ipv4Udp(compressed), ipv4Udp(longLabel), ipv4Udp(longName), ipv4Udp(noType),
        )
        rejected.forEachIndexed { i, packet -> assertNull("case $i", parse(packet)) }
        assertNull("cut short", ipv4Udp(dns).let { parse(it, it.size - 1) })
    }

    @Test
    fun repliesCarryTheIdFlagsAndQuestionInAValidPacket() {
        // Opcode 2 (status) and RD set, so both must come back.
        val query = parse(ipv4Udp(dnsQuery("evil.com", 0x0102, flags = 0x1100)))!!
        // Expected flags are QR 0x8000 | opcode 0x1000 | RD 0x0100 | RA 0x0080 plus rcode 3 or 2,
        // giving 0x9183 and 0x9182. The truncated reply adds TC 0x0200 with rcode 0, giving
        // 0x9380.
        val cases = mapOf(
            DnsPacketBuilder.buildNxDomain(query) to 0x9183,
            DnsPacketBuilder.buildServFail(query) to 0x9182,
            DnsPacketBuilder.buildTruncatedResponse(query) to 0x9380,
        )
        for ((dns, flags) in cases) {
            assertEquals(0x0102, u16(dns, 0))
            assertEquals(flags, u16(dns, 2))
            // QDCOUNT must be 1 while ANCOUNT, NSCOUNT and ARCOUNT are 0.
            assertEquals(listOf(1, 0, 0, 0), (4..10 step 2).map { u16(dns, it) })
            assertArrayEquals(query.questionSection, dns.copyOfRange(12, dns.size))

            val packet = DnsPacketBuilder.buildUdpResponsePacket(query, dns)!!
            assertEquals(0x45, packet[0].toInt())
            assertEquals(packet.size, u16(packet, 2))
            assertEquals(17, packet[9].toInt())
            assertArrayEquals(TestPackets.RESOLVER, packet.copyOfRange(12, 16))
            assertArrayEquals(TestPackets.CLIENT, packet.copyOfRange(16, 20))
            // A header whose checksum field is correct sums to 0xFFFF over all 20 bytes.
            assertEquals(0xFFFF, onesSum(packet, 0, 20))
            assertEquals(listOf(53, 40000, 8 + dns.size), listOf(u16(packet, 20), u16(packet, 22), u16(packet, 24)))
            // The UDP pseudo-header is the source and destination addresses (bytes 12 to 20),
            // protocol 17 and the UDP length.
            val pseudo = onesSum(packet, 12, 20) + 17 + u16(packet, 24)
            assertEquals(0xFFFF, onesSum(packet, 20, packet.size, pseudo))
            assertArrayEquals(dns, packet.copyOfRange(28, packet.size))
        }
        // 65535 - 27 DNS bytes plus 28 header bytes make 65536, one more than the 16-bit IPv4
        // total length can hold, so null is expected.
        assertNull(DnsPacketBuilder.buildUdpResponsePacket(query, ByteArray(65535 - 27)))
    }
}
