/*
 * Renders the launched MainActivity's window into a bitmap, saves it as target/start.png and
 * prints every text in the semantics tree.
 */
package com.brasavia.norquayscale

import android.graphics.Bitmap
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.isRoot
import androidx.test.ext.junit.runners.AndroidJUnit4
import java.io.File
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The README's start command (not part of the test run): starts MainActivity, writes a picture of
 * the screen to target/start.png and prints the texts on screen.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class StartApp {
    @get:Rule val compose = createAndroidComposeRule<MainActivity>()

    @Test fun start() {
        compose.waitForIdle()
        val v = compose.activity.window.decorView
        // The bitmap is sized to the decor view on the 411×891 dp xxhdpi screen set by @Config.
        // NATIVE graphics mode lets the draw produce real pixels.
        val bmp = Bitmap.createBitmap(v.width, v.height, Bitmap.Config.ARGB_8888)
        v.draw(android.graphics.Canvas(bmp))
        File("target/start.png").outputStream().use { bmp.compress(Bitmap.CompressFormat.PNG, 100, it) }
        // Each root is walked depth-first, and each text node's strings are printed with a TEXT
        // prefix.
        compose.onAllNodes(isRoot()).fetchSemanticsNodes().forEach { root ->
            fun walk(n: androidx.compose.ui.semantics.SemanticsNode) {
                n.config.getOrNull(SemanticsProperties.Text)?.forEach { println("TEXT " + it.text) }
                n.children.forEach(::walk)
            }
            walk(root)
        }
        println("Picture of the screen: app/target/start.png")
    }
}
