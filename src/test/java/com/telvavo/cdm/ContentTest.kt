/*
 * Runs the main activity end to end against a local stub server. It covers setup through the
 * settings screen, live content updates and reload requests, an offline start from the cache, and
 * a server URL that is not a URL. Each test publishes content, launches the app, then waits until
 * the view model's UiState or the server's request log shows the expected result. The server is
 * closed after every test.
 */
package com.telvavo.cdm

import android.content.Context
import android.view.KeyEvent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.google.gson.JsonParser
import com.telvavo.cdm.data.cache.ContentCacheManager
import com.telvavo.cdm.data.models.Advertisement
import com.telvavo.cdm.data.models.DisplayContent
import com.telvavo.cdm.utils.PreferencesManager
import com.telvavo.cdm.viewmodel.UiState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class ContentTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesManager(context)
    private val server = StubServer()

    @After
    fun stopServer() = server.close()

    /**
     * The media path is uploads/<id>.png, which is the path the setup test later waits for the app
     * to request.
     */
    private fun image(id: String) = Advertisement(id, "Ad $id", "IMAGE", "uploads/$id.png")

    private fun ActivityScenario<MainActivity>.waitForImage(ad: Advertisement) =
        compose.runUntil { (viewModel().uiState.value as? UiState.DisplayingImage)?.ad == ad }

    /**
     * Counts GET requests for this slug's current content. The reload check compares this count
     * against a baseline taken before.
     */
    private fun contentFetches() = server.requests("GET /api/display/acme/current")

    @Test
    fun setupConnectsAndShowsTheCurrentImage() {
        val ad = image("welcome")
        server.writeMedia(ad.mediaPath, ByteArray(64))
        server.publish(DisplayContent("advertisement", ad))
        launchApp().use { scenario ->
            compose.enterSetup(server.url, "acme", "Lobby TV")
            scenario.waitForImage(ad)
            // Waiting for the media request shows the image was fetched from the server, not only
            // set in the UiState.
            compose.runUntil { server.requests("GET /uploads/welcome.png") > 0 }

            // Set up again under another name: the display's first connection ends.
            scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)) }
            compose.onNodeWithText("Display Name🥰").performTextReplacement("Hall TV")
            compose.onNodeWithText("Continue").performScrollTo().performClick()
            // The server's display list must show the new name and no longer the old one. Adding a
            // second connection is not enough; the first one has to end.
            compose.runUntil { server.get("/admin/displays").let { "Hall TV" in it && "Lobby TV" !in it } }
        }
    }

    @Test
    fun liveUpdatesReplaceTheContentAndReloadsFetchItAgain() {
        server.publish(DisplayContent("advertisement", image("first")))
        prefs.saveSetup(server.url)
        launchApp().use { scenario ->
            scenario.waitForImage(image("first"))
            compose.runUntil { server.get("/admin/displays").contains("acme") }
            // The first registered display must carry the slug and a query holding a name, a
            // fingerprint starting with android_, and a deviceInfo JSON string with a screen
            // entry.
            val display = JsonParser.parseString(server.get("/admin/displays")).asJsonArray[0].asJsonObject
            val query = display["query"].asJsonObject
            assertEquals("acme", display["slug"].asString)
            assertEquals("Lobby TV", query["name"].asString)
            assertTrue(query["fingerprint"].asString.startsWith("android_"))
            assertTrue(JsonParser.parseString(query["deviceInfo"].asString).asJsonObject.has("screen"))

            server.publish(DisplayContent("advertisement", image("second")))
            scenario.waitForImage(image("second"))

            val fetches = contentFetches()
            server.post("/admin/acme/reload")
            // A reload request must cause exactly one extra fetch. Publishing content with no ad
            // must then cause one more, so both steps count up from the same baseline.
            compose.runUntil { contentFetches() == fetches + 1 }
            server.publish(DisplayContent("advertisement"))
            compose.runUntil { contentFetches() == fetches + 2 }
        }
    }

    @Test
    fun offlineStartShowsTheCachedContentElseTheError() {
        val ad = image("cached")
        server.publish(DisplayContent("advertisement", ad))
        prefs.saveSetup(server.url)
        launchApp().use { it.waitForImage(ad) }

        // With the server closed, the second launch can only show the ad from what the first
        // launch cached. After clearCache, the third launch has neither source and must reach
        // Error.
        server.close()
        launchApp().use { it.waitForImage(ad) }

        ContentCacheManager(context).clearCache()
        launchApp().use { scenario ->
            compose.runUntil { scenario.viewModel().uiState.value is UiState.Error }
            compose.onNodeWithText("Failed to load content: ", substring = true).assertExists()
        }
    }

    @Test
    fun aServerUrlThatIsNotAUrlFailsSetupAndSavesNothing() = launchApp().use {
        compose.enterSetup("not a url", "acme", "Lobby TV")
        compose.onNodeWithText("Setup failed: ", substring = true).assertExists()
        // A failed setup must leave neither the URL nor the setup flag stored.
        assertNull(prefs.getServerUrl())
        assertFalse(prefs.isSetupComplete())
    }
}
