/*
 * Builds raw DNS queries and wraps them in IPv4/UDP headers from CLIENT port 40000 to RESOLVER,
 * with the byte layout written out by hand. u16 and onesSum read the results back for assertions.
 * The checksum fields of the IPv4 and UDP headers built here are left zero.
 */
package com.solvalor.whatsapp.dns

import java.io.ByteArrayOutputStream

/** Test helper: DNS queries wrapped in IPv4/UDP packets as a phone's resolver sends them. */
object TestPackets {
    val CLIENT = byteArrayOf(10, 0, 0, 2)
    val RESOLVER = byteArrayOf(10, 0, 0, 1)

    fun dnsQuery(name: String, id: Int, flags: Int = 0x0100, questions: Int = 1): ByteArray {
        val out = ByteArrayOutputStream()
        // The 12-byte header holds the id, the flags and QDCOUNT; only the low byte of questions
        // is written.
        out.write(byteArrayOf((id shr 8).toByte(), id.toByte(), (flags shr 8).toByte(), flags.toByte(), 0, questions.toByte(), 0, 0, 0, 0, 0, 0))
        out.write(encodeName(name))
        out.write(byteArrayOf(0, 1, 0, 1))
        return out.toByteArray()
    }

    fun encodeName(name: String): ByteArray {
        val out = ByteArrayOutputStream()
        // Empty labels are dropped, so a trailing dot gives the same bytes; each label gets a
        // one-byte length prefix and the name ends with a zero byte.
        name.split('.').filter { it.isNotEmpty() }.forEach { out.write(it.length); out.write(it.toByteArray()) }
        out.write(0)
        return out.toByteArray()
    }

    fun ipv4Udp(dns: ByteArray, dstPort: Int = 53, protocol: Int = 17, fragment: Int = 0): ByteArray {
        val packet = ByteArray(28 + dns.size)
        // 0x45 means version 4 with a 5-word (20-byte) header. The TTL is set to 64 below.
        packet[0] = 0x45
        put16(packet, 2, packet.size)
        put16(packet, 6, fragment)
        packet[8] = 64
        packet[9] = protocol.toByte()
        CLIENT.copyInto(packet, 12)
        RESOLVER.copyInto(packet, 16)
        put16(packet, 20, 40000)
        put16(packet, 22, dstPort)
        put16(packet, 24, 8 + dns.size)
        dns.copyInto(packet, 28)
        return packet
    }

    fun u16(bytes: ByteArray, offset: Int) = ((bytes[offset].toInt() and 0xFF) shl 8) or (bytes[offset + 1].toInt() and 0xFF)

    /** Ones' complement sum of 16-bit words, folded; a packet whose checksum is right sums to 0xFFFF. */
    fun onesSum(bytes: ByteArray, from: Int, to: Int, initial: Int = 0): Int {
        var sum = initial.toLong()
        // When the range has an odd length, the last byte is paired with a zero low byte.
        for (i in from until to step 2) sum += ((bytes[i].toInt() and 0xFF) shl 8) or (if (i + 1 < to) bytes[i + 1].toInt() and 0xFF else 0)
        // Carries are folded back in until the sum fits 16 bits, for example 0x1FFFE becomes
        // 0xFFFE + 1 = 0xFFFF.
        while (sum shr 16 != 0L) sum = (sum and 0xFFFF) + (sum shr 16)
        return sum.toInt()
    }

    private fun put16(bytes: ByteArray, offset: Int, value: Int) {
        bytes[offset] = (value shr 8).toByte()
        bytes[offset + 1] = value.toByte()
    }
}
