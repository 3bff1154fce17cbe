/*
 * Exercises video playback and VideoCacheManager against a StubServer: streaming and then caching,
 * playlist order and timing, resumed downloads, eviction under low space, storage warnings and the
 * reported cache size. Before each test, setUp fakes 8 GB of free space through ShadowStatFs and
 * saves a setup that points at this test's server, and stopServer closes it afterwards. Downloads
 * run on their own thread while compose.runUntil steps the main looper, so the progress callbacks
 * run meanwhile.
 */
package com.telvavo.cdm

import android.content.Context
import android.os.SystemClock
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvavo.cdm.data.cache.VideoCacheManager
import com.telvavo.cdm.data.models.Advertisement
import com.telvavo.cdm.data.models.DisplayContent
import com.telvavo.cdm.data.models.Playlist
import com.telvavo.cdm.data.models.PlaylistItem
import com.telvavo.cdm.utils.PreferencesManager
import com.telvavo.cdm.viewmodel.UiState
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.shadows.ShadowStatFs
import java.io.File
import kotlin.concurrent.thread
import kotlin.random.Random

@RunWith(AndroidJUnit4::class)
class VideoTest {

    @get:Rule
    val compose = createEmptyComposeRule()

    private val context: Context = ApplicationProvider.getApplicationContext()
    private val prefs = PreferencesManager(context)
    /**
     * JUnit makes a new instance per test, so each test starts its own server with its own media
     * folder.
     */
    private val server = StubServer()
    private val videos = File(context.cacheDir, "videos")
    private val mb = 1024L * 1024

    /**
     * Free and available space are both set to the given bytes, rounded down to whole blocks, and
     * the total is four times that. For example, 400 MB free reports a 1600 MB disk.
     */
    private fun freeSpace(bytes: Long) {
        val blocks = (bytes / ShadowStatFs.BLOCK_SIZE).toInt()
        ShadowStatFs.registerStats(context.cacheDir, blocks * 4, blocks, blocks)
    }

    @Before
    fun setUp() {
        freeSpace(8L * 1024 * mb)
        prefs.saveSetup(server.url)
    }

    @After
    fun stopServer() = server.close()

    /**
     * The random bytes are written under uploads/ on the server, and the Advertisement points at
     * that relative path.
     */
    private fun video(id: String, bytes: ByteArray = Random.nextBytes(3000)): Advertisement {
        server.writeMedia("uploads/$id.mp4", bytes)
        return Advertisement(id, "Clip $id", "VIDEO", "uploads/$id.mp4")
    }

    /**
     * Built the same way as the repository's URL join, so it matches the URL the app streams from.
     */
    private fun url(ad: Advertisement) = "${server.url}/${ad.mediaPath}"

    /** Downloads off the main thread, which runs the progress callbacks meanwhile. */
    private fun download(cache: VideoCacheManager, ad: Advertisement): File {
        var result: Result<File>? = null
        // runCatching carries a failure back to the test thread, where getOrThrow rethrows it. The
        // thread-safe hand-off relies on runUntil polling the result.
        thread { result = runCatching { runBlocking { cache.getOrDownloadVideo(url(ad)) } } }
        compose.runUntil { result != null }
        return result!!.getOrThrow()
    }

    @Test
    fun aVideoStreamsAtOnceThenPlaysFromTheCache() {
        val bytes = Random.nextBytes(3000)
        val ad = video("clip", bytes)
        server.publish(DisplayContent("advertisement", ad))
        launchApp().use { scenario ->
            val state = { scenario.viewModel().uiState.value }
            compose.runUntil { state() is UiState.DisplayingVideo }
            // The first state streams straight from the server URL before any file is cached.
            assertEquals(UiState.DisplayingVideo(ad, url(ad), isStreaming = true), state())

            // Once the download ends, the state switches to the cached file. That file must hold
            // the same bytes, and its meta file holds the size as text.
            compose.runUntil { (state() as? UiState.DisplayingVideo)?.isStreaming == false }
            val cached = File((state() as UiState.DisplayingVideo).videoPath)
            assertArrayEquals(bytes, cached.readBytes())
            assertEquals("3000", File(context.cacheDir, "video_meta/${cached.name}.meta").readText())
        }
        // A second launch finds the file cached and plays it without streaming.
        launchApp().use { scenario ->
            compose.runUntil { scenario.viewModel().uiState.value is UiState.DisplayingVideo }
            assertFalse((scenario.viewModel().uiState.value as UiState.DisplayingVideo).isStreaming)
        }
    }

