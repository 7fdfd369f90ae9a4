/*
 * Runs the VPN service under Robolectric with the tun and DatagramSocket protection served by the
 * shadows in stubs. DNS packets are written into the file-backed tun and the service's replies are
 * read back. Phishing names must get NXDOMAIN and update the stored counters and the notification.
 * Other names are relayed to a resolver on loopback, and the service checks its replies before
 * passing them on. Shadow state is reset before and after each test and every started service is
 * destroyed, so one test's tun never feeds the next.
 */
package com.solvalor.whatsapp.vpn

import android.app.Application
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvalor.whatsapp.R
import com.solvalor.whatsapp.data.ShieldPreferences
import com.solvalor.whatsapp.dns.TestPackets.dnsQuery
import com.solvalor.whatsapp.dns.TestPackets.encodeName
import com.solvalor.whatsapp.dns.TestPackets.ipv4Udp
import com.solvalor.whatsapp.dns.TestPackets.u16
import com.solvalor.whatsapp.stubs.ShadowVpnServiceBuilder
import com.solvalor.whatsapp.stubs.StandInTun
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.time.Duration
import java.util.concurrent.ConcurrentHashMap
import kotlin.concurrent.thread
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ServiceController

@RunWith(AndroidJUnit4::class)
class AntiPhishingVpnServiceTest {

    private val context = ApplicationProvider.getApplicationContext<Application>()
    /**
     * Reads the same app-context storage the service writes to.
     */
    private val preferences = ShieldPreferences(context)
    private val controllers = mutableListOf<ServiceController<AntiPhishingVpnService>>()

    @Before
    @After
    fun resetTun() {
        ShadowVpnServiceBuilder.refuse = false
        ShadowVpnServiceBuilder.established.clear()
    }

    @After
    fun destroyServices() = controllers.forEach { it.destroy() }

    /**
     * Sends an ACTION_START command with flags 0 and startId 1 after onCreate.
     */
    private fun start(): ServiceController<AntiPhishingVpnService> {
        val intent = Intent(context, AntiPhishingVpnService::class.java).setAction(AntiPhishingVpnService.ACTION_START)
        return Robolectric.buildService(AntiPhishingVpnService::class.java, intent).create().startCommand(0, 1)
            .also { controllers += it }
    }

    private fun text(notification: Notification?) = notification!!.extras.getCharSequence(Notification.EXTRA_TEXT).toString()

    /**
     * Strips the 28 IPv4/UDP header bytes from the reply; the !! fails the test when no reply
     * arrives before exchange times out.
     */
    private fun StandInTun.ask(name: String, id: Int): ByteArray =
        exchange(ipv4Udp(dnsQuery(name, id)))!!.let { it.copyOfRange(28, it.size) }

    @Test
    fun startGoesForegroundWithOneTunAndStopsWhenRefused() {
        val controller = start()
        assertEquals(context.getString(R.string.notification_text_active), text(shadowOf(controller.get()).lastForegroundNotification))
        assertTrue(AntiPhishingVpnService.isRunning)
        assertTrue(preferences.isVpnActive())
        // A second start command must reuse the running tun, so only one has been established.
        controller.startCommand(0, 2)
        assertEquals(1, ShadowVpnServiceBuilder.established.size)
        controller.destroy()

        // With establish() answering null the service must stop itself, leaving isRunning and the
        // stored active flag false.
        ShadowVpnServiceBuilder.refuse = true
        val refused = start()
        assertFalse(AntiPhishingVpnService.isRunning)
        assertFalse(preferences.isVpnActive())
        assertTrue(shadowOf(refused.get()).isStoppedBySelf)
    }

    @Test
    fun phishingNamesGetNxDomainAndAreCounted() {
        start()
        val tun = ShadowVpnServiceBuilder.established.single()
        val reply = tun.ask("login.whatsapp-soporte.com", 0x1111)
        assertEquals(0x1111, u16(reply, 0))
        // 0x8183 is QR, RD echoed from the query's 0x0100, RA, and rcode 3.
        assertEquals(0x8183, u16(reply, 2))
        assertArrayEquals(encodeName("login.whatsapp-soporte.com") + byteArrayOf(0, 1, 0, 1), reply.copyOfRange(12, reply.size))
        // The low four bits are the rcode; 3 is NXDOMAIN.
        assertEquals(3, u16(tun.ask("wsp-premios.com", 0x2222), 2) and 0xF)

        val snapshot = preferences.snapshot()
        assertEquals(2L, snapshot.blockedCount)
        assertEquals("wsp-premios.com", snapshot.lastBlockedDomain)
        assertEquals("Patron de dominio WSP sospechoso", snapshot.lastBlockedReason)
        // Advances the main looper clock by one second, so a notification update the service
        // scheduled on the main thread within that time has run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val manager = context.getSystemService(NotificationManager::class.java)
        assertEquals(
            context.resources.getQuantityString(R.plurals.notification_text_blocked, 2, 2),
            text(shadowOf(manager).getNotification(4101)),
        )
    }

