/*
 * Checks the news ticker drawn over an image ad. It tests that the scrolling loop has no visible
 * jump, both before and after its items change, and that items are ordered, limited, labelled and
 * placed as the published NewsSettings say. It also checks that the ticker hides when the
 * settings, an empty list or the local switch turn it off. Content is pushed through the stub
 * server and measured from Compose semantics nodes.
 */
package com.telvavo.cdm

import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onRoot
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvavo.cdm.data.models.Advertisement
import com.telvavo.cdm.data.models.DisplayContent
import com.telvavo.cdm.data.models.NewsCategory
import com.telvavo.cdm.data.models.NewsItem
import com.telvavo.cdm.data.models.NewsSettings
import com.telvavo.cdm.utils.PreferencesManager
import com.telvavo.cdm.viewmodel.UiState
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class NewsTickerTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val prefs = PreferencesManager(ApplicationProvider.getApplicationContext())
    private val server = StubServer()

    @After
    fun stopServer() = server.close()

    /**
     * Items for the ordering checks: one with priority 5, the breaking flag and a category; two of
     * equal priority told apart by creation time; and one with defaults that a limit of three
     * leaves out.
     */
    private val news = listOf(
        NewsItem("1", "Older update", "", priority = 1, createdAt = "2026-01-01T09:00:00Z"),
        NewsItem("2", "Road closed", "", priority = 5, isBreaking = true, category = NewsCategory("c", "Traffic", "#ff8800")),
        NewsItem("3", "Newer update", "", priority = 1, createdAt = "2026-02-01T09:00:00Z"),
        NewsItem("4", "Left out", "")
    )
    private val titles = news.map { it.title }

    private fun publish(news: List<NewsItem>, settings: NewsSettings) = server.publish(
        DisplayContent("advertisement", Advertisement("a", "Poster", "IMAGE", "uploads/a.png"), news = news, newsSettings = settings)
    )

    /**
     * Keeps only item titles, so labels such as BREAKING and TRAFFIC are not counted.
     */
    private fun shownTitles() = compose.screenTexts().filter { it in titles }

    /** Where the first title stands: true in the top half of the screen. */
    private fun tickerAtTop() =
        compose.onAllNodesWithText("Road closed")[0].fetchSemanticsNode().positionInRoot.y <
            compose.onRoot().fetchSemanticsNode().size.height / 2

    /** Where the first title and its copy stand. */
    private fun firstTitleXs() = compose.onAllNodesWithText("Road closed", useUnmergedTree = true)
        .fetchSemanticsNodes().map { it.positionInRoot.x }

    /** Seamless: one cycle moves the first title as far as its copy stands from it, so the copy takes its place. */
    private fun assertTheLoopIsSeamless(speed: Int) {
        // The first two positions found are taken as the title and its copy. Their distance is the
        // length of one loop.
        val (first, copy) = firstTitleXs()
        // The sample count scales with gap over speed. A 600 px gap at speed 100 gives 6 × 75 =
        // 450 samples, 20 ms apart, so 9 s of frames.
        val xs = List(((copy - first) / speed * 75).toInt()) {
            compose.mainClock.advanceTimeBy(20)
            firstTitleXs()[0]
        }
        // Across the samples the title's x must sweep exactly the gap, within 6 px. A jump at the
        // wrap-around would leave the range short of the gap or past it.
        assertEquals(copy - first, xs.max() - xs.min(), 6f)
    }

    @Test
    fun theTickerLoopsWithoutAJumpAlsoAfterItsItemsChange() {
        prefs.saveSetup(server.url)
        publish(news.subList(1, 2), NewsSettings(scrollSpeed = 100))
        launchApp().use {
            // The compose rule stops infinite animations, such as the ticker, while its clock advances itself.
            compose.mainClock.autoAdvance = false
            compose.runUntil { firstTitleXs().size == 2 }
            assertTheLoopIsSeamless(100)
            publish(news, NewsSettings(scrollSpeed = 100))
            // Two copies of a newly added title show the ticker has rebuilt its row with the new
            // items before the loop is checked again.
            compose.runUntil { compose.onAllNodesWithText("Newer update").fetchSemanticsNodes().size == 2 }
            assertTheLoopIsSeamless(100)
        }
    }

    @Test
    fun theTickerShowsTheTopItemsWhereTheSettingsSayUnlessItIsTurnedOff() {
        prefs.saveSetup(server.url)
        publish(news, NewsSettings(position = "top", maxItems = 3))
        launchApp().use { scenario ->
            compose.runUntil { shownTitles().isNotEmpty() }
            // The priority-5 breaking item comes first, then the equal-priority items newest
            // first; maxItems = 3 cuts the fourth.
            assertEquals(listOf("Road closed", "Newer update", "Older update"), shownTitles().take(3))
            assertFalse("Left out" in shownTitles())
            assertTrue(compose.screenTexts().containsAll(listOf("BREAKING", "TRAFFIC")))
            assertTrue(tickerAtTop())

            publish(news, NewsSettings(position = "left", maxItems = 3))
            // Waits on the view model rather than the screen, because only the position changes
            // and no title appears or vanishes.
            compose.runUntil { scenario.viewModel().newsSettings.value?.position == "left" }
            assertFalse(tickerAtTop())

            publish(news, NewsSettings(enabled = false))
            compose.runUntil { shownTitles().isEmpty() }
            publish(news, NewsSettings())
            compose.runUntil { shownTitles().isNotEmpty() }
            publish(emptyList(), NewsSettings())
            compose.runUntil { shownTitles().isEmpty() }
        }

        // The local switch is off before this launch: the items still reach the view model, but
        // none is drawn.
        prefs.newsTickerEnabled = false
        publish(news, NewsSettings())
        launchApp().use { scenario ->
            compose.runUntil { scenario.viewModel().uiState.value is UiState.DisplayingImage }
            assertTrue(scenario.viewModel().newsItems.value.isNotEmpty())
            assertTrue(shownTitles().isEmpty())
        }
    }
}
