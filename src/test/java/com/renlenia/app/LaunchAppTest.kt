/*
 * Launches MainActivity under Robolectric with native graphics on a fixed screen configuration and
 * checks its first screen. Without a signin property it asserts that the text Войти is displayed.
 * With the property it fills both fields, submits and waits for that text to disappear. It then
 * prints the semantics tree and saves a PNG of the window.
 */
package com.renlenia.app

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.printToString
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import java.io.File

/**
 * The start: MainActivity as the launcher opens it. Prints what the screen shows and saves a screenshot.
 * With -Dsignin=EMAIL:PASSWORD (and the stand-in server running) it signs in first.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
class LaunchAppTest {
    @get:Rule
    val compose = createAndroidComposeRule<MainActivity>()

    @Test
    fun startShowsSignInWithoutLease() {
        // Splits at the first colon only, so "user:pa:ss" gives the login user and the password
        // "pa:ss".
        val signIn = System.getProperty("signin")?.split(":", limit = 2)
        if (signIn == null) compose.onNodeWithText("Войти").assertIsDisplayed() else {
            compose.onNode(hasText("Почта или логин") and hasSetTextAction()).performTextInput(signIn[0])
            compose.onNode(hasText("Пароль") and hasSetTextAction()).performTextInput(signIn[1])
            compose.onNodeWithText("Войти").performClick()
            // Waits up to 20 seconds until no node shows the button text, and fails the test on
            // timeout.
            compose.waitUntil(20_000) { compose.onAllNodes(hasText("Войти")).fetchSemanticsNodes().isEmpty() }
        }
        compose.waitForIdle()
        // The unmerged tree lists every node, including children that are merged into buttons.
        println("=== MainActivity shows:\n" + compose.onRoot(useUnmergedTree = true).printToString())
        val view = compose.activity.window.decorView
        val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        // Drawing runs on the UI thread into a bitmap sized like the decor view.
        compose.runOnUiThread { view.draw(Canvas(bitmap)) }
        // The path is relative to the working directory; missing folders are created.
        val out = File("target/screenshots/start.png").apply { parentFile?.mkdirs() }
        out.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("=== screenshot ${bitmap.width}x${bitmap.height}: ${out.absolutePath}")
    }
}
