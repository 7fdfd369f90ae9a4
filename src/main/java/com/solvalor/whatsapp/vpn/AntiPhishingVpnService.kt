/*
 * Runs a VPN whose tun carries only traffic for the local DNS address, so only DNS queries reach
 * this service. A reader thread parses each query from the tun and hands it to a fixed worker
 * pool. Workers answer blocked domains with NXDOMAIN and relay the rest through a protected socket
 * to UPSTREAM_DNS, validating each reply before writing it back under a shared lock. The stopped
 * flag and isRunning coordinate start, stop, revoke and destroy. A foreground notification shows
 * the blocked count and is refreshed through a debounced preference listener.
 */
package com.solvalor.whatsapp.vpn

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.ServiceInfo
import android.net.VpnService
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.core.app.NotificationCompat
import androidx.core.content.ContextCompat
import com.solvalor.whatsapp.MainActivity
import com.solvalor.whatsapp.R
import com.solvalor.whatsapp.data.ShieldPreferences
import com.solvalor.whatsapp.dns.DnsPacketBuilder
import com.solvalor.whatsapp.dns.DnsPacketParser
import com.solvalor.whatsapp.security.DomainBlocklist
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.IOException
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.SocketTimeoutException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.atomic.AtomicBoolean

/**
 * Servicio de analisis DNS local.
 *
 * Principio de funcionamiento:
 * 1) Se crea la tun local y se enruta solo trafico 10.0.0.1/32.
 * 2) Se analizan las consultas DNS dirigidas a esta IP local.
 * 3) Se extrae el dominio QNAME y se evalua con blocklist local.
 * 4) Si el dominio es malicioso se responde NXDOMAIN (se le impide resolver).
 * 5) Si es legitimo/desconocido se reenvia a un DNS upstream real (1.1.1.1)
 *    usando un socket protegido (protect(socket)), escapando asi del tunel
 *    para evitar un bucle infinito.
 *
 * No se analiza ni almacena trafico del usuario fuera de las consultas DNS.
 */
class AntiPhishingVpnService : VpnService() {

    companion object {
        private const val TAG = "EscudoVpnService"

        const val ACTION_START = "com.solvalor.whatsapp.action.START_VPN"
        const val ACTION_STOP = "com.solvalor.whatsapp.action.STOP_VPN"

        private const val NOTIFICATION_ID = 4101
        private const val CHANNEL_ID = "escudo_antihackeo_vpn"

        private const val VPN_ADDRESS = "10.0.0.2"
        private const val VPN_DNS = "10.0.0.1"
        /** Upstream resolver, read from the system property [UPSTREAM_DNS_PROPERTY] (1.1.1.1 by default). */
        const val UPSTREAM_DNS_PROPERTY = "escudo.upstream.dns"
        private val UPSTREAM_DNS: String get() = System.getProperty(UPSTREAM_DNS_PROPERTY, "1.1.1.1")
        private const val DNS_PORT = 53
        private const val MTU = 1500
        /**
         * Each forwarded query can hold a worker for up to this long. With FORWARDING_THREADS
         * workers, at most four slow lookups run at once and later queries wait in the queue.
         */
        private const val UPSTREAM_TIMEOUT_MS = 4000
        /**
         * Size of the receive buffer. DatagramSocket discards any bytes of a reply that go beyond
         * this length.
         */
        private const val MAX_UPSTREAM_RESPONSE = 4096

        private const val REQUEST_OPEN_APP = 4102
        private const val REQUEST_STOP = 4103

        private const val FORWARDING_THREADS = 4
        private const val NOTIFICATION_DEBOUNCE_MS = 500L

        /**
         * Volatile because it is written from service callbacks and read through the companion by
         * other components. Only this class can change it.
         */
        @Volatile
        var isRunning: Boolean = false
            private set
    }

    private lateinit var preferences: ShieldPreferences
    private var vpnInterface: ParcelFileDescriptor? = null
    private var readerThread: Thread? = null
    /**
     * Created eagerly, but startProtection replaces it after a stop has shut it down, because a
     * shut-down executor rejects every new task.
     */
    private var forwardingExecutor: ExecutorService = newExecutor()
    /**
     * Set by both stop paths and polled by the reader loop and by each worker, so queued work ends
     * early instead of running after a stop.
     */
    private val stopped = AtomicBoolean(false)
    /**
     * Serialises writes to the shared tun output stream so that two workers never interleave their
     * response packets.
     */
    private val writeLock = Any()

