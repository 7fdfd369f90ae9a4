/*
 * Captures every argument of the shield screen, plus its changed and defaults bitmasks, so that
 * invoking it with a Composer and flags passes all of them unchanged to recomposeShieldScreen.
 */
package com.solvalor.whatsapp.ui

import androidx.compose.runtime.Composer
import com.solvalor.whatsapp.data.ShieldSnapshot

// Restart lambda that recomposes the shield screen with its captured arguments.
class ShieldScreenRestartLambda(
    val snapshot: ShieldSnapshot,
    val audit: AuditUiState,
    val hasNotificationPermission: Boolean,
    val onVpnToggle: Function1<*, *>,
    val onResetCounter: Function0<*>,
    val onChecklistChanged: Function2<*, *, *>,
    val onOpenShield: Function0<*>,
    val onOpenWhatsApp: Function0<*>,
    val onDialVoicemailReset: Function0<*>,
    val onRescan: Function0<*>,
    val onRequestNotifications: Function0<*>,
    val onOpenAccessibility: Function0<*>,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * Only composer and recomposeFlags differ from call to call; every other value is fixed at
     * construction.
     */
    override fun invoke(composer: Composer, recomposeFlags: Int): Any? {
        // The order is the captured arguments, then changed and defaults, then composer and
        // recomposeFlags.
        return recomposeShieldScreen(snapshot, audit, hasNotificationPermission, onVpnToggle, onResetCounter, onChecklistChanged, onOpenShield, onOpenWhatsApp, onDialVoicemailReset, onRescan, onRequestNotifications, onOpenAccessibility, changed, defaults, composer, recomposeFlags)
    }
}
