/*
 * Renders a stateless Compose screen that shows whether the app is being captured and what the
 * user should do about it, driven only by two booleans and three callbacks from the caller.
 * SecurityShieldScreen builds one scrolling column from the private status banner, the details
 * card, an optional unavailability card and the advice card, followed by the action buttons.
 * isScreenRecording flows down to ShieldStatusBanner and WhatToDoCard, where it switches colours,
 * icons and wording. supportsAutomaticDetection only decides whether DetectionUnavailableCard
 * appears. Apart from the scroll position the screen keeps no state, so a change in recording
 * status shows up only when the caller recomposes it with new arguments.
 */
package com.solvalor.whatsapp.ui

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBack
import androidx.compose.material.icons.filled.CheckCircle
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Lock
import androidx.compose.material.icons.filled.PhoneForwarded
import androidx.compose.material.icons.filled.Shield
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.Button
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBar
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.solvalor.whatsapp.ui.theme.ShieldAmber
import com.solvalor.whatsapp.ui.theme.ShieldGreen
import com.solvalor.whatsapp.ui.theme.ShieldGreenDeep
import com.solvalor.whatsapp.ui.theme.ShieldInk
import com.solvalor.whatsapp.ui.theme.ShieldRed
import com.solvalor.whatsapp.ui.theme.ShieldRedDeep
import com.solvalor.whatsapp.ui.theme.ShieldSurface
import com.solvalor.whatsapp.ui.theme.ShieldTextPrimary
import com.solvalor.whatsapp.ui.theme.ShieldTextSecondary

/**
 * The buttons only invoke the callbacks, so dialling, navigation and launching all happen in the
 * caller. onClose is wired to both the top bar back icon and the "Cerrar" button, so both exits
 * behave the same.
 */
@Composable
fun SecurityShieldScreen(
    isScreenRecording: Boolean,
    supportsAutomaticDetection: Boolean,
    onClose: () -> Unit,
    onDialReset: () -> Unit,
    onOpenWhatsApp: () -> Unit
) {
    // ShieldInk is used for both the scaffold container and the top bar, so the bar blends into
    // the page.
    Scaffold(
        containerColor = ShieldInk,
        topBar = {
            TopAppBar(
                title = { Text("Blindaje de pantalla") },
                navigationIcon = {
                    IconButton(onClick = onClose) {
                        Icon(Icons.Filled.ArrowBack, contentDescription = "Volver")
                    }
                },
                colors = TopAppBarDefaults.topAppBarColors(
                    containerColor = ShieldInk,
                    titleContentColor = ShieldTextPrimary,
                    navigationIconContentColor = ShieldTextPrimary
                )
            )
        }
    ) { innerPadding ->
        val scroll = rememberScrollState()
        // padding(innerPadding) comes before verticalScroll, so the area under the top bar stays
        // outside the scrolling viewport. The second padding comes after it, so it applies to the
        // scrolled content and moves with the items. spacedBy(16.dp) adds gaps only between direct
        // children.
        Column(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding)
                .verticalScroll(scroll)
                .padding(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp)
        ) {
            // The banner is placed first so the recording state is visible without scrolling.
            ShieldStatusBanner(isScreenRecording = isScreenRecording)

            ProtectionDetailsCard()

            // The card appears only when detection is unsupported. When detection is supported
            // nothing takes its place, and the advice card follows directly.
            if (!supportsAutomaticDetection) {
                DetectionUnavailableCard()
            }

            WhatToDoCard(isScreenRecording = isScreenRecording)

            // This is the only filled button, so the dial action is styled as the primary one. It
            // hands onDialReset straight to onClick, and the label names the code, but the
            // dialling itself is left to the caller.
            Button(
                onClick = onDialReset,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ShieldGreen,
                    contentColor = ShieldInk
                )
            ) {
                // The description is null because the Text label beside the icon already describes
                // the button. The two outlined buttons follow the same pattern.
                Icon(Icons.Filled.PhoneForwarded, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Anular desvio de llamadas (#002#)")
            }

            // The two outlined buttons keep the primary button's 52dp height and 16dp corners, so
            // all three actions line up as equal-width rows.
            OutlinedButton(
                onClick = onOpenWhatsApp,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                Icon(Icons.Filled.Visibility, contentDescription = null)
                Spacer(Modifier.width(8.dp))
                Text("Abrir WhatsApp protegido")
            }

            OutlinedButton(
                onClick = onClose,
                modifier = Modifier
                    .fillMaxWidth()
                    .height(52.dp),
                shape = RoundedCornerShape(16.dp)
            ) {
                Text("Cerrar")
            }

            // This footnote is fixed text: it always mentions the Android 15 requirement, even on
            // devices where supportsAutomaticDetection is true.
            Text(
                text = "Esta pantalla usa FLAG_SECURE: las capturas y grabaciones muestran contenido negro. " +
                    "La alerta automatica de grabacion requiere Android 15 o superior.",
                style = MaterialTheme.typography.bodySmall,
                color = ShieldTextSecondary
            )

            // Space below the footnote adds up to 16dp from spacedBy, plus this 12dp spacer, plus
            // the 16dp bottom padding, so 44dp in total, which keeps the last line clear of the
            // screen edge when scrolled to the end.
            Spacer(Modifier.height(12.dp))
        }
    }
}

