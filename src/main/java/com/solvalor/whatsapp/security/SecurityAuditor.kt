package com.solvalor.whatsapp.security

import android.accessibilityservice.AccessibilityServiceInfo
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.os.Build
import android.provider.Settings
import android.view.accessibility.AccessibilityManager
import java.util.Locale

/**
 * Investigador de riesgo del dispositivo.
 *
 * Apunta a apps que usan un SERVICIO DE ACCESIBILIDAD para leer la pantalla
 * sin que el usuario lo note.
 *
 * Heuristica:
 *  1) Solo se evaluan servicios de accesibilidad HABILITADOS y de apps NO-sistema.
 *  2) Se marca como riesgosa una app de usuario con un servicio de accesibilidad
 *     activo cuyo instalador NO es Google Play.
 *
 * Las apps con accesibilidad activa se resuelven por paquete desde el
 * AccessibilityManager (o las settings seguras), sin listar todo el dispositivo.
 */
class SecurityAuditor(context: Context) {

  private val appContext = context.applicationContext
  private val packageManager: PackageManager = appContext.packageManager

  fun scan(): AuditResult {
    val services = enabledAccessibilityPackages()
    val risky = mutableListOf<RiskyApp>()

    for (pkg in services) {
      // No tiene sentido evaluar nuestro propio paquete como sospechoso.
      if (pkg == appContext.packageName) continue

      val info = try {
        packageManager.getApplicationInfo(pkg, 0)
      } catch (nf: PackageManager.NameNotFoundException) {
        null
      }
      // Apps de sistema (preinstaladas) no se marcan como amenazas.
      if (info == null || info.isSystemApp()) continue

      val installer = installerOf(pkg)
      // Instalada por Play Store => excluir.
      if (installer == PLAY_STORE_PACKAGE) continue

      val label = try {
        packageManager.getApplicationLabel(info).toString()
      } catch (e: Exception) {
        pkg
      }

      risky += RiskyApp(
        packageName = pkg,
        label = label,
        installer = installer,
        reason = "Servicio de accesibilidad activo e instalacion fuera de Google Play."
      )
    }

    return AuditResult(
      riskyApps = risky.sortedBy { it.label.lowercase(Locale.US) },
      enabledAccessibilityServices = services.size,
      scannedAt = System.currentTimeMillis()
    )
  }

  /** Paquetes con algun servicio de accesibilidad activo (sin mirar todas las apps). */
  private fun enabledAccessibilityPackages(): Set<String> {
    val out = LinkedHashSet<String>()

    try {
      val am = appContext.getSystemService(Context.ACCESSIBILITY_SERVICE)
        as? AccessibilityManager
      am?.getEnabledAccessibilityServiceList(AccessibilityServiceInfo.FEEDBACK_ALL_MASK)
        ?.forEach { svc -> svc.id?.substringBefore('/')?.takeIf { it.isNotBlank() }?.let { out += it } }
    } catch (e: Exception) {
      // caemos al fallback por settings
    }

    // Fallback por settings seguras si el manager no dio resultados.
    if (out.isEmpty()) {
      try {
        val raw = Settings.Secure.getString(
          appContext.contentResolver,
          Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES
        )
        raw?.split(':')?.forEach { token ->
          token.substringBefore('/').takeIf { it.isNotBlank() }?.let { out += it }
        }
      } catch (e: Exception) {
        // sin lectura posible: no arriesgamos falsos positivos
      }
    }

    return out
  }

  @Suppress("DEPRECATION")
  private fun installerOf(packageName: String): String? {
    return try {
      if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
        packageManager.getInstallSourceInfo(packageName).installingPackageName
      } else {
        packageManager.getInstallerPackageName(packageName)
      }
    } catch (e: Exception) {
      null
    }
  }

  private fun ApplicationInfo.isSystemApp(): Boolean =
    (flags and ApplicationInfo.FLAG_SYSTEM) != 0

  companion object {
    private const val PLAY_STORE_PACKAGE = "com.android.vending"
  }
}