    // Handler del hilo principal para el debounce de actualizaciones
    // de la notificacion.
    private val mainHandler = Handler(Looper.getMainLooper())
    /**
     * Kept as a single field so removeCallbacks can cancel a pending post of this exact Runnable.
     */
    private val notificationUpdate = Runnable { updateNotificationNow() }

    private val preferenceListener =
        SharedPreferences.OnSharedPreferenceChangeListener { _, key ->
            if (key == ShieldPreferences.KEY_BLOCKED_COUNT) {
                // Only changes to the blocked_count key trigger a refresh, and only after the
                // debounce delay.
                scheduleNotificationUpdate()
            }
        }

    override fun onCreate() {
        super.onCreate()
        preferences = ShieldPreferences(this)
        // La referencia del listener se mantiene en el campo preferenceListener
        // para evitar que SharedPreferences (que las retiene con "weak
        // references") lo libere del GC.
        preferences.registerListener(preferenceListener)
        createNotificationChannel()
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // A stop intent, such as one from the notification action, ends here without ever going
        // foreground.
        if (intent?.action == ACTION_STOP) {
            stopProtection()
            return START_NOT_STICKY
        }

        // Se promueve a foreground antes de iniciar la proteccion.
        if (!promoteToForeground()) return START_NOT_STICKY

        startProtection()
        // START_STICKY lets the system recreate the service after it is killed. The null intent it
        // then receives falls through to startProtection again.
        return START_STICKY
    }

    /**
     * Called when the VPN permission is revoked or another VPN takes over. The tun and the workers
     * are torn down before the base class runs.
     */
    override fun onRevoke() {
        stopProtection()
        super.onRevoke()
    }

    override fun onDestroy() {
        // Repeats the stopProtection teardown without calling stopSelf, because destroy can arrive
        // without a prior stop command.
        stopped.set(true)
        isRunning = false
        if (::preferences.isInitialized) {
            preferences.unregisterListener(preferenceListener)
            preferences.setVpnActive(false)
        }
        closeTun()
        forwardingExecutor.shutdownNow()
        mainHandler.removeCallbacks(notificationUpdate)
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    private fun startProtection() {
        // Repeated start commands while running do nothing, so a duplicate start never builds a
        // second tun.
        if (isRunning) return
        // Reset because a previous stop left it true, which would make a new reader loop exit at
        // once.
        stopped.set(false)

        if (forwardingExecutor.isShutdown) {
            forwardingExecutor = newExecutor()
        }

        // The only route is a /32 to VPN_DNS, and the system is told to use that same address for
        // DNS, so normal traffic bypasses the tun and only DNS queries arrive. setBlocking makes
        // reads wait for data instead of returning empty.
        val builder = Builder()
            .setSession(getString(R.string.app_name))
            .setMtu(MTU)
            .addAddress(VPN_ADDRESS, 32)
            .addDnsServer(VPN_DNS)
            .addRoute(VPN_DNS, 32)
            .setBlocking(true)

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            // Marks the VPN as unmetered, so the system does not treat every network as metered
            // just because this VPN is up.
            builder.setMetered(false)
        }

        // establish() puede devolver null o lanzar excepcion; en ese caso se
        // libera el servicio en vez de dejar un foreground service zombi.
        val establishedInterface = try {
            builder.establish()
        } catch (t: Throwable) {
            Log.w(TAG, "No se pudo establecer el tunel VPN", t)
            null
        }

        // establish() returns null when the app has not been prepared as a VPN, or the permission
        // was revoked.
        if (establishedInterface == null) {
            preferences.setVpnActive(false)
            stopForeground(STOP_FOREGROUND_REMOVE)
            stopSelf()
            return
        }

        vpnInterface = establishedInterface
        isRunning = true
        preferences.setVpnActive(true)

        // Se actualiza la notificacion de inmediato con el recuento actual,
        // sin esperar al debounce.
        updateNotificationNow()

        // The descriptor is passed in rather than read from vpnInterface, so closeTun clearing
        // that field does not affect the running loop.
        readerThread = Thread({ readLoop(establishedInterface) }, "escudo-dns-reader").also { it.start() }
    }