/**
 * Every visual choice derives from one boolean. When it is true the banner uses a red accent and
 * gradient, warning icons and the alert wording. When it is false it uses green, shield and check
 * icons, and the reassurance wording.
 */
@Composable
private fun ShieldStatusBanner(isScreenRecording: Boolean) {
    // One shape is shared by clip and border, so the outline follows the same 24dp corners as the
    // clipped gradient.
    val bannerShape = RoundedCornerShape(24.dp)
    val accent = if (isScreenRecording) ShieldRed else ShieldGreen
    val gradient = if (isScreenRecording) {
        // Each gradient runs from the theme's deep colour to a fixed second stop. linearGradient
        // with no offsets spans the whole drawn area diagonally.
        Brush.linearGradient(listOf(ShieldRedDeep, Color(0xFF210A0E)))
    } else {
        Brush.linearGradient(listOf(ShieldGreenDeep, Color(0xFF08160F)))
    }
    // The border uses the accent at 45% alpha, which keeps it fainter than the fully opaque title
    // and icons.
    val borderColor = accent.copy(alpha = 0.45f)
    val title = if (isScreenRecording) {
        "GRABACION DETECTADA"
    } else {
        "BLINDAJE ACTIVO"
    }
    val body = if (isScreenRecording) {
        "El sistema reporta que esta app esta siendo capturada o proyectada."
    } else {
        "FLAG_SECURE impide que tu pantalla aparezca en capturas o grabaciones."
    }

    // Modifier order matters here. clip comes before background so the gradient gets rounded
    // corners, border after background draws over the fill, and padding comes last so the content
    // is inset inside the border.
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(bannerShape)
            .background(gradient)
            .border(1.dp, borderColor, bannerShape)
            .padding(20.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The tile is 52dp with the accent at 16% alpha. The 30dp icon is centred, which
            // leaves 11dp of tile on each side.
            Box(
                modifier = Modifier
                    .size(52.dp)
                    .clip(RoundedCornerShape(16.dp))
                    .background(accent.copy(alpha = 0.16f)),
                contentAlignment = Alignment.Center
            ) {
                Icon(
                    imageVector = if (isScreenRecording) Icons.Filled.Warning else Icons.Filled.Shield,
                    contentDescription = null,
                    tint = accent,
                    modifier = Modifier.size(30.dp)
                )
            }
            Spacer(Modifier.width(14.dp))
            // weight(1f) gives the text column whatever width is left after the 52dp tile and the
            // 14dp spacer, so a long body wraps instead of overflowing the row.
            Column(modifier = Modifier.weight(1f)) {
                Text(
                    text = title,
                    color = accent,
                    style = MaterialTheme.typography.titleLarge,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 0.6.sp
                )
                Text(
                    text = body,
                    style = MaterialTheme.typography.bodySmall,
                    color = ShieldTextSecondary
                )
            }
        }
        Spacer(Modifier.height(16.dp))
        // The second row repeats the warning icon while recording but switches to a check mark
        // otherwise, pairing each icon with the matching advice line below.
        Row(verticalAlignment = Alignment.CenterVertically) {
            Icon(
                imageVector = if (isScreenRecording) Icons.Filled.Warning else Icons.Filled.CheckCircle,
                contentDescription = null,
                tint = accent,
                modifier = Modifier.size(20.dp)
            )
            Spacer(Modifier.width(8.dp))
            Text(
                text = if (isScreenRecording) {
                    "No escribas codigos de verificacion. Cierra la videollamada y revisa dispositivos vinculados."
                } else {
                    "Contenido protegido. Si alguien graba la pantalla, vera negro en esta app."
                },
                style = MaterialTheme.typography.bodyMedium,
                color = ShieldTextPrimary
            )
        }
    }
}

/**
 * The card takes no parameters, so its three rows show the same text whatever the recording or
 * detection state. Rows are separated by 12dp spacers.
 */
