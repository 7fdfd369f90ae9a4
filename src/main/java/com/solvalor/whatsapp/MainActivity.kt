/*
 * Hosts the shield's main Compose screen and connects it to stored settings, the VPN service and
 * the security audit. ShieldApp keeps two pieces of state. The first is a ShieldSnapshot read from
 * ShieldPreferences, re-read after each local write, on each preference change and on each resume.
 * The second is an audit state filled by running the auditor's scan on the IO dispatcher. Enabling
 * the shield goes through VpnService consent and then starts a foreground service. Disabling
 * clears the flag and sends ACTION_STOP.
 */
package com.solvalor.whatsapp

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.content.pm.PackageManager
import android.graphics.Color
import android.net.VpnService
import android.os.Build
import android.os.Bundle
import android.widget.Toast
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.core.content.ContextCompat
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.solvalor.whatsapp.data.ShieldPreferences
import com.solvalor.whatsapp.security.SecurityAuditor
import com.solvalor.whatsapp.ui.AuditUiState
import com.solvalor.whatsapp.ui.ShieldScreen
import com.solvalor.whatsapp.ui.theme.EscudoTheme
import com.solvalor.whatsapp.util.IntentActions
import com.solvalor.whatsapp.vpn.AntiPhishingVpnService
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Dark styles with transparent colors let the content draw behind both system bars.
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        setContent {
            EscudoTheme { ShieldApp() }
        }
    }
}

@Composable
private fun ShieldApp() {
    val context = LocalContext.current
    // remember keeps one preferences object and one auditor for as long as ShieldApp stays
    // composed, so recomposition does not rebuild them.
    val preferences = remember { ShieldPreferences(context) }
    val auditor = remember { SecurityAuditor(context) }
    val scope = rememberCoroutineScope()

    // This initializer runs only once, so the stored VPN flag is reconciled with the service
    // before the first snapshot is read. Without it, a flag left true after the service died would
    // show the shield as on in the first frame.
    var snapshot by remember {
        reconcileVpnState(preferences)
        mutableStateOf(preferences.snapshot())
    }
    var audit by remember { mutableStateOf(AuditUiState()) }
    var hasNotifications by remember { mutableStateOf(hasNotificationPermission(context)) }

    // Keyed on scope and auditor, so the same lambda survives recomposition. It reads audit
    // through the state delegate, so it always sees the current value.
    val runAudit: () -> Unit = remember(scope, auditor) {
        {
            // On first composition both LaunchedEffect and ON_RESUME call this. The first call
            // sets isScanning synchronously, so the second call returns without starting another
            // scan.
            if (!audit.isScanning) {
                audit = audit.copy(isScanning = true, errorMessage = null)
                scope.launch {
                    // runCatching turns any exception from scan into errorMessage. On success the
                    // whole state is replaced, which also drops any earlier error.
                    runCatching { withContext(Dispatchers.IO) { auditor.scan() } }
                        .onSuccess { report -> audit = AuditUiState(isScanning = false, result = report) }
                        .onFailure { error ->
                            audit = AuditUiState(
                                isScanning = false,
                                errorMessage = error.message ?: "Error desconocido",
                            )
                        }
                }
            }
        }
    }

    // Receives the result of the system VPN consent dialog. Only RESULT_OK starts the service.
    // Otherwise a toast is shown and the stored flag is left unchanged.
    val vpnLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.StartActivityForResult(),
    ) { result ->
        if (result.resultCode == Activity.RESULT_OK) {
            startVpnService(context)
        } else {
            Toast.makeText(
                context,
                "Permiso de VPN no concedido. El escudo DNS no puede activarse.",
                Toast.LENGTH_LONG,
            ).show()
        }
    }

    val notificationLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted ->
        hasNotifications = granted
    }

    // The listener picks up writes made outside this screen, such as block records from the
    // service, and is unregistered when ShieldApp leaves composition.
    DisposableEffect(preferences) {
        val listener = SharedPreferences.OnSharedPreferenceChangeListener { _, _ ->
            snapshot = preferences.snapshot()
        }
        preferences.registerListener(listener)
        onDispose { preferences.unregisterListener(listener) }
    }

    // Each resume re-checks state the user may have changed outside the app: whether the service
    // is running, the notification permission, and a fresh audit.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        reconcileVpnState(preferences)
        snapshot = preferences.snapshot()
        hasNotifications = hasNotificationPermission(context)
        runAudit()
    }

    LaunchedEffect(Unit) {
        runAudit()
    }

    ShieldScreen(
        snapshot = snapshot,
        audit = audit,
        hasNotificationPermission = hasNotifications,
        onVpnToggle = { enable ->
            if (enable) {
                // Enabling does not set the stored flag here. The snapshot only turns on once the
                // flag is written elsewhere or a later resume reconciles it with the running
                // service.
                requestVpnPermission(context, vpnLauncher)
            } else {
                // The flag is cleared before stopping the service, so the UI shows the shield off
                // even before the service has finished shutting down. The system stays bound to an
                // established VPN, so stopService would not end it: ACTION_STOP closes the tun.
                preferences.setVpnActive(false)
                context.startService(
                    Intent(context, AntiPhishingVpnService::class.java).setAction(AntiPhishingVpnService.ACTION_STOP),
                )
                // Re-reading here makes the UI reflect the cleared flag without waiting for the
                // listener callback.
                snapshot = preferences.snapshot()
            }
        },
        onResetCounter = {
            preferences.resetBlockedCounter()
            snapshot = preferences.snapshot()
        },
        onChecklistChanged = { item, isDone ->
            preferences.setChecklistDone(item, isDone)
            snapshot = preferences.snapshot()
        },
        onOpenShield = {
            context.startActivity(Intent(context, SecurityShieldActivity::class.java))
        },
        onOpenWhatsApp = {
            IntentActions.openWhatsApp(context)
        },
        onDialVoicemailReset = {
            IntentActions.dialVoicemailReset(context)
        },
        onRescan = runAudit,
        onRequestNotifications = {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                // From API 33 notifications need a runtime grant. On older versions none is
                // needed, so the permission counts as granted.
                notificationLauncher.launch(Manifest.permission.POST_NOTIFICATIONS)
            } else {
                hasNotifications = true
            }
        },
        onOpenAccessibility = { IntentActions.openAccessibilitySettings(context) },
    )
}