    private fun readLoop(tun: ParcelFileDescriptor) {
        val input = FileInputStream(tun.fileDescriptor)
        val output = FileOutputStream(tun.fileDescriptor)
        // Sized to hold the largest possible IP packet; each read returns at most one packet from
        // the tun.
        val packet = ByteArray(65536)

        try {
            while (!stopped.get()) {
                val read = try {
                    input.read(packet)
                } catch (_: IOException) {
                    break
                }
                // Empty reads are skipped without a reply.
                if (read <= 0) continue

                // Packets for which parseQuery returns null are dropped silently.
                val query = DnsPacketParser.parseQuery(packet, read) ?: continue

                try {
                    // All workers write to the same output stream. After shutdownNow the pool
                    // rejects new tasks, and the query is dropped here.
                    forwardingExecutor.execute { handleQuery(query, output) }
                } catch (_: RejectedExecutionException) {
                    // El servicio se esta deteniendo; se descarta la consulta.
                }
            }
        } finally {
            // Both streams wrap the same descriptor. Close errors are ignored because closeTun may
            // already have closed it.
            try { input.close() } catch (_: IOException) {}
            try { output.close() } catch (_: IOException) {}
        }
    }

    private fun handleQuery(query: DnsPacketParser.ParsedDnsQuery, output: FileOutputStream) {
        // Checked again because a task queued before the stop may run after it.
        if (stopped.get()) return

        val decision = DomainBlocklist.evaluate(query.domain)
        if (decision.blocked) {
            // A null reason falls back to a generic label before the domain is recorded.
            preferences.recordBlockedDomain(query.domain, decision.reason ?: "Dominio malicioso")
            writeDnsResponse(query, DnsPacketBuilder.buildNxDomain(query), output)
            return
        }

        val upstreamResponse = forwardToUpstream(query.dnsPayload)
        val responsePayload = when {
            upstreamResponse == null -> DnsPacketBuilder.buildServFail(query)
            // Una respuesta que no coincide en transaction id o pregunta se
            // trata como fallo del upstream en vez de inyectarla tal cual.
            !isValidUpstreamResponse(upstreamResponse, query) -> {
                Log.w(TAG, "Respuesta DNS invalida del servidor upstream")
                DnsPacketBuilder.buildServFail(query)
            }
            // Una respuesta upstream que supera el MTU de la tun se sustituye
            // por un truncated response (TC=1) para que el cliente reintente
            // por TCP.
            upstreamResponse.size > MTU - 28 -> DnsPacketBuilder.buildTruncatedResponse(query)
            else -> upstreamResponse
        }
        writeDnsResponse(query, responsePayload, output)
    }

    private fun writeDnsResponse(
        query: DnsPacketParser.ParsedDnsQuery,
        dnsPayload: ByteArray,
        output: FileOutputStream
    ) {
        // A null packet from the builder means no reply is written, and the client will eventually
        // time out.
        val responsePacket = DnsPacketBuilder.buildUdpResponsePacket(query, dnsPayload) ?: return
        synchronized(writeLock) {
            try {
                output.write(responsePacket)
                output.flush()
            } catch (_: IOException) {
                // El descriptor se cerro durante el apagado; se ignora.
            }
        }
    }

