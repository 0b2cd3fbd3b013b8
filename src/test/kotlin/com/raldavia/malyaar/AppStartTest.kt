/*
 * Launches MainActivity under Robolectric and collects every text in the unmerged semantics tree.
 * It then saves a PNG of the window and checks which first screen appears. One test starts from a
 * fresh install and expects a text containing ثبت. The other opens a test shop on the app's state
 * before launch and expects the shop's name.
 */
package com.raldavia.malyaar

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start, as Android does it (MalyaarApp, then MainActivity), with the host side of
 * [TestMalyaarApp]. Prints the texts the first screen shows and saves a screenshot of it.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class AppStartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * The texts are gathered after waitForIdle, so the first composition has settled. The use
     * block closes the scenario once the screenshot is written.
     */
    private fun start(name: String): List<String> {
        val texts = mutableListOf<String>()
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            compose.waitForIdle()
            fun walk(n: SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { texts += it.text }
                n.children.forEach(::walk)
            }
            // Using the unmerged tree means texts that would be merged into a parent node are
            // still collected one by one. walk visits the nodes depth-first.
            walk(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode())
            scenario.onActivity { activity ->
                val root = activity.window.decorView
                val bmp = Bitmap.createBitmap(root.width, root.height, Bitmap.Config.ARGB_8888)
                root.draw(Canvas(bmp))
                // The path is relative to the working directory, and the folder is created if it
                // is missing. name keeps the two tests' images apart.
                val out = File("target/screenshots/$name.png").apply { parentFile?.mkdirs() }
                out.outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
                println("screenshot: ${out.absolutePath}")
            }
        }
        println("first screen ($name):\n" + texts.joinToString("\n") { "  $it" })
        return texts
    }

    @Test fun newInstallStartsOnSignUp() {
        val texts = start("start")
        assertTrue(texts.toString(), texts.any { "ثبت" in it })
    }

    @Test fun storedShopWithUnlockedDbStartsOnHome() {
        // Prepares the app's state before the activity launches, so the start finds a stored shop.
        TestShop.open(ApplicationProvider.getApplicationContext<MalyaarApp>().state)
        val texts = start("home")
        assertTrue(texts.toString(), texts.any { "دکان آزمایشی" in it })
    }
}
