/*
 * Renders the main screen as a scrolling column of cards. It draws the VPN switch, the
 * blocked-domain counter, an optional notification prompt, the accessibility audit, the account
 * checklist and three action buttons. It only reads the ShieldSnapshot and AuditUiState it is
 * given, and every tap goes straight to one of the callbacks, so the caller owns all state
 * changes. SectionCard, BodyText and ActionButton give the cards, secondary text and buttons one
 * shared style. AuditContent shows exactly one of the audit's states. recomposeShieldScreen,
 * called by ShieldScreenRestartLambda, casts the untyped callbacks back to their real types and
 * runs ShieldScreen again.
 */
package com.solvalor.whatsapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneForwarded
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Checkbox
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.Composer
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.solvalor.whatsapp.data.ChecklistItem
import com.solvalor.whatsapp.data.ShieldSnapshot
import com.solvalor.whatsapp.ui.theme.ShieldGreen
import com.solvalor.whatsapp.ui.theme.ShieldInk
import com.solvalor.whatsapp.ui.theme.ShieldRed
import com.solvalor.whatsapp.ui.theme.ShieldSurface
import com.solvalor.whatsapp.ui.theme.ShieldTextPrimary
import com.solvalor.whatsapp.ui.theme.ShieldTextSecondary
import java.text.DateFormat
import java.util.Date

/**
 * Main screen. Renders the state it is handed; every control only calls its own callback.
 */
