/*
 * Launches MainActivity with no stored session and checks that the first screen is the auth
 * screen. It then prints every text on that screen and saves a PNG of it, drawing the decor view
 * into a bitmap, which needs the native graphics mode set on the class.
 */
package com.bravatec.babyfeeding

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.isRoot
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

// Also the README's way to start the app: prints the first screen's texts and writes its PNG.
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class StartTest {
    @get:Rule
    val rule = createAndroidComposeRule<MainActivity>()

    @Test
    fun firstStartShowsTheAuthScreen() {
        rule.onNodeWithText("宝贝喂养").assertExists()
        rule.onNodeWithText("口令").assertExists()
        rule.onNodeWithText("加入").assertExists()

        // Every node except the root walks the whole semantics tree, printing each text once per
        // node that holds it.
        rule.onAllNodes(isRoot().not()).fetchSemanticsNodes().forEach { node ->
            node.config.getOrNull(SemanticsProperties.Text)?.forEach { println("screen text: $it") }
        }
        val view = rule.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888).also { view.draw(Canvas(it)) }
        // The relative path resolves against the test's working directory.
        val png = File("target/screenshots/start.png").apply { parentFile!!.mkdirs() }
        png.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("screenshot: ${png.absolutePath}")
    }
}