    /**
     * Reenvia la consulta DNS al upstream real usando un socket protegido.
     * protect(socket) le indica al sistema que este socket NO debe entrar
     * por la tun propia (evita bucle infinito).
     *
     * @return payload DNS de respuesta, o null si hubo error/timeout.
     */
    private fun forwardToUpstream(dnsPayload: ByteArray): ByteArray? {
        // A fresh socket per query keeps concurrent workers from receiving each other's replies.
        // Each socket is closed in the finally block.
        val socket = try {
            DatagramSocket()
        } catch (e: Exception) {
            Log.w(TAG, "No se pudo crear el socket DNS", e)
            return null
        }

        return try {
            // A socket that cannot be protected is not used. The null result becomes a SERVFAIL
            // for the client.
            if (!protect(socket)) {
                Log.w(TAG, "protect(socket) devolvio false")
                return null
            }
            socket.soTimeout = UPSTREAM_TIMEOUT_MS
            // UPSTREAM_DNS is a literal address, so getByName parses it without doing a lookup.
            val upstreamAddress = InetAddress.getByName(UPSTREAM_DNS)
            socket.send(
                DatagramPacket(
                    dnsPayload,
                    dnsPayload.size,
                    upstreamAddress,
                    DNS_PORT
                )
            )
            val responseBuffer = ByteArray(MAX_UPSTREAM_RESPONSE)
            val responsePacket = DatagramPacket(responseBuffer, responseBuffer.size)
            socket.receive(responsePacket)
            // Se descartan respuestas que no provengan del upstream configurado.
            if (responsePacket.address != upstreamAddress || responsePacket.port != DNS_PORT) {
                return null
            }
            // Trims the buffer to the bytes actually received.
            responseBuffer.copyOf(responsePacket.length)
        } catch (_: SocketTimeoutException) {
            Log.w(TAG, "Timeout esperando respuesta del DNS upstream")
            null
        } catch (e: Exception) {
            Log.w(TAG, "Error reenviando DNS upstream", e)
            null
        } finally {
            try { socket.close() } catch (_: Exception) {}
        }
    }

    /**
     * Avala que una respuesta upstream corresponda a la consulta original antes
     * de inyectarla al tunel: misma transaction id, bit QR de respuesta activo
     * y la misma seccion de pregunta. Evita colar basura o respuestas ajenas.
     */
    private fun isValidUpstreamResponse(
        response: ByteArray,
        query: DnsPacketParser.ParsedDnsQuery
    ): Boolean {
        // The DNS header is a fixed 12 bytes. The ID is read big-endian from bytes 0–1 and the
        // flags from bytes 2–3.
        if (response.size < 12) return false
        val responseId = ((response[0].toInt() and 0xFF) shl 8) or
            (response[1].toInt() and 0xFF)
        val responseFlags = ((response[2].toInt() and 0xFF) shl 8) or
            (response[3].toInt() and 0xFF)
        if (responseId != query.transactionId) return false
        // 0x8000 is the QR bit. For example, flags 0x8180 pass, while a packet with QR=0 is a
        // query rather than an answer.
        if ((responseFlags and 0x8000) == 0) return false

        // The question section is compared byte for byte right after the header, so a reply for
        // another name or type fails even when the ID matches.
        val questionSize = query.questionSection.size
        if (response.size < 12 + questionSize) return false
        for (i in 0 until questionSize) {
            if (response[12 + i] != query.questionSection[i]) return false
        }
        return true
    }

