/*
 * Drives the screen-shield activity under Robolectric and Compose, reaching it through the main
 * screen's button as a user would. Each test checks the window's FLAG_SECURE flag and the shield
 * texts, pushes recording-state changes through the framework's recording-callback registry by
 * reflection, or follows the intents its buttons start. Every launched ActivityScenario goes into
 * one list that is closed after each test. The compose rule is empty, so it attaches to whichever
 * activity a scenario launches instead of starting its own.
 */
package com.solvalor.whatsapp

import android.Manifest
import android.app.Application
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Looper
import android.util.ArrayMap
import android.view.WindowManager
import android.window.IScreenRecordingCallback
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(AndroidJUnit4::class)
class SecurityShieldActivityTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val app = ApplicationProvider.getApplicationContext<Application>()

    private val scenarios = mutableListOf<ActivityScenario<*>>()

    @After
    fun closeScenarios() = scenarios.forEach { it.close() }

    /**
     * Robolectric records startActivity calls instead of performing them, so the intent fired by
     * the main screen's button is taken from the shadow application and launched here. Both
     * scenarios are tracked for closing.
     */
    private fun openFromMainScreen(): ActivityScenario<SecurityShieldActivity> {
        scenarios += ActivityScenario.launch(MainActivity::class.java)
        compose.onNodeWithText("Abrir blindaje de pantalla").performScrollTo().performClick()
        return ActivityScenario.launch<SecurityShieldActivity>(shadowOf(app).nextStartedActivity).also { scenarios += it }
    }

    /**
     * performScrollTo brings a button further down a scrolling layout into view before it is
     * clicked.
     */
    private fun click(text: String) = compose.onNodeWithText(text).performScrollTo().performClick()

    // The framework's own recording registry: the system reports through its notifier.
    private val recordingCallbacks: Any
        get() = ReflectionHelpers.callStaticMethod(Class.forName("android.view.ScreenRecordingCallbacks"), "getInstance")

    /**
     * Calls the registry's notifier as the system would, then idles the main looper so that work
     * posted to the main thread by the callback, and the recomposition it causes, has run before
     * the test asserts.
     */
    private fun systemReportsRecording(recording: Boolean) {
        ReflectionHelpers.getField<IScreenRecordingCallback>(recordingCallbacks, "mCallbackNotifier")
            .onScreenRecordingStateChanged(recording)
        shadowOf(Looper.getMainLooper()).idle()
    }

    @Test
    fun windowIsSecureAndTheShieldShowsGreen() {
        openFromMainScreen().onActivity {
            // FLAG_SECURE is one bit in the flags word, so it is masked out and tested for
            // nonzero.
            assertTrue(it.window.attributes.flags and WindowManager.LayoutParams.FLAG_SECURE != 0)
        }
        compose.onNodeWithText("BLINDAJE ACTIVO").assertExists()
        compose.onNodeWithText("Si alguien te pidio compartir pantalla, cierra la llamada y desconfia.").assertExists()
        compose.onNodeWithText("Deteccion automatica no disponible").assertDoesNotExist()
    }

    @Test
    fun recordingTurnsTheShieldRedUntilItStops() {
        // The system refuses addScreenRecordingCallback to an app that does not ask for this.
        val asked = app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PERMISSIONS).requestedPermissions
        // requestedPermissions is null when the manifest asks for nothing; the !! turns that case
        // into a failure instead of a silent pass.
        assertTrue(Manifest.permission.DETECT_SCREEN_RECORDING in asked!!)
        val scenario = openFromMainScreen()
        systemReportsRecording(true)
        compose.onNodeWithText("GRABACION DETECTADA").assertExists()
        compose.onNodeWithText("Cierra la videollamada o la proyeccion antes de abrir WhatsApp.").assertExists()
        // Switching recording back off checks that the shield returns to its active text instead
        // of staying in the alert state.
        systemReportsRecording(false)
        compose.onNodeWithText("BLINDAJE ACTIVO").assertExists()
        var callback: Any? = null
        // The activity's private callback is read by reflection, so the same object can be looked
        // up as a key in the framework's mCallbacks map.
        scenario.onActivity { callback = ReflectionHelpers.getField(it, "screenRecordingCallback") }
        val registered = ReflectionHelpers.getField<ArrayMap<*, *>>(recordingCallbacks, "mCallbacks")
        assertTrue(registered.containsKey(callback))
        // registered is the live map, so after the activity is destroyed the same lookup must
        // fail, which shows the callback was removed on teardown.
        scenario.close()
        assertFalse(registered.containsKey(callback))
    }

    @Test
    fun buttonsDialOpenWhatsAppAndClose() {
        val scenario = openFromMainScreen()
        click("Anular desvio de llamadas (#002#)")
        shadowOf(app).nextStartedActivity.let {
            assertEquals(Intent.ACTION_DIAL, it.action)
            // Each '#' is percent-encoded as %23 in the tel: URI, so the dialer receives the
            // literal #002# sequence.
            assertEquals("tel:%23002%23", it.dataString)
        }
        click("Abrir WhatsApp protegido")
        assertEquals("https://www.whatsapp.com/download", shadowOf(app).nextStartedActivity.dataString)
        click("Cerrar")
        scenario.onActivity { assertTrue(it.isFinishing) }

        // A second launch straight from an explicit intent skips the main screen and checks that
        // the back arrow, found by its content description, also finishes the activity.
        val intent = Intent(app, SecurityShieldActivity::class.java)
        scenario.close()
        val again = ActivityScenario.launch<SecurityShieldActivity>(intent).also { scenarios += it }
        compose.onNodeWithContentDescription("Volver").performClick()
        again.onActivity { assertTrue(it.isFinishing) }
    }
}
