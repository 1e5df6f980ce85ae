/*
 * Opens the app once from a data file so it can be looked at, and asserts nothing: it fills the
 * database, launches MainActivity, moves the Compose clock on by one second, prints every text
 * node and saves a picture of the window. The native graphics mode and the fixed
 * w411dp-h891dp-xxhdpi qualifiers make the drawn bitmap hold real pixels at a set size. The data
 * path comes from the app.data system property, with the stubs file as the default.
 */
package com.example

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * Starts the app under Robolectric, the Android host here: loads the Firebase data file
 * (stubs/firebase-data.json, or -Dapp.data=<file>) into the stand-in, starts MainActivity, prints
 * the texts on screen and writes target/screens/home.png. Run by the README's start command.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class RunApp {
    @get:Rule val rule = createEmptyComposeRule()

    @Test
    fun start() {
        writeFirebase(File(System.getProperty("app.data") ?: "stubs/firebase-data.json").readText())
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        rule.mainClock.advanceTimeBy(1_000)
        rule.waitForIdle()
        // Each node's Text is a list of strings, joined with spaces onto one printed line.
        rule.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text)).fetchSemanticsNodes()
            .forEach { node -> println(node.config[SemanticsProperties.Text].joinToString(" ")) }
        scenario.onActivity { activity ->
            val view = activity.window.decorView
            // The bitmap takes the decor view's laid-out size. The quality 100 below has no
            // effect, because PNG is lossless.
            val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
            view.draw(Canvas(bitmap))
            // The file is relative to the working directory, and target/screens is created if it
            // is missing.
            val png = File("target/screens/home.png").also { it.parentFile?.mkdirs() }
            png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("Screen written to $png")
        }
    }
}