@Composable
private fun ProtectionDetailsCard() {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(ShieldSurface)
            .padding(18.dp)
    ) {
        Text(
            text = "Como te protege",
            style = MaterialTheme.typography.titleMedium,
            color = ShieldTextPrimary,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(12.dp))
        ProtectionRow(
            icon = Icons.Filled.Lock,
            title = "FLAG_SECURE",
            description = "Android bloquea capturas de pantalla y oculta esta ventana en grabaciones."
        )
        Spacer(Modifier.height(12.dp))
        ProtectionRow(
            icon = Icons.Filled.Visibility,
            title = "Deteccion Android 15+",
            description = "Se registra addScreenRecordingCallback para avisar si el sistema reporta grabacion."
        )
        Spacer(Modifier.height(12.dp))
        ProtectionRow(
            icon = Icons.Filled.Shield,
            title = "Alerta en rojo",
            description = "Si hay videollamada o proyeccion activa, la advertencia aparece de inmediato."
        )
    }
}

/**
 * Alignment.Top keeps the icon level with the title when the description wraps onto several lines.
 * The icon tint is always ShieldGreen, whatever the row.
 */
@Composable
private fun ProtectionRow(
    icon: ImageVector,
    title: String,
    description: String
) {
    Row(verticalAlignment = Alignment.Top) {
        Icon(
            imageVector = icon,
            contentDescription = null,
            tint = ShieldGreen,
            modifier = Modifier.size(20.dp)
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = title,
                style = MaterialTheme.typography.labelLarge,
                color = ShieldTextPrimary
            )
            Text(
                text = description,
                style = MaterialTheme.typography.bodySmall,
                color = ShieldTextSecondary
            )
        }
    }
}

/**
 * The card tints its fill with amber at 10% alpha and its border at 28%. Two separately built
 * RoundedCornerShape(18.dp) values are equal, so the clip and the border outline match.
 */
@Composable
private fun DetectionUnavailableCard() {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(18.dp))
            .background(ShieldAmber.copy(alpha = 0.10f))
            .border(1.dp, ShieldAmber.copy(alpha = 0.28f), RoundedCornerShape(18.dp))
            .padding(16.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The amber info icon and title set this card apart from the green protection rows, even
        // though the body says blocking still applies.
        Icon(
            imageVector = Icons.Filled.Info,
            contentDescription = null,
            tint = ShieldAmber,
            modifier = Modifier.size(22.dp)
        )
        Spacer(Modifier.width(10.dp))
        Column(modifier = Modifier.weight(1f)) {
            Text(
                text = "Deteccion automatica no disponible",
                style = MaterialTheme.typography.labelLarge,
                color = ShieldAmber
            )
            Text(
                text = "Este dispositivo no tiene Android 15 (API 35). FLAG_SECURE sigue bloqueando capturas y grabaciones de esta pantalla.",
                style = MaterialTheme.typography.bodySmall,
                color = ShieldTextSecondary
            )
        }
    }
}

/**
 * The card lists four fixed steps. Only step 2 reads isScreenRecording, switching from general
 * caution to closing the active call or projection.
 */
@Composable
private fun WhatToDoCard(isScreenRecording: Boolean) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(22.dp))
            .background(ShieldSurface)
            .padding(18.dp)
    ) {
        Text(
            text = "Que hacer ahora",
            style = MaterialTheme.typography.titleMedium,
            color = ShieldTextPrimary,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(10.dp))
        AdviceRow("1", "No compartas el codigo de verificacion de WhatsApp por llamada, chat o pantalla.")
        AdviceRow("2", if (isScreenRecording) {
            "Cierra la videollamada o la proyeccion antes de abrir WhatsApp."
        } else {
            "Si alguien te pidio compartir pantalla, cierra la llamada y desconfia."
        })
        AdviceRow("3", "Revisa WhatsApp > Dispositivos vinculados y cierra sesiones que no reconozcas.")
        // Step 4 repeats the code from the primary button label, so the advice and the action stay
        // consistent if either text changes.
        AdviceRow("4", "Marca #002# para anular desvios de llamadas hacia el buzon de voz.")
    }
}

/**
 * The step string is shown as given inside a 22dp badge. Callers here pass "1" to "4", so the
 * numbering depends on the caller passing them in order.
 */
@Composable
private fun AdviceRow(step: String, text: String) {
    Row(
        modifier = Modifier.padding(vertical = 5.dp),
        verticalAlignment = Alignment.Top
    ) {
        // The badge is clipped to 7dp corners before the 14% green fill is drawn, so the fill has
        // rounded edges.
        Box(
            modifier = Modifier
                .size(22.dp)
                .clip(RoundedCornerShape(7.dp))
                .background(ShieldGreen.copy(alpha = 0.14f)),
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = step,
                style = MaterialTheme.typography.labelSmall,
                color = ShieldGreen,
                fontWeight = FontWeight.Bold
            )
        }
        Spacer(Modifier.width(10.dp))
        // The advice text follows a 10dp spacer. It uses the secondary colour, so the green badge
        // number stands out as the visual anchor of each step.
        Text(
            text = text,
            style = MaterialTheme.typography.bodySmall,
            color = ShieldTextSecondary
        )
    }
}
