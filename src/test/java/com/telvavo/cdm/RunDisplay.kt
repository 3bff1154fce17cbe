package com.telvavo.cdm

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowStatFs
import java.io.File

/**
 * Starts the app as Android would, under Robolectric, against a running signage server (README: Run):
 * sets the display up through the settings screen, lets it run in real time printing its UiState and
 * the screen's texts whenever they change, and saves its last frame as a PNG screenshot. Its name keeps it out of `mvn test`.
 */
@RunWith(AndroidJUnit4::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class RunDisplay {

    @get:Rule
    val compose = createEmptyComposeRule()

    @Test
    fun run() {
        // The device's part: this machine's real disk space, as StatFs would report it.
        val cacheDir = ApplicationProvider.getApplicationContext<Context>().cacheDir
        val block = ShadowStatFs.BLOCK_SIZE
        ShadowStatFs.registerStats(cacheDir, (cacheDir.totalSpace / block).toInt(), (cacheDir.freeSpace / block).toInt(), (cacheDir.usableSpace / block).toInt())

        launchApp().use { scenario ->
            compose.enterSetup(
                System.getProperty("cdm.server", "http://127.0.0.1:3000"),
                System.getProperty("cdm.slug", "acme"),
                System.getProperty("cdm.name", "Lobby TV")
            )
            var shown = ""
            var frame: Bitmap? = null
            repeat(System.getProperty("cdm.seconds", "30").toInt() * 20) {
                val now = "${scenario.viewModel().uiState.value}\n    screen: ${compose.screenTexts().joinToString(" | ")}"
                if (now != shown) println(now)
                shown = now
                compose.step()
                // The window is drawn each step, as a device draws each frame (a crossfade needs them).
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    frame = frame ?: Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(frame!!))
                }
            }
            val screenshot = File(System.getProperty("cdm.screenshot", "target/screenshot.png"))
            screenshot.outputStream().use { frame!!.compress(Bitmap.CompressFormat.PNG, 100, it) }
            println("screenshot: ${screenshot.absolutePath}")
        }
    }
}