@Composable
fun ShieldScreen(
    snapshot: ShieldSnapshot,
    audit: AuditUiState,
    hasNotificationPermission: Boolean,
    onVpnToggle: (Boolean) -> Unit,
    onResetCounter: () -> Unit,
    onChecklistChanged: (ChecklistItem, Boolean) -> Unit,
    onOpenShield: () -> Unit,
    onOpenWhatsApp: () -> Unit,
    onDialVoicemailReset: () -> Unit,
    onRescan: () -> Unit,
    onRequestNotifications: () -> Unit,
    onOpenAccessibility: () -> Unit
) {
    // innerPadding is applied before verticalScroll, so the scrolling area starts below the top
    // bar instead of sliding under it.
    Scaffold(
        containerColor = ShieldInk,
        topBar = {
            TopAppBar(
                title = { Text("Escudo Anti-Hackeo") },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ShieldInk,
                    titleContentColor = ShieldTextPrimary
                )
            )
        }
    ) { innerPadding ->
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(rememberScrollState())
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            SectionCard("Escudo DNS anti-phishing") {
                // The whole row is toggleable with Role.Switch, so tapping the label toggles the
                // shield too. The tests switch it by clicking the text "Escudo DNS desactivado"
                // and read its on/off state from this row.
                Row(
                    modifier = Modifier.toggleable(
                        value = snapshot.vpnActive,
                        role = Role.Switch,
                        onValueChange = onVpnToggle
                    ),
                    verticalAlignment = Alignment.CenterVertically
                ) {
                    // weight(1f) lets the label take the free width, which pushes the Switch to
                    // the end of the row.
                    Text(
                        text = if (snapshot.vpnActive) "Escudo DNS activado" else "Escudo DNS desactivado",
                        color = if (snapshot.vpnActive) ShieldGreen else ShieldTextSecondary,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.weight(1f)
                    )
                    // With a null onCheckedChange the Switch only shows the state; clicks and
                    // semantics belong to the toggleable row, so one tap is not handled twice.
                    Switch(checked = snapshot.vpnActive, onCheckedChange = null)
                }
                Text(
                    text = "Responde NXDOMAIN a los dominios de phishing conocidos.",
                    style = MaterialTheme.typography.bodySmall,
                    color = ShieldTextSecondary
                )
            }

            SectionCard("Dominios bloqueados") {
                Text(
                    text = "Bloqueados: ${snapshot.blockedCount}",
                    style = MaterialTheme.typography.headlineSmall,
                    color = ShieldGreen
                )
                // A lastBlockedAt of 0 (or less) means no block has been recorded yet, and the
                // three detail lines are hidden. After a block is recorded with a time above 0,
                // they appear.
                if (snapshot.lastBlockedAt > 0) {
                    // orEmpty turns a null domain or reason into an empty string, so the line
                    // reads "Ultimo: " and never shows "null".
                    BodyText("Ultimo: ${snapshot.lastBlockedDomain.orEmpty()}")
                    BodyText("Motivo: ${snapshot.lastBlockedReason.orEmpty()}")
                    BodyText("Cuando: ${formatTime(snapshot.lastBlockedAt)}")
                }
                // Only calls onResetCounter; the number shown changes only when the caller passes
                // in a new snapshot.
                OutlinedButton(onClick = onResetCounter, shape = RoundedCornerShape(16.dp)) {
                    Text("Reiniciar contador")
                }
            }

            // This card is shown only while the permission is missing, so it disappears as soon as
            // the caller passes true.
            if (!hasNotificationPermission) {
                SectionCard("Notificaciones desactivadas") {
                    BodyText("Permite las notificaciones para ver el estado del escudo DNS.")
                    Button(onClick = onRequestNotifications, shape = RoundedCornerShape(16.dp)) {
                        Text("Permitir notificaciones")
                    }
                }
            }

            // AuditContent draws the current audit state. The two buttons below it are always
            // present, even while a scan is running.
            SectionCard("Auditoria de accesibilidad") {
                AuditContent(audit)
                OutlinedButton(onClick = onRescan, shape = RoundedCornerShape(16.dp)) {
                    Text("Volver a analizar")
                }
                OutlinedButton(onClick = onOpenAccessibility, shape = RoundedCornerShape(16.dp)) {
                    Text("Abrir ajustes de accesibilidad")
                }
            }

            SectionCard("Checklist de la cuenta") {
                // Rows follow the declaration order of ChecklistItem.entries. An item missing from
                // snapshot.checklist compares as not equal to true, so it is shown unchecked.
                ChecklistItem.entries.forEach { item ->
                    val done = snapshot.checklist[item] == true
                    // The row toggles with Role.Checkbox and reports the item together with its
                    // new value, so one callback serves every item.
                    Row(
                        modifier = Modifier.toggleable(
                            value = done,
                            role = Role.Checkbox,
                            onValueChange = { onChecklistChanged(item, it) }
                        ),
                        verticalAlignment = Alignment.Top
                    ) {
                        // As with the Switch, a null callback leaves the click to the row, so the
                        // box only mirrors the done value.
                        Checkbox(checked = done, onCheckedChange = null)
                        Spacer(Modifier.width(10.dp))
                        // weight(1f) lets the title and description take the width left after the
                        // checkbox and spacer, so long descriptions wrap.
                        Column(modifier = Modifier.weight(1f)) {
                            Text(item.title, style = MaterialTheme.typography.labelLarge, color = ShieldTextPrimary)
                            BodyText(item.description)
                        }
                    }
                }
            }

            // Each action button only forwards its callback; what it opens is decided by the
            // caller.
            ActionButton("Abrir blindaje de pantalla", Icons.Filled.Lock, onOpenShield)
            ActionButton("Abrir WhatsApp", Icons.Filled.Visibility, onOpenWhatsApp)
            ActionButton("Marcar #002# (anular desvios)", Icons.Filled.PhoneForwarded, onDialVoicemailReset)
            // This adds 12dp of extra space at the bottom, on top of the 16dp gap from spacedBy
            // and the column's vertical padding.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Shows exactly one audit state, in priority order. A running scan hides any error or old result,
 * an error hides the old result, and with none of the three it draws nothing.
 */
@Composable
private fun AuditContent(audit: AuditUiState) {
    // audit.result is copied into a local value so that the null check in the when branch can
    // smart-cast it to non-null.
    val result = audit.result
    when {
        audit.isScanning -> Row(verticalAlignment = Alignment.CenterVertically) {
            CircularProgressIndicator(modifier = Modifier.size(20.dp), strokeWidth = 2.dp)
            Spacer(Modifier.width(10.dp))
            BodyText("Analizando servicios de accesibilidad...")
        }
        // The message is shown as it is, after a fixed prefix; the tests expect "Error en el
        // analisis: Paquete ilegible".
        audit.errorMessage != null -> Text(
            text = "Error en el analisis: ${audit.errorMessage}",
            style = MaterialTheme.typography.bodyMedium,
            color = ShieldRed
        )
        result != null -> {
            // This is the raw count of enabled services, which can be larger than the number of
            // risky apps listed below.
            BodyText("Servicios de accesibilidad activos: ${result.enabledAccessibilityServices}")
            // With an empty list, this green line is the only output, because the forEach below
            // then draws nothing.
            if (result.riskyApps.isEmpty()) {
                Text(
                    text = "No se encontraron apps de riesgo.",
                    style = MaterialTheme.typography.bodyMedium,
                    color = ShieldGreen
                )
            }
            // Each risky app gets its own rounded box tinted with ShieldRed at 10% alpha, showing
            // the label, package, installer and reason.
            result.riskyApps.forEach { app ->
                Column(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(16.dp))
                        .background(ShieldRed.copy(alpha = 0.10f))
                        .padding(12.dp)
                ) {
                    Text(app.label, style = MaterialTheme.typography.labelLarge, color = ShieldRed)
                    BodyText(app.packageName)
                    // A null installer is shown as "desconocido".
                    BodyText("Instalador: ${app.installer ?: "desconocido"}")
                    BodyText(app.reason)
                }
            }
            BodyText("Analizado: ${formatTime(result.scannedAt)}")
        }
    }
}

