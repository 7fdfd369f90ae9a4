/*
 * Checks the app's real entry point by resolving the package's launch intent and starting
 * MainActivity through it. It then asserts that three section titles exist and saves a screenshot
 * of the decor view as a PNG. The screen size and density come from the Config qualifiers, and
 * NATIVE graphics mode makes the drawing produce real pixels.
 */
package com.solvalor.whatsapp

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/** The start: the launcher intent opens the main screen, saved as target/main-screen.png. */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xhdpi")
class LauncherTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun launcherIntentShowsTheMainScreen() {
        val context = ApplicationProvider.getApplicationContext<Context>()
        // The !! makes the test fail at once if the package has no launcher activity.
        val launch = context.packageManager.getLaunchIntentForPackage(context.packageName)!!
        ActivityScenario.launch<MainActivity>(launch).use { scenario ->
            for (section in listOf("Escudo DNS anti-phishing", "Dominios bloqueados", "Auditoria de accesibilidad")) {
                compose.onNodeWithText(section).assertExists()
            }
            scenario.onActivity { activity ->
                val view = activity.window.decorView
                // The bitmap uses the decor view's measured size, so the PNG matches the
                // configured w411dp-h891dp-xhdpi screen.
                val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                view.draw(Canvas(bitmap))
                // The PNG is written at quality 100, with the path relative to the test's working
                // directory.
                File("target/main-screen.png").outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            }
        }
    }
}
