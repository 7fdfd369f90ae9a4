package com.solvalor.whatsapp.ui

import androidx.compose.runtime.Composer
import com.solvalor.whatsapp.data.ShieldSnapshot

// Restart lambda that recomposes the shield screen with its captured arguments.
class ShieldScreenExternalSyntheticLambda7(
    val snapshot: ShieldSnapshot,
    val state: AuditUiState,
    val enabled: Boolean,
    val valueCallback: Function1<*, *>,
    val firstAction: Function0<*>,
    val pairCallback: Function2<*, *, *>,
    val secondAction: Function0<*>,
    val thirdAction: Function0<*>,
    val fourthAction: Function0<*>,
    val fifthAction: Function0<*>,
    val sixthAction: Function0<*>,
    val seventhAction: Function0<*>,
    val changed: Int,
    val defaults: Int
) : Function2<Composer, Int, Any?> {
    /**
     * The captured changed and defaults values are replayed on every restart, and recomposeFlags
     * is passed through unchanged.
     */
    override fun invoke(composer: Composer, recomposeFlags: Int): Any? {
        // Arguments are positional and many share the type Function0, so swapping two of them
        // still compiles while wiring the wrong callback.
        return recomposeShieldScreen(snapshot, state, enabled, valueCallback, firstAction, pairCallback, secondAction, thirdAction, fourthAction, fifthAction, sixthAction, seventhAction, changed, defaults, composer, recomposeFlags)
    }
}
