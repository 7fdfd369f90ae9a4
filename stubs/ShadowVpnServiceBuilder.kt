/*
 * Stand-in for the phone's tun device, which Robolectric does not have (its VpnService.Builder
 * throws on the address methods and establish() answers null). This shadow accepts the
 * configuration, and establish() hands the service a StandInTun: a ParcelFileDescriptor over a
 * real file that carries the query packets a run writes in to the service's reader, and the reply
 * packets the service writes back out.
 */
package com.solvalor.whatsapp.stubs

import android.net.VpnService
import android.os.ParcelFileDescriptor
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject

@Implements(VpnService.Builder::class)
class ShadowVpnServiceBuilder {

    @RealObject
    private lateinit var realBuilder: VpnService.Builder

    @Implementation
    fun addAddress(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    @Implementation
    fun addDnsServer(address: String): VpnService.Builder = realBuilder

    @Implementation
    fun addRoute(address: String, prefixLength: Int): VpnService.Builder = realBuilder

    @Implementation
    fun establish(): ParcelFileDescriptor? =
        if (refuse) null else StandInTun().also { established += it }.descriptor

    companion object {
        /** When true, establish() answers null, as the phone does when the VPN is not prepared. */
        @JvmStatic
        var refuse = false

        /** Every tun handed out, newest last. */
        @JvmStatic
        val established = mutableListOf<StandInTun>()
    }
}

/**
 * The phone's side of the tun. The service's reader and writer share the descriptor's offset, so
 * a packet appended here is read once and the reply lands right after it.
 */
class StandInTun {
    private val file = File.createTempFile("tun", ".bin").apply { deleteOnExit() }
    val descriptor: ParcelFileDescriptor =
        ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_WRITE)

    // Reads the shared offset; never closed, since closing it would close the tun.
    private val offset = FileInputStream(descriptor.fileDescriptor).channel

    /**
     * Writes [packet] in as the phone's network stack would and returns the packet the service
     * writes back, or null when none comes within [timeoutMs]. One packet is in flight at a time.
     */
    fun exchange(packet: ByteArray, timeoutMs: Long = 8000): ByteArray? {
        var end = file.length()
        // An appended write becomes visible page by page: no packet crosses a 4 KiB boundary.
        if (end / PAGE != (end + packet.size - 1) / PAGE) {
            append(ByteArray((PAGE - end % PAGE).toInt()))
            end = file.length()
            if (!await(timeoutMs) { offset.position() == end }) return null
        }
        append(packet)
        val queryEnd = end + packet.size
        if (!await(timeoutMs) { offset.position() > queryEnd }) return null
        return file.readBytes().copyOfRange(queryEnd.toInt(), offset.position().toInt())
    }

    private fun append(bytes: ByteArray) = FileOutputStream(file, true).use { it.write(bytes) }

    private fun await(timeoutMs: Long, condition: () -> Boolean): Boolean {
        val deadline = System.currentTimeMillis() + timeoutMs
        while (!condition()) {
            if (System.currentTimeMillis() > deadline) return false
            Thread.sleep(5)
        }
        return true
    }

    private companion object {
        const val PAGE = 4096L
    }
}