    /**
     * Promueve el servicio a foreground de forma estricta.
     * @return true si la notificacion quedo activa; false si startForeground()
     *         lanzo excepcion (en cuyo caso el servicio ya se auto-detuvo).
     */
    private fun promoteToForeground(): Boolean {
        // Builds the first notification from the stored count, so a restarted service shows the
        // existing total at once.
        val initialNotification = buildNotification(preferences.blockedCount())
        return try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                // Android 14+: se declara el tipo de servicio 'specialUse'.
                startForeground(
                    NOTIFICATION_ID,
                    initialNotification,
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
                )
            } else {
                startForeground(NOTIFICATION_ID, initialNotification)
            }
            true
        } catch (t: Throwable) {
            Log.e(TAG, "No se pudo iniciar el foreground service", t)
            // The service stops itself here, so the caller only has to return.
            stopSelf()
            false
        }
    }

    /** Debounce: agrupa rafagas de bloqueos en una sola actualizacion. */
    private fun scheduleNotificationUpdate() {
        // Cancelling the pending post first means a burst of blocks yields one refresh,
        // NOTIFICATION_DEBOUNCE_MS after the last one.
        mainHandler.removeCallbacks(notificationUpdate)
        mainHandler.postDelayed(notificationUpdate, NOTIFICATION_DEBOUNCE_MS)
    }

    private fun updateNotificationNow() {
        // Ignores refreshes that arrive after a stop, so a notification that was removed is not
        // posted again.
        if (!isRunning) return
        val blocked = preferences.blockedCount()
        val manager = getSystemService(NotificationManager::class.java)
        try {
            manager.notify(NOTIFICATION_ID, buildNotification(blocked))
        } catch (t: Throwable) {
            Log.w(TAG, "No se pudo actualizar la notificacion", t)
        }
    }

    /**
     * Construye la notificacion (PRIORITY_LOW) con:
     *  - Titulo corto fijo (R.string.notification_title).
     *  - Cuerpo que se adapta al recuento real de bloqueos.
     *  - Accion de detener que apaga el servicio desde el panel de
     *    notificaciones sin abrir la app.
     */
    private fun buildNotification(blocked: Long): Notification {
        // Fixed request codes with FLAG_UPDATE_CURRENT reuse the same two PendingIntents every
        // time the notification is rebuilt.
        val openIntent = PendingIntent.getActivity(
            this,
            REQUEST_OPEN_APP,
            Intent(this, MainActivity::class.java),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )
        // Apagado directo sin abrir la app.
        val stopPendingIntent = PendingIntent.getService(
            this,
            REQUEST_STOP,
            Intent(this, AntiPhishingVpnService::class.java).setAction(ACTION_STOP),
            PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
        )

        val text = if (blocked > 0) {
            // getQuantityString takes an Int, so larger counts are clamped. For example, 3 blocks
            // select the plural form for 3 with 3 substituted into the text.
            val count = blocked.coerceAtMost(Int.MAX_VALUE.toLong()).toInt()
            resources.getQuantityString(R.plurals.notification_text_blocked, count, count)
        } else {
            getString(R.string.notification_text_active)
        }

        return NotificationCompat.Builder(this, CHANNEL_ID)
            .setSmallIcon(R.drawable.ic_shield_notification)
            .setColor(ContextCompat.getColor(this, R.color.shield_green))
            .setContentTitle(getString(R.string.notification_title))
            .setContentText(text)
            .setStyle(NotificationCompat.BigTextStyle().bigText(text))
            .setPriority(NotificationCompat.PRIORITY_LOW)
            .setCategory(NotificationCompat.CATEGORY_SERVICE)
            .setVisibility(NotificationCompat.VISIBILITY_PRIVATE)
            .setOngoing(true)
            .setOnlyAlertOnce(true)
            .setShowWhen(false)
            .setContentIntent(openIntent)
            .addAction(
                R.drawable.ic_shield_notification,
                getString(R.string.notification_stop),
                stopPendingIntent
            )
            .build()
    }

    /**
     * Canal IMPORTANCE_LOW, sin badge y con visibilidad privada en la
     * pantalla de bloqueo.
     */
    private fun createNotificationChannel() {
        // Safe to repeat on every onCreate, because creating an existing channel keeps the user's
        // settings for it.
        val channel = NotificationChannel(
            CHANNEL_ID,
            getString(R.string.notification_channel_name),
            NotificationManager.IMPORTANCE_LOW
        ).apply {
            description = getString(R.string.notification_channel_description)
            setShowBadge(false)
            lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        }
        getSystemService(NotificationManager::class.java).createNotificationChannel(channel)
    }

    private fun stopProtection() {
        // Set first so that queued workers and the reader loop see the stop before the descriptor
        // closes under them.
        stopped.set(true)
        isRunning = false
        if (::preferences.isInitialized) {
            preferences.setVpnActive(false)
        }

        closeTun()

        readerThread?.interrupt()
        // Clears only the reference; the thread itself exits on the stopped flag or on a read
        // error.
        readerThread = null
        // Discards queued queries. The next startProtection creates a new pool because this one is
        // shut down.
        forwardingExecutor.shutdownNow()
        mainHandler.removeCallbacks(notificationUpdate)

        stopForeground(STOP_FOREGROUND_REMOVE)
        stopSelf()
    }

    /**
     * Clearing the field makes a second call, such as from onDestroy after stopProtection, do
     * nothing.
     */
    private fun closeTun() {
        try {
            vpnInterface?.close()
        } catch (_: IOException) {}
        vpnInterface = null
    }

    /**
     * The worker threads are daemons, so the pool never keeps the process alive. All workers share
     * one thread name.
     */
    private fun newExecutor(): ExecutorService = Executors.newFixedThreadPool(
        FORWARDING_THREADS
    ) { runnable ->
        Thread(runnable, "escudo-dns-forwarder").apply { isDaemon = true }
    }
}