    @Test
    fun aPlaylistLoopsInOrderForItsDurationsAndPrefetchesItsVideosOneAfterAnother() {
        // The image has no media written to the server; only the two videos are downloaded.
        val image = Advertisement("a", "Poster", "IMAGE", "uploads/a.png")
        // The durations are seconds: 1, 2 and 1 become gaps of 1000, 2000 and 1000 ms below.
        val items = listOf(PlaylistItem("1", 1, image), PlaylistItem("2", 2, video("b")), PlaylistItem("3", 1, video("c")))
        server.publish(DisplayContent("playlist", playlist = Playlist("p", "Lobby", items)))
        launchApp().use { scenario ->
            val shown = mutableListOf<Pair<String, Long>>()
            compose.runUntil {
                val ad = scenario.viewModel().currentAd.value
                // A change of currentAd is logged with the looper's uptime, which step advances
                // with the wall clock. The fourth entry proves the loop wraps back to "a".
                if (ad != null && ad.id != shown.lastOrNull()?.first) shown += ad.id to SystemClock.uptimeMillis()
                shown.size == 4
            }
            assertEquals(listOf("a", "b", "c", "a"), shown.map { it.first })
            // Each gap must be within 150 ms of its item's duration.
            shown.zipWithNext().zip(listOf(1000L, 2000L, 1000L)).forEach { (pair, duration) ->
                assertEquals(duration.toDouble(), (pair.second.second - pair.first.second).toDouble(), 150.0)
            }
            val downloads = server.log.filter { it.endsWith(".mp4") }
            // distinct folds repeated requests, so what is left shows a HEAD then a GET for b
            // before anything for c: one video after another. Range requests carry a suffix and so
            // drop out of this filter.
            assertEquals(listOf("HEAD /uploads/b.mp4", "GET /uploads/b.mp4", "HEAD /uploads/c.mp4", "GET /uploads/c.mp4"), downloads.distinct())

            // Publishing an empty playlist replaces the running one with an error that is also
            // shown on screen.
            server.publish(DisplayContent("playlist", playlist = Playlist("e", "Empty", emptyList())))
            compose.runUntil { scenario.viewModel().uiState.value == UiState.Error("Playlist is empty") }
            compose.onNodeWithText("Playlist is empty").assertExists()
        }
    }

    @Test
    fun downloadsResumeTheirTmpAndOnlyAMatchingSizeCountsAsCached() {
        val bytes = Random.nextBytes(5000)
        val ad = video("resume", bytes)
        val cache = VideoCacheManager(context)
        val file = download(cache, ad)
        file.delete()
        // The finished file is removed and a 2000-byte .tmp with the same name is left in its
        // place. The next download must resume it with one range request from byte 2000 and end up
        // with the full 5000 bytes.
        File(videos, "${file.name}.tmp").writeBytes(bytes.copyOf(2000))
        assertArrayEquals(bytes, download(cache, ad).readBytes())
        assertEquals(1, server.requests("GET /uploads/resume.mp4 bytes=2000-"))

        // One extra byte makes the file size differ from its meta, so the file no longer counts as
        // cached.
        file.appendBytes(byteArrayOf(1))
        assertFalse(cache.isVideoCached(url(ad)))
        assertNull(cache.getCachedFilePath(url(ad)))
        // A meta file that is not a number also fails the match.
        File(context.cacheDir, "video_meta/${file.name}.meta").writeText("unknown")
        assertNull(cache.getCachedFilePath(url(ad)))

        val missing = Advertisement("gone", "Gone", "VIDEO", "uploads/gone.mp4")
        // A 404 from the server surfaces as this exception message.
        assertEquals("Failed to download video: 404", runCatching { download(cache, missing) }.exceptionOrNull()?.message)

        // A new VideoCacheManager deletes a .tmp that is two hours old and keeps one written just
        // now.
        val old = File(videos, "old.mp4.tmp").apply { writeBytes(bytes); setLastModified(System.currentTimeMillis() - 2 * 3600_000) }
        val recent = File(videos, "recent.mp4.tmp").apply { writeBytes(bytes) }
        VideoCacheManager(context)
        assertFalse(old.exists())
        assertTrue(recent.exists())
    }

    @Test
    fun lowSpaceEvictsTheOldestVideosFirstAndRefusesDownloads() {
        val cache = VideoCacheManager(context)
        // The modified times are set to 3, 2 and 1 minutes ago, so "one" is the oldest.
        val files = listOf("one", "two", "three").mapIndexed { index, id ->
            download(cache, video(id)).apply { setLastModified(System.currentTimeMillis() - (3 - index) * 60_000L) }
        }
        // With 1, only the oldest video, "one", is removed.
        cache.cleanOldestCachedVideos(1)
        assertEquals(listOf(false, true, true), files.map { it.exists() })

        // With just over 500 MB free, even a 3000-byte download is refused, and every cached video
        // is gone as well.
        freeSpace(500 * mb + 1000)
        val refused = runCatching { download(cache, video("big")) }.exceptionOrNull()
        assertTrue(refused!!.message!!.startsWith("Insufficient storage: "))
        assertFalse(files.any { it.exists() })
    }

    @Test
    fun theStorageWarningShowsWhenSpaceIsLowAndCriticalSpaceCleansTheCache() {
        server.publish(DisplayContent("advertisement", Advertisement("a", "Poster", "IMAGE", "uploads/a.png")))
        // At 400 MB free the warning names the free space in MB.
        freeSpace(400 * mb)
        launchApp().use {
            compose.runUntil { it.viewModel().storageWarning.value != null }
            compose.onNodeWithText("⚠️ Storage low (400 MB free)").assertExists()
        }
        // The space is restored so that one video can be cached; then at 150 MB the critical
        // warning shows, and the video folder is empty afterwards.
        freeSpace(8L * 1024 * mb)
        download(VideoCacheManager(context), video("kept"))
        freeSpace(150 * mb)
        launchApp().use {
            compose.runUntil { it.viewModel().storageWarning.value != null }
            compose.onNodeWithText("⚠️ Storage critically low (150 MB free). Cleaning cache...").assertExists()
            assertEquals(0, videos.list()!!.size)
        }
    }

    @Test
    fun theViewModelReportsAndClearsTheCacheSize() {
        // 3072 bytes are reported as "3 KB". After clearCache the figure is "0 B" and the video
        // folder is empty.
        download(VideoCacheManager(context), video("sized", ByteArray(3072)))
        launchApp().use {
            val viewModel = it.viewModel()
            assertEquals("3 KB", viewModel.getCacheSize())
            viewModel.clearCache()
            assertEquals("0 B", viewModel.getCacheSize())
            assertEquals(0, videos.list()!!.size)
        }
    }
}