// Keeps the stored VPN flag in sync with whether the service is actually running.
private fun reconcileVpnState(preferences: ShieldPreferences) {
    // The flag is written only when it differs. For example, a stored true with no running service
    // becomes false, and matching values cause no write and no listener callback.
    val running = AntiPhishingVpnService.isRunning
    if (preferences.isVpnActive() != running) {
        preferences.setVpnActive(running)
    }
}

/**
 * prepare returns null when consent was already given, and then the service starts directly.
 * Otherwise its intent opens the system dialog, and vpnLauncher handles the result. Exceptions
 * become a toast.
 */
private fun requestVpnPermission(
    context: Context,
    launcher: ActivityResultLauncher<Intent>,
) {
    runCatching {
        val intent = VpnService.prepare(context)
        if (intent == null) {
            startVpnService(context)
        } else {
            launcher.launch(intent)
        }
    }.onFailure { error ->
        Toast.makeText(
            context,
            "No se pudo preparar la VPN: ${error.message ?: "error desconocido"}",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * The start goes through startForegroundService with ACTION_START. A failure to start is shown as
 * a toast instead of crashing the activity.
 */
private fun startVpnService(context: Context) {
    val serviceIntent = Intent(context, AntiPhishingVpnService::class.java)
        .setAction(AntiPhishingVpnService.ACTION_START)
    runCatching {
        ContextCompat.startForegroundService(context, serviceIntent)
    }.onFailure { error ->
        Toast.makeText(
            context,
            "No se pudo iniciar el escudo: ${error.message ?: "error desconocido"}",
            Toast.LENGTH_LONG,
        ).show()
    }
}

/**
 * Below API 33 this always returns true, which matches the else branch of onRequestNotifications.
 */
private fun hasNotificationPermission(context: Context): Boolean {
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) return true
    return ContextCompat.checkSelfPermission(
        context,
        Manifest.permission.POST_NOTIFICATIONS,
    ) == PackageManager.PERMISSION_GRANTED
}
