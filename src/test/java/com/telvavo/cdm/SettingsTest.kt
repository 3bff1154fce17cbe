/*
 * Drives the settings screen through MainActivity as a user would and checks what it stores in
 * PreferencesManager and what it shows again later. The first test fills the first-launch form and
 * presses Continue. The other two seed the preferences through saveSettings: one reopens the
 * settings by a triple tap and by the menu key, and the other restarts straight into connecting.
 * Each launch goes through launchApp, so the view model gets this test's Application.
 */
package com.telvavo.cdm

import android.content.pm.ActivityInfo
import android.view.KeyEvent
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvavo.cdm.utils.PreferencesManager
import com.telvavo.cdm.viewmodel.UiState
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class SettingsTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    /**
     * Built on the same application context as the activity, so it reads what the settings screen
     * wrote and seeds what the app will read.
     */
    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())

    // Nothing listens here: these jobs end before the app's first request.
    private val serverUrl = "http://localhost:9"

    /**
     * The choices here are the opposite of those the first test makes: video stretch, image fill,
     * portrait, ticker off. That way the reopened screen visibly shows stored values and not the
     * first test's.
     */
    private fun saveSettings() {
        prefs.saveSetup(serverUrl)
        prefs.autostartEnabled = true
        prefs.videoViewMode = "stretch"
        prefs.imageViewMode = "fill"
        prefs.displayOrientation = "portrait"
        prefs.newsTickerEnabled = false
    }

    @Test
    fun firstLaunchStoresTheSettingsAndConnects() = launchApp().use { scenario ->
        compose.onNodeWithText("Close").assertDoesNotExist()
        val continueButton = compose.onNodeWithText("Continue")
        // Continue stays disabled until both the slug and the display name are filled; the slug
        // alone is not enough.
        continueButton.assertIsNotEnabled()
        compose.onNodeWithText("Company Slug").performTextInput("acme")
        continueButton.assertIsNotEnabled()
        compose.onNodeWithText("Display Name🥰").performTextInput("Lobby TV")

        compose.onNodeWithText("Change Server").performScrollTo().performClick()
        // The dialog's field is found by the default URL it holds, and that text is replaced, not
        // appended to.
        compose.onNode(hasSetTextAction() and hasText("https://server.example")).performTextReplacement(serverUrl)
        compose.onNodeWithText("OK").performClick()
        compose.onNodeWithText("Start on Boot").performScrollTo().performClick()
        // Both view-mode groups offer the same option texts, and in layout order the video group
        // comes first. So index 0 is the video mode and index 1 the image mode, matching the
        // assertions below.
        compose.onAllNodesWithText("fill")[0].performScrollTo().performClick()
        compose.onAllNodesWithText("stretch")[1].performScrollTo().performClick()
        compose.onNodeWithText("landscape").performScrollTo().performClick()
        compose.onNodeWithText("News Ticker").performScrollTo().performClick()
        continueButton.performScrollTo().performClick()
        // Waits for Continue's effects to settle before the stored values are read back.
        compose.waitForIdle()

        assertEquals(serverUrl, prefs.getServerUrl())
        assertEquals("acme", prefs.getCompanySlug())
        assertEquals("Lobby TV", prefs.getDisplayName())
        assertTrue(prefs.isSetupComplete())
        assertTrue(prefs.autostartEnabled)
        assertEquals("fill", prefs.videoViewMode)
        assertEquals("stretch", prefs.imageViewMode)
        assertEquals("landscape", prefs.displayOrientation)
        assertFalse(prefs.newsTickerEnabled)
        assertFalse(prefs.isFirstLaunch)
        // The chosen orientation is applied to the activity at once, not only stored.
        scenario.onActivity { assertEquals(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE, it.requestedOrientation) }
        // Right after Continue the view model has started connecting and is still Loading, because
        // the server never answers.
        assertTrue(scenario.viewModel().uiState.value is UiState.Loading)
        continueButton.assertDoesNotExist()
    }

    @Test
    fun tripleTapOrMenuKeyReopensTheStoredSettings() {
        saveSettings()
        launchApp().use { scenario ->
            compose.onNodeWithText("Continue").assertDoesNotExist()
            // Three taps anywhere on the root reopen the settings.
            compose.onRoot().performTouchInput { repeat(3) { click() } }

            compose.onNodeWithText("Company Slug").assert(hasText("acme"))
            compose.onNodeWithText("Display Name🥰").assert(hasText("Lobby TV"))
            compose.onNodeWithText("Start on Boot").performScrollTo().assertIsOn()
            // The stored values are shown selected: stretch for video (index 0) and fill for image
            // (index 1).
            compose.onAllNodesWithText("stretch")[0].assertIsSelected()
            compose.onAllNodesWithText("fill")[1].assertIsSelected()
            compose.onNodeWithText("portrait").assertIsSelected()
            compose.onNodeWithText("News Ticker").performScrollTo().assertIsOff()

            // The slug is edited and then the screen is closed: Close must drop the edit and keep
            // "acme".
            compose.onNodeWithText("Company Slug").performTextReplacement("other")
            compose.onNodeWithText("Close").performScrollTo().performClick()
            compose.onNodeWithText("Continue").assertDoesNotExist()
            assertEquals("acme", prefs.getCompanySlug())

            // The menu key also reopens the settings, showing the stored slug rather than the
            // dropped edit.
            scenario.onActivity { it.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)) }
            compose.onNodeWithText("Close").performScrollTo()
            compose.onNodeWithText("Company Slug").assert(hasText("acme"))
        }
    }

    @Test
    fun restartWithSavedSetupConnectsWithoutSettings() {
        saveSettings()
        launchApp().use { scenario ->
            compose.onNodeWithText("Continue").assertDoesNotExist()
            assertTrue(scenario.viewModel().uiState.value is UiState.Loading)
        }
    }
}
