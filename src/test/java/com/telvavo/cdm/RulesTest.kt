/*
 * Checks three small rules of the data layer under Robolectric: how a video URL is joined from a
 * server and a media path, how the content cache treats an empty or malformed file, and how
 * StorageStatus derives its used percentage and formatted sizes.
 */
package com.telvavo.cdm

import android.content.Context
import androidx.test.core.app.ApplicationProvider
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.telvavo.cdm.data.cache.ContentCacheManager
import com.telvavo.cdm.data.cache.StorageStatus
import com.telvavo.cdm.data.models.DisplayContent
import com.telvavo.cdm.data.repository.DisplayRepository
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Test
import org.junit.runner.RunWith
import java.io.File

@RunWith(AndroidJUnit4::class)
class RulesTest {

    private val context: Context = ApplicationProvider.getApplicationContext()

    @Test
    fun videoUrlsJoinTheServerAndTheMediaPathWithOneSlash() {
        val repository = DisplayRepository(context)
        // The path comes with and without a leading slash, and both give exactly one slash after
        // the server.
        assertEquals("http://s/uploads/a.mp4", repository.buildVideoUrl("http://s", "/uploads/a.mp4"))
        assertEquals("http://s/uploads/a.mp4", repository.buildVideoUrl("http://s", "uploads/a.mp4"))
    }

    @Test
    fun anUnreadableOrEmptyContentCacheCountsAsNone() {
        val cache = ContentCacheManager(context)
        val file = File(context.cacheDir, "display_content_cache.json")
        // Writing straight to the cache file stands in for a damaged file, and an empty one must
        // count as no content.
        file.writeText("")
        assertFalse(cache.hasCachedContent())
        file.writeText("{not json")
        assertNull(cache.loadContent())

        // After the bad file, a save and load must still round-trip the content.
        cache.saveContent(DisplayContent("advertisement"))
        assertEquals(DisplayContent("advertisement"), cache.loadContent())
    }

    @Test
    fun storageFiguresTruncateAndAZeroTotalIsNoneUsed() {
        val gb = 1024L * 1024 * 1024
        // With total 1073741824 and free 268435457, used is 805306367 bytes, and 805306367 * 100 /
        // 1073741824 = 74.99 truncates to 74, while 1536 bytes is 1.5 KB shown as "1 KB".
        val status = StorageStatus(gb / 4 + 1, gb, 1536, isLow = false, isCritical = false, canDownload = true)
        assertEquals(74, status.usedPercentage)
        assertEquals("1 KB", status.cacheFormatted)
        assertEquals("1.00 GB", status.totalFormatted)
        // A zero total gives 0 instead of dividing by zero.
        assertEquals(0, status.copy(totalBytes = 0).usedPercentage)
    }
}
