package com.telvavo.cdm

import android.os.Looper
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.ComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.lifecycle.ViewModelProvider
import androidx.test.core.app.ActivityScenario
import com.google.gson.Gson
import com.telvavo.cdm.data.models.DisplayContent
import com.telvavo.cdm.utils.PreferencesManager
import com.telvavo.cdm.viewmodel.DisplayViewModel
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertTrue
import org.robolectric.Shadows.shadowOf
import java.io.Closeable
import java.io.File
import java.nio.file.Files
import java.time.Duration
import java.util.concurrent.CopyOnWriteArrayList
import kotlin.concurrent.thread

/** Runs stubs/server.js on a free port with a media folder of its own, and keeps its request log. */
class StubServer : Closeable {
    val mediaDir: File = Files.createTempDirectory("cdm-media").toFile()
    private val process = ProcessBuilder("node", "stubs/server.js")
        .redirectErrorStream(true)
        .apply { environment()["PORT"] = "0"; environment()["MEDIA_DIR"] = mediaDir.path }
        .start()
    val log = CopyOnWriteArrayList<String>()
    private val http = OkHttpClient()
    val url: String

    init {
        val output = process.inputStream.bufferedReader()
        url = output.readLine().substringAfter("listening on ")
        thread(isDaemon = true) { output.forEachLine { log.add(it) } }
    }

    fun requests(line: String) = log.count { it == line }

    fun writeMedia(path: String, bytes: ByteArray) = File(mediaDir, path).apply { parentFile!!.mkdirs(); writeBytes(bytes) }

    fun get(path: String): String = call(Request.Builder().url(url + path))

    /** The operator stores [content] as the current content of company "acme" and sends it to its displays. */
    fun publish(content: DisplayContent) = post("/admin/acme/content", Gson().toJson(content))

    fun post(path: String, json: String = "{}"): String =
        call(Request.Builder().url(url + path).post(json.toRequestBody("application/json".toMediaType())))

    private fun call(request: Request.Builder) = http.newCall(request.build()).execute().use { it.body!!.string() }

    override fun close() {
        process.destroy()
        process.waitFor()
        mediaDir.deleteRecursively()
    }
}

/**
 * Lets the app run for 50 ms of about real time: the paused main looper's clock follows the wall
 * clock, and so does compose's clock where a test has stopped it advancing itself.
 */
fun ComposeTestRule.step() {
    Thread.sleep(50)
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50))
    if (!mainClock.autoAdvance) mainClock.advanceTimeBy(50)
    waitForIdle()
}

fun ComposeTestRule.runUntil(seconds: Int = 20, condition: () -> Boolean) {
    repeat(seconds * 20) {
        if (condition()) return
        step()
    }
    assertTrue("condition not met within $seconds s", condition())
}

/** The texts on screen, in the order they are laid out. */
fun ComposeTestRule.screenTexts() =
    onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsProperties.Text), useUnmergedTree = true)
        .fetchSemanticsNodes().flatMap { node -> node.config[SemanticsProperties.Text].map { it.text } }

/**
 * Starts MainActivity as the launcher does. AndroidViewModelFactory keeps the first Application it
 * sees in a static, while Robolectric gives each test a new Application in the same class loader:
 * clearing it gives the view model this test's Application, as on a device with its one Application.
 */
fun launchApp(): ActivityScenario<MainActivity> {
    ViewModelProvider.AndroidViewModelFactory::class.java.getDeclaredField("_instance")
        .apply { isAccessible = true }.set(null, null)
    return ActivityScenario.launch(MainActivity::class.java)
}

fun ActivityScenario<MainActivity>.viewModel(): DisplayViewModel {
    var viewModel: DisplayViewModel? = null
    onActivity { viewModel = ViewModelProvider(it)[DisplayViewModel::class.java] }
    return viewModel!!
}

/** A display set up before: what Continue on the settings screen stores. */
fun PreferencesManager.saveSetup(url: String, slug: String = "acme", name: String = "Lobby TV") {
    setServerUrl(url)
    setCompanySlug(slug)
    setDisplayName(name)
    setSetupComplete(true)
    isFirstLaunch = false
}

/** Fills the first-launch settings as a user would (the server URL through Change Server) and presses Continue. */
fun ComposeTestRule.enterSetup(url: String, slug: String, name: String) {
    onNodeWithText("Company Slug").performTextInput(slug)
    onNodeWithText("Display Name🥰").performTextInput(name)
    onNodeWithText("Change Server").performScrollTo().performClick()
    onNode(hasSetTextAction() and hasText("https://server.example")).performTextReplacement(url)
    onNodeWithText("OK").performClick()
    onNodeWithText("Continue").performScrollTo().performClick()
}
