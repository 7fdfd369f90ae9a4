/*
 * Shows SecurityShieldScreen in a window marked FLAG_SECURE. On API 35 and later it also tells the
 * screen whether the display is currently being recorded. The recording callback is registered in
 * onCreate before the content is set and removed in onDestroy. Its updates go into Compose state,
 * so each change recomposes the screen.
 */
package com.solvalor.whatsapp

import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.SystemBarStyle
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.solvalor.whatsapp.ui.SecurityShieldScreen
import com.solvalor.whatsapp.ui.theme.EscudoTheme
import com.solvalor.whatsapp.util.IntentActions
import java.util.function.Consumer

/**
 * Pantalla dedicada a proteger y verificar la cuenta (ver [SecurityShieldScreen]).
 *
 * FLAG_SECURE bloquea capturas y grabación mientras esta activity está en primer plano.
 */
class SecurityShieldActivity : ComponentActivity() {

    /**
     * Held in Compose state, so writes from the recording callback trigger recomposition.
     */
    private var isScreenRecording by mutableStateOf(false)

    /**
     * Keeps the exact instance that was registered so onDestroy can remove it. It is null when
     * nothing is registered.
     */
    private var screenRecordingCallback: Consumer<Int>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_SECURE)
        enableEdgeToEdge(
            statusBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
            navigationBarStyle = SystemBarStyle.dark(Color.TRANSPARENT),
        )
        // Runs before setContent, so the initial recording state is already known for the first
        // frame.
        registerScreenRecordingCallback()
        setContent {
            EscudoTheme {
                SecurityShieldScreen(
                    isScreenRecording = isScreenRecording,
                    supportsAutomaticDetection = Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM,
                    onClose = { finish() },
                    onDialReset = { IntentActions.dialVoicemailReset(this) },
                    onOpenWhatsApp = { IntentActions.openWhatsApp(this) },
                )
            }
        }
    }

    private fun registerScreenRecordingCallback() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.VANILLA_ICE_CREAM) return
        // addScreenRecordingCallback solo existe desde API 35; cualquier fallo
        // deja la detección desactivada.
        runCatching {
            // Only SCREEN_RECORDING_STATE_VISIBLE counts as recording. Any other state sets false.
            val callback = Consumer<Int> { state ->
                isScreenRecording = state == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
            }
            screenRecordingCallback = callback
            // Returns the state at registration time. Using the main executor means later callback
            // writes also happen on the main thread.
            val initial = windowManager.addScreenRecordingCallback(
                ContextCompat.getMainExecutor(this),
                callback,
            )
            isScreenRecording = initial == WindowManager.SCREEN_RECORDING_STATE_VISIBLE
        }.onFailure {
            screenRecordingCallback = null
            isScreenRecording = false
        }
    }

    override fun onDestroy() {
        // Removal is attempted only on API 35 and later, and only if a callback was registered. A
        // failure here is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.VANILLA_ICE_CREAM) {
            screenRecordingCallback?.let { callback ->
                runCatching { windowManager.removeScreenRecordingCallback(callback) }
            }
        }
        screenRecordingCallback = null
        super.onDestroy()
    }
}