/**
 * Gives each section the same rounded surface, with a bold title followed by its content. The
 * content runs in ColumnScope, so children can use Column modifiers such as weight.
 */
@Composable
private fun SectionCard(title: String, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(ShieldSurface)
            .padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = title,
            style = MaterialTheme.typography.titleMedium,
            color = ShieldTextPrimary,
            fontWeight = FontWeight.Bold
        )
        // The content is added after the title inside the same Column, so spacedBy(8.dp) separates
        // the title and every child.
        content()
    }
}

@Composable
private fun BodyText(text: String) {
    // Shared style for all secondary lines: the bodySmall type style in ShieldTextSecondary.
    Text(text = text, style = MaterialTheme.typography.bodySmall, color = ShieldTextSecondary)
}

@Composable
private fun ActionButton(text: String, icon: ImageVector, onClick: () -> Unit) {
    // Full-width, 52dp-high buttons using the green container colour with ink-coloured content.
    Button(
        onClick = onClick,
        modifier = Modifier
            .fillMaxWidth()
            .height(52.dp),
        shape = RoundedCornerShape(16.dp),
        colors = ButtonDefaults.buttonColors(containerColor = ShieldGreen, contentColor = ShieldInk)
    ) {
        // The icon is decorative (no contentDescription), so the button's accessible label comes
        // from the text alone.
        Icon(icon, contentDescription = null)
        Spacer(Modifier.width(8.dp))
        Text(text)
    }
}

/**
 * Builds a new SHORT date/time formatter for the default locale and time zone on each call; a
 * value of 0 would format as the epoch.
 */
private fun formatTime(millis: Long): String =
    DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT).format(Date(millis))

/**
 * Runs [ShieldScreen] again in [composer] with the arguments that [ShieldScreenRestartLambda]
 * captured. A `@Composable () -> Unit` compiles to a `(Composer, Int) -> Unit`.
 */
@Suppress("UNCHECKED_CAST", "UNUSED_PARAMETER")
fun recomposeShieldScreen(
    snapshot: ShieldSnapshot,
    audit: AuditUiState,
    hasNotificationPermission: Boolean,
    onVpnToggle: Function1<*, *>,
    onResetCounter: Function0<*>,
    onChecklistChanged: Function2<*, *, *>,
    onOpenShield: Function0<*>,
    onOpenWhatsApp: Function0<*>,
    onDialVoicemailReset: Function0<*>,
    onRescan: Function0<*>,
    onRequestNotifications: Function0<*>,
    onOpenAccessibility: Function0<*>,
    changed: Int,
    defaults: Int,
    composer: Composer,
    recomposeFlags: Int
): Any? {
    // The casts are unchecked, so a callback with the wrong parameter types fails only when it is
    // invoked, not here.
    val content: @Composable () -> Unit = {
        ShieldScreen(
            snapshot,
            audit,
            hasNotificationPermission,
            onVpnToggle as (Boolean) -> Unit,
            onResetCounter as () -> Unit,
            onChecklistChanged as (ChecklistItem, Boolean) -> Unit,
            onOpenShield as () -> Unit,
            onOpenWhatsApp as () -> Unit,
            onDialVoicemailReset as () -> Unit,
            onRescan as () -> Unit,
            onRequestNotifications as () -> Unit,
            onOpenAccessibility as () -> Unit
        )
    }
    (content as (Composer, Int) -> Unit)(composer, recomposeFlags)
    // Unit is returned as the Any? result that ShieldScreenRestartLambda.invoke passes back to its
    // caller.
    return Unit
}
