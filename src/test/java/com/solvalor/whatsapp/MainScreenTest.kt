/*
 * Robolectric tests that drive MainActivity through its Compose UI. Each test launches scenarios
 * through launch(), which records them so they are closed after the test. Tests find controls by
 * their visible text, scrolling to them first, and use awaitShown for updates that arrive
 * asynchronously. The tests set up the environment through Robolectric shadows (installed
 * packages, the accessibility setting, VPN consent, permissions) and through ShieldPreferences.
 * They then check the screen, the stored preferences, the started intents, the started services
 * and the toasts. FailingPackageManager replaces the package manager in one test to make the audit
 * fail.
 */
package com.solvalor.whatsapp

import android.Manifest
import android.app.Activity
import android.app.Application
import android.content.ComponentName
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.provider.Settings
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.solvalor.whatsapp.data.ChecklistItem
import com.solvalor.whatsapp.data.ShieldPreferences
import com.solvalor.whatsapp.vpn.AntiPhishingVpnService
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowApplicationPackageManager
import org.robolectric.shadows.ShadowToast
import org.robolectric.shadows.ShadowVpnService

@RunWith(AndroidJUnit4::class)
class MainScreenTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()
    private val preferences = ShieldPreferences(app)
    private val OFF = "Escudo DNS desactivado"

    private val scenarios = mutableListOf<ActivityScenario<MainActivity>>()

    @After
    fun closeScenarios() = scenarios.forEach { it.close() }

    /**
     * Every scenario is recorded, including the second one in the notification test, so
     * closeScenarios closes all of them after each test.
     */
    private fun launch() = ActivityScenario.launch(MainActivity::class.java).also { scenarios += it }

    /**
     * performScrollTo is needed because the screen scrolls, and lower cards such as the checklist
     * may be off screen.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    /**
     * Matches a substring in any node, and fetchSemanticsNodes returns an empty list instead of
     * throwing, so this can check for absence as well as presence.
     */
    private fun shown(text: String) = compose.onAllNodesWithText(text, substring = true).fetchSemanticsNodes().isNotEmpty()

    /**
     * Polls for up to 5000 ms, for text that appears only after a preference write or an audit
     * scan has finished.
     */
    private fun awaitShown(text: String) = compose.waitUntil(5000) { shown(text) }

    /**
     * Moving a resumed activity back to STARTED pauses it, and returning to RESUMED runs its
     * resume path again, which is where the rescan, the permission check and the stale-flag check
     * are tested.
     */
    private fun resume(scenario: ActivityScenario<MainActivity>) {
        scenario.moveToState(Lifecycle.State.STARTED)
        scenario.moveToState(Lifecycle.State.RESUMED)
    }

    /**
     * Replaces the whole setting with colon-separated "pkg/.Service" entries, so each call
     * replaces the previous list of enabled services.
     */
    private fun enableAccessibility(vararg packages: String) = Settings.Secure.putString(
        app.contentResolver, Settings.Secure.ENABLED_ACCESSIBILITY_SERVICES, packages.joinToString(":") { "$it/.Service" },
    )

    /**
     * Installs a package labelled "App <pkg>", which is the text the audit assertions search for;
     * system sets FLAG_SYSTEM.
     */
    private fun install(pkg: String, installer: String?, system: Boolean = false) {
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            applicationInfo = ApplicationInfo().apply {
                packageName = pkg
                nonLocalizedLabel = "App $pkg"
                if (system) flags = ApplicationInfo.FLAG_SYSTEM
            }
        })
        // With a null installer no install source is recorded, which the screen shows as
        // "Instalador: desconocido".
        if (installer != null) shadowOf(app.packageManager).setInstallSourceInfo(pkg, installer, installer)
    }

    @Test
    fun shieldOnAsksConsentThenStartsTheService() {
        val scenario = launch()
        // The first click is refused (RESULT_CANCELED) and the second is accepted (RESULT_OK).
        // Each result is delivered to the consent intent that the click opened.
        for (result in listOf(Activity.RESULT_CANCELED, Activity.RESULT_OK)) {
            click(OFF)
            scenario.onActivity { shadowOf(it).run { receiveResult(nextStartedActivityForResult.intent, result, null) } }
        }
        assertEquals("Permiso de VPN no concedido. El escudo DNS no puede activarse.", ShadowToast.getTextOfLatestToast())
        compose.onNodeWithText(OFF).assertIsOff()
        // Only the accepted round starts a service: the first nextStartedService carries
        // ACTION_START, and the next call finds nothing.
        assertEquals(AntiPhishingVpnService.ACTION_START, shadowOf(app).nextStartedService.action)
        assertNull(shadowOf(app).nextStartedService)

        // A null prepare result means consent was already given, so the click should start the
        // service directly. The finally block restores a non-null result, because this shadow
        // setting is static and would otherwise carry into later tests.
        ShadowVpnService.setPrepareResult(null)
        try {
            click(OFF)
            val started = shadowOf(app).nextStartedService
            assertEquals(AntiPhishingVpnService::class.java.name, started.component!!.className)
            assertEquals(AntiPhishingVpnService.ACTION_START, started.action)
        } finally {
            ShadowVpnService.setPrepareResult(Intent())
        }
    }

    @Test
    fun shieldOffClearsTheFlagAndStopsTheService() {
        // The service is created and started before launch, so the screen opens with the shield
        // on.
        val service = Robolectric.buildService(AntiPhishingVpnService::class.java).create().startCommand(0, 1)
        try {
            launch()
            click("Escudo DNS activado")
            // The flag is cleared as soon as the switch is clicked, before the stop intent reaches
            // the service.
            assertFalse(preferences.isVpnActive())
            compose.onNodeWithText(OFF).assertIsOff()
            // The system stays bound to an established VPN: only ACTION_STOP ends it.
            service.withIntent(shadowOf(app).nextStartedService).startCommand(0, 2)
            assertFalse(AntiPhishingVpnService.isRunning)
        } finally {
            service.destroy()
        }
    }

    @Test
    fun blockedCounterShowsAndResets() {
        launch()
        // The block is recorded after launch, so the screen has to pick up the preference change;
        // awaitShown waits for that.
        preferences.recordBlockedDomain("wsp-premios.com", "Patron de dominio WSP sospechoso")
        awaitShown("Bloqueados: 1")
        assertTrue(shown("wsp-premios.com") && shown("Patron de dominio WSP sospechoso"))
        click("Reiniciar contador")
        awaitShown("Bloqueados: 0")
        assertFalse(shown("wsp-premios.com"))
    }

    @Test
    fun checklistIsSavedAndShownAfterRecreate() {
        val scenario = launch()
        // PASSKEYS is clicked once and ends checked. TWO_STEP is clicked twice and ends unchecked,
        // but its key has now been written.
        click(ChecklistItem.PASSKEYS.title)
        click(ChecklistItem.TWO_STEP.title)
        click(ChecklistItem.TWO_STEP.title)
        val prefs = app.getSharedPreferences(ShieldPreferences.PREFS_NAME, 0)
        // The defaults are the opposite of the expected values, so each assertion passes only if
        // the key was actually stored: true for PASSKEYS, false for TWO_STEP.
        assertTrue(prefs.getBoolean(ChecklistItem.PASSKEYS.prefKey, false))
        assertFalse(prefs.getBoolean(ChecklistItem.TWO_STEP.prefKey, true))
        // After recreate, the checkbox states must come from the stored preferences, since the
        // activity is rebuilt.
        scenario.recreate()
        compose.onNodeWithText(ChecklistItem.PASSKEYS.title).assertIsOn()
        compose.onNodeWithText(ChecklistItem.TWO_STEP.title).assertIsOff()
    }

    @Test
    fun auditListsRiskyAppsOnStartRescanAndResume() {
        // Six entries are enabled and all six are counted. Only com.sideloaded.spy (installer
        // com.example.store) and com.unknown.source (no installer) are listed. The Play-installed
        // app, the system app, the app's own package and the package that is not installed are not
        // listed.
        install("com.sideloaded.spy", "com.example.store")
        install("com.unknown.source", null)
        install("com.from.play", "com.android.vending")
        install("com.vendor.system", null, system = true)
        enableAccessibility("com.sideloaded.spy", "com.from.play", "com.vendor.system", app.packageName, "com.not.installed", "com.unknown.source")
        val scenario = launch()
        awaitShown("Servicios de accesibilidad activos: 6")
        assertTrue(shown("App com.sideloaded.spy") && shown("Instalador: com.example.store"))
        assertTrue(shown("App com.unknown.source") && shown("Instalador: desconocido"))
        assertFalse(shown("com.from.play") || shown("com.vendor.system") || shown(app.packageName) || shown("com.not.installed"))

        // enableAccessibility replaces the list, so this rescan sees only com.late.one.
        install("com.late.one", null)
        enableAccessibility("com.late.one")
        click("Volver a analizar")
        awaitShown("App com.late.one")

        install("com.later.two", null)
        enableAccessibility("com.later.two")
        // No button is clicked here; the resume alone must trigger a scan that finds
        // com.later.two.
        resume(scenario)
        awaitShown("App com.later.two")
    }

    @Test
    @Config(shadows = [FailingPackageManager::class])
    fun auditErrorsAreShown() {
        enableAccessibility("com.fail.loud")
        launch()
        awaitShown("Error en el analisis: Paquete ilegible")
        enableAccessibility("com.fail.mute")
        click("Volver a analizar")
        awaitShown("Error en el analisis: Error desconocido")
    }

    @Test
    fun buttonsOpenSettingsWhatsAppDialerAndShield() {
        launch()
        // Each call takes the next started activity from the queue, so every assertion checks the
        // intent from the click just before it.
        val started = { shadowOf(app).nextStartedActivity }
        click("Abrir ajustes de accesibilidad")
        assertEquals(Settings.ACTION_ACCESSIBILITY_SETTINGS, started().action)
        click("Marcar #002# (anular desvios)")
        // The # signs in the dial string are sent percent-encoded as %23.
        started().let { assertEquals(Intent.ACTION_DIAL, it.action); assertEquals("tel:%23002%23", it.dataString) }
        click("Abrir blindaje de pantalla")
        assertEquals(SecurityShieldActivity::class.java.name, started().component!!.className)

        click("Abrir WhatsApp")
        // With no WhatsApp app installed, the button falls back to opening the download page.
        assertEquals("https://www.whatsapp.com/download", started().dataString)
        // Once this business package has a launcher activity, the same button starts that
        // component instead.
        val business = ComponentName("com.whatsapp.w4b", "com.whatsapp.w4b.Main")
        shadowOf(app.packageManager).addActivityIfNotPresent(business)
        shadowOf(app.packageManager).addIntentFilterForActivity(
            business, IntentFilter(Intent.ACTION_MAIN).apply { addCategory(Intent.CATEGORY_LAUNCHER) },
        )
        click("Abrir WhatsApp")
        assertEquals(business, started().component)
        shadowOf(app.packageManager).removeActivity(business)
        // After the activity is removed, checkActivities(true) makes starting an intent with no
        // matching activity throw, so the browser fallback also fails and the toast is shown.
        shadowOf(app).checkActivities(true)
        click("Abrir WhatsApp")
        assertEquals("No se pudo abrir WhatsApp ni el navegador", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun notificationCardGoesOnceGranted() {
        val scenario = launch()
        click("Permitir notificaciones")
        scenario.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            assertEquals(listOf(Manifest.permission.POST_NOTIFICATIONS), request.requestedPermissions.toList())
            // Granting through the result callback hides the card in this activity only; the
            // shadow application still has no such permission.
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        compose.onNodeWithText("Permitir notificaciones").assertDoesNotExist()

        // The second launch checks the permission again and shows the card. It disappears only
        // after grantPermissions and a resume.
        val second = launch()
        compose.onNodeWithText("Permitir notificaciones").assertExists()
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        resume(second)
        compose.onNodeWithText("Permitir notificaciones").assertDoesNotExist()
    }

    @Test
    fun staleVpnFlagIsClearedOnStartAndResume() {
        // The flag is set to true with no service running. Launch must clear it, and so must
        // resume after the flag is set again.
        preferences.setVpnActive(true)
        val scenario = launch()
        assertFalse(preferences.isVpnActive())
        preferences.setVpnActive(true)
        // The screen briefly shows the re-set flag as on; the resume must clear it and bring the
        // switch back to off.
        awaitShown("Escudo DNS activado")
        resume(scenario)
        assertFalse(preferences.isVpnActive())
        compose.onNodeWithText(OFF).assertIsOff()
    }
}

/** Test shadow: the package manager fails for packages named com.fail.*, with no message for *.mute. */
@Implements(className = "android.app.ApplicationPackageManager", isInAndroidSdk = false)
class FailingPackageManager : ShadowApplicationPackageManager() {
    @Implementation
    override fun getApplicationInfo(packageName: String, flags: Int): ApplicationInfo =
        if (packageName.startsWith("com.fail")) {
            // A com.fail* name ending in "mute" throws with a null message; every other com.fail*
            // name throws "Paquete ilegible".
            throw IllegalStateException(if (packageName.endsWith("mute")) null else "Paquete ilegible")
        } else {
            super.getApplicationInfo(packageName, flags)
        }
}