    @Test
    fun otherNamesAreRelayedToTheUpstreamAndItsRepliesChecked() {
        val upstream = DatagramSocket(InetSocketAddress(InetAddress.getLoopbackAddress(), 53))
        System.setProperty(AntiPhishingVpnService.UPSTREAM_DNS_PROPERTY, "127.0.0.1")
        val answers = ConcurrentHashMap<Int, ByteArray>()
        // The responder answers by transaction id. Id 1 gets a valid reply with one A record
        // (ANCOUNT byte 7 set to 1, name pointer to offset 12, TTL 60, length 4). Id 2 gets its id
        // changed to 9. Id 3 gets 1500 extra bytes. Id 4 gets nothing.
        val responder = thread {
            // When upstream.close() in the finally block makes receive throw, runCatching ends the
            // loop so join returns.
            runCatching {
                while (true) {
                    val packet = DatagramPacket(ByteArray(512), 512).also { upstream.receive(it) }
                    val query = packet.data.copyOf(packet.length)
                    // Bytes 2 and 3 become 0x8180, turning the query into a standard reply.
                    val answer = query.copyOf().also { it[2] = 0x81.toByte(); it[3] = 0x80.toByte() }
                    when (u16(query, 0)) {
                        1 -> answers[1] = answer + byteArrayOf(0xC0.toByte(), 12, 0, 1, 0, 1, 0, 0, 0, 60, 0, 4, 93, 184.toByte(), 216.toByte(), 34)
                            .also { it[7] = 1 }
                        2 -> answers[2] = answer.also { it[1] = 9 }
                        3 -> answers[3] = answer + ByteArray(1500)
                    }
                    answers[u16(query, 0)]?.let { upstream.send(DatagramPacket(it, it.size, packet.socketAddress)) }
                }
            }
        }
        try {
            start()
            val tun = ShadowVpnServiceBuilder.established.single()
            val relayed = tun.ask("example.com", 1)
            // The well-formed reply must be relayed byte for byte.
            assertArrayEquals(answers[1], relayed)
            // The mismatched id gives SERVFAIL (0x8182), the oversized reply gives a truncated
            // reply (0x8380), and the missing reply gives SERVFAIL after the service stops
            // waiting; none of these counts as a block.
            assertEquals(0x8182, u16(tun.ask("example.com", 2), 2))
            assertEquals(0x8380, u16(tun.ask("example.com", 3), 2))
            assertEquals(0x8182, u16(tun.ask("example.com", 4), 2))
            assertEquals(0L, preferences.blockedCount())
        } finally {
            System.clearProperty(AntiPhishingVpnService.UPSTREAM_DNS_PROPERTY)
            upstream.close()
            responder.join()
        }
    }

    @Test
    fun stopActionAndRevokeEndTheService() {
        // The two ways of ending the service: an ACTION_STOP start command and a revoke from the
        // system.
        val stops = listOf<(ServiceController<AntiPhishingVpnService>) -> Unit>(
            { it.withIntent(Intent().setAction(AntiPhishingVpnService.ACTION_STOP)).startCommand(0, 2) },
            { it.get().onRevoke() },
        )
        for (stop in stops) {
            val controller = start()
            // last() is used because the loop starts a second service within the same test.
            val tun = ShadowVpnServiceBuilder.established.last()
            stop(controller)
            assertFalse(AntiPhishingVpnService.isRunning)
            assertFalse(preferences.isVpnActive())
            // An invalid descriptor shows the service closed the tun.
            assertFalse(tun.descriptor.fileDescriptor.valid())
            val service = shadowOf(controller.get())
            assertTrue(service.isForegroundStopped && service.notificationShouldRemoved && service.isStoppedBySelf)
        }
    }
}
