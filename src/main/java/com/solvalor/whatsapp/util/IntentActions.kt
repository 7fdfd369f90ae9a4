/*
 * Opens outside screens through intents: the phone dialer prefilled with a code, the installed
 * messaging client or its download page, and the accessibility settings. Each method needs only a
 * caller-supplied Context, keeps no state, and shows a long toast instead of crashing when nothing
 * can handle the intent.
 */
package com.solvalor.whatsapp.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.provider.Settings
import android.widget.Toast

object IntentActions {

    private const val WHATSAPP_PACKAGE = "com.whatsapp"
    private const val WHATSAPP_BUSINESS_PACKAGE = "com.whatsapp.w4b"

    /**
     * Abre el marcador del telefono con el codigo #002#. Usa ACTION_DIAL para
     * que el usuario confirme manualmente la llamada desde el telefono.
     */
    fun dialVoicemailReset(context: Context) {
        // The code is encoded because a raw '#' would start a URI fragment and cut the number
        // short. ACTION_DIAL only prefills the dialer, so no call permission is needed.
        val encoded = Uri.encode("#002#")
        val dialIntent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:$encoded"))
        try {
            context.startActivity(dialIntent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "No se encontro una aplicacion de telefono",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    /**
     * Intenta abrir WhatsApp (o WhatsApp Business).
     * Si no hay cliente instalado, dirige a la pagina de descarga oficial.
     */
    fun openWhatsApp(context: Context) {
        // Tries WHATSAPP_PACKAGE first and WHATSAPP_BUSINESS_PACKAGE second. The result is null
        // only when neither package has a launch intent.
        val launchIntent: Intent? = context.packageManager
            .getLaunchIntentForPackage(WHATSAPP_PACKAGE)
            ?: context.packageManager.getLaunchIntentForPackage(WHATSAPP_BUSINESS_PACKAGE)

        if (launchIntent != null) {
            // NEW_TASK is required when the Context is not an Activity, such as an application or
            // service context.
            launchIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            try {
                context.startActivity(launchIntent)
                return
            } catch (_: ActivityNotFoundException) {
                // cae al fallback
            }
        }

        // Reached when neither package has a launch intent or starting it failed. It hands the
        // download page to whatever app handles ACTION_VIEW.
        val fallback = Intent(Intent.ACTION_VIEW, Uri.parse("https://www.whatsapp.com/download"))
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(fallback)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "No se pudo abrir WhatsApp ni el navegador",
                Toast.LENGTH_LONG
            ).show()
        }
    }

    fun openAccessibilitySettings(context: Context) {
        // Follows the same pattern as the methods above: NEW_TASK so any Context works, and a
        // toast when no settings screen resolves.
        val intent = Intent(Settings.ACTION_ACCESSIBILITY_SETTINGS)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        try {
            context.startActivity(intent)
        } catch (_: ActivityNotFoundException) {
            Toast.makeText(
                context,
                "No se pudieron abrir los ajustes de accesibilidad",
                Toast.LENGTH_LONG
            ).show()
        }
    }
}
