package com.telvavo.cdm.data.cache

import android.content.Context
import android.os.StatFs
import android.util.Log
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import java.io.File
import java.io.FileOutputStream
import java.security.MessageDigest
import java.util.concurrent.TimeUnit

/**
 * Files live in "videos" as the final file plus a ".tmp" partial, and in "video_meta" as
 * "<name>.meta" holding the expected byte count as decimal text. All three names come from
 * getFileNameFromUrl, so every method that handles a URL must derive them the same way.
 */
class VideoCacheManager(private val context: Context) {

    companion object {
        private const val TAG = "VideoCacheManager"
    }

    private val cacheDir = File(context.cacheDir, "videos")
    private val metaDir = File(context.cacheDir, "video_meta")
    private val okHttpClient = OkHttpClient.Builder()
        .connectTimeout(30, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .build()

    // Track active downloads to prevent concurrent downloads of the same video
    private val activeDownloads = mutableSetOf<String>()
    private val downloadLock = Any()

    // Storage management constants
    private val MIN_FREE_SPACE_BYTES = 500L * 1024 * 1024  // 500 MB minimum free space
    private val CRITICAL_FREE_SPACE_BYTES = 200L * 1024 * 1024  // 200 MB critical threshold
    private val MAX_CACHE_SIZE_BYTES = 5L * 1024 * 1024 * 1024  // 5 GB maximum cache size

    /**
     * The directories must exist before cleanup lists them and StatFs reads their path.
     */
    init {
        if (!cacheDir.exists()) {
            cacheDir.mkdirs()
        }
        if (!metaDir.exists()) {
            metaDir.mkdirs()
        }
        // Clean up any incomplete downloads from previous sessions
        cleanupIncompleteDownloads()
        // Check and manage storage
        checkAndManageStorage()
    }

    /**
     * Get or download video file
     * Returns the File object if cached or downloaded successfully
     */
    suspend fun getOrDownloadVideo(
        videoUrl: String,
        onProgress: (Int) -> Unit = {}
    ): File = withContext(Dispatchers.IO) {
        val fileName = getFileNameFromUrl(videoUrl)
        val cachedFile = File(cacheDir, fileName)
        val tempFile = File(cacheDir, "$fileName.tmp")
        val metaFile = File(metaDir, "$fileName.meta")

        // Check if video is cached and complete
        if (isVideoComplete(cachedFile, metaFile)) {
            Log.d(TAG, "Video found in cache and verified: $fileName")
            return@withContext cachedFile
        }

        // Check for concurrent download on the same video
        synchronized(downloadLock) {
            if (activeDownloads.contains(fileName)) {
                Log.w(TAG, "⚠️ Download already in progress for: $fileName - BLOCKING duplicate download")
                throw Exception("Download already in progress for this video")
            }
            activeDownloads.add(fileName)
            Log.d(TAG, "🔒 Locked download for: $fileName (Active downloads: ${activeDownloads.size})")
        }

        try {
            // Remove a final file that exists but failed verification
            if (cachedFile.exists() && !isVideoComplete(cachedFile, metaFile)) {
                Log.w(TAG, "Found incomplete cached file, deleting: $fileName")
                cachedFile.delete()
                metaFile.delete()
            }

            // Check if temp file exists (resume download)
            val existingBytes = if (tempFile.exists()) tempFile.length() else 0L

            if (existingBytes > 0) {
                Log.d(TAG, "Resuming download from $existingBytes bytes: $videoUrl")
            } else {
                Log.d(TAG, "Starting new download: $videoUrl")
            }

            // Download with resume support
            downloadVideo(videoUrl, tempFile, cachedFile, metaFile, existingBytes, onProgress)

            // Verify download completeness
            if (!isVideoComplete(cachedFile, metaFile)) {
                throw Exception("Download verification failed")
            }

            Log.d(TAG, "✅ Download successful for: $fileName")
            return@withContext cachedFile
        } catch (e: Exception) {
            Log.e(TAG, "❌ Download failed for: $fileName - ${e.message}", e)
            throw e
        } finally {
            // Always remove from active downloads
            synchronized(downloadLock) {
                activeDownloads.remove(fileName)
                Log.d(TAG, "🔓 Unlocked download for: $fileName (Active downloads: ${activeDownloads.size})")
            }
        }
    }

    /**
     * Check if video is fully cached and verified
     */
    fun isVideoCached(videoUrl: String): Boolean {
        val fileName = getFileNameFromUrl(videoUrl)
        val cachedFile = File(cacheDir, fileName)
        val metaFile = File(metaDir, "$fileName.meta")

        return isVideoComplete(cachedFile, metaFile)
    }

    /**
     * Get cached video file path if available
     */
    fun getCachedFilePath(videoUrl: String): String? {
        val fileName = getFileNameFromUrl(videoUrl)
        val cachedFile = File(cacheDir, fileName)
        val metaFile = File(metaDir, "$fileName.meta")

        return if (isVideoComplete(cachedFile, metaFile)) {
            cachedFile.absolutePath
        } else {
            null
        }
    }

    /**
     * Verify if a cached video file is complete by comparing with expected Content-Length
     * Checks against the saved metadata file (meta), NOT the temp file
     */
    private fun isVideoComplete(videoFile: File, metaFile: File): Boolean {
        // Basic checks
        if (!videoFile.exists() || videoFile.length() == 0L) return false
        if (!metaFile.exists()) return false  // No metadata means download was never verified

        try {
            // A meta that is not a number counts as incomplete rather than failing.
            val expectedSize = metaFile.readText().toLongOrNull() ?: return false
            val actualSize = videoFile.length()

            if (actualSize != expectedSize) {
                Log.w(TAG, "File size mismatch: expected=$expectedSize, actual=$actualSize")
                return false
            }

            return true
        } catch (e: Exception) {
            Log.e(TAG, "Error checking video completeness", e)
            return false
        }
    }

    /**
     * Download video with HTTP Range resume support
     */
    private suspend fun downloadVideo(
        url: String,
        tempFile: File,
        finalFile: File,
        metaFile: File,
        startByte: Long,
        onProgress: (Int) -> Unit
    ): Unit = withContext(Dispatchers.IO) {
        // CRITICAL: Check storage BEFORE downloading
        // First, get HEAD request to find file size (no download)
        val headRequest = Request.Builder()
            .url(url)
            .head()
            .build()

        val headResponse = okHttpClient.newCall(headRequest).execute()
        // A missing or unparsable Content-Length gives 0. The space check then only enforces the
        // MIN_FREE_SPACE_BYTES buffer.
        val totalVideoSize = headResponse.header("Content-Length")?.toLongOrNull() ?: 0L
        headResponse.close()

        val requiredSpace = if (startByte > 0) {
            // A 1000-byte video with 400 bytes already on disk needs 600 more.
            totalVideoSize - startByte  // For resume: only need space for remaining bytes
        } else {
            totalVideoSize  // For new download: need space for entire file
        }

        Log.d(TAG, "Video size: ${formatSizeBytes(totalVideoSize)}, required space: ${formatSizeBytes(requiredSpace)}")

        if (!hasEnoughSpace(requiredSpace)) {
            Log.w(TAG, "Insufficient storage, attempting to free space...")

            // Try to clean old cache to make space
            val freedSpace = cleanOldestCachedVideos(MIN_FREE_SPACE_BYTES + requiredSpace)

            if (!hasEnoughSpace(requiredSpace)) {
                val availableSpace = getAvailableSpace()
                throw Exception(
                    "Insufficient storage: ${formatSizeBytes(availableSpace)} available, " +
                    "${formatSizeBytes(requiredSpace)} required. Please free up space."
                )
            }

            Log.d(TAG, "Freed ${formatSizeBytes(freedSpace)}, continuing download...")
        }

        // Build request with Range header if resuming
        val requestBuilder = Request.Builder().url(url)

        if (startByte > 0) {
            requestBuilder.addHeader("Range", "bytes=$startByte-")
        }

        val request = requestBuilder.build()
        val response = okHttpClient.newCall(request).execute()

        // 206 already counts as successful. This branch runs only on a non-2xx status.
        if (!response.isSuccessful && response.code != 206) {
            if (startByte > 0) {
                // Server doesn't support Range, start from beginning
                Log.w(TAG, "Range request not supported, restarting download")
                tempFile.delete()
                // The retry passes startByte 0, so it repeats the HEAD and space check. A second
                // failure throws instead of retrying again.
                downloadVideo(url, tempFile, finalFile, metaFile, 0L, onProgress)
                return@withContext
            } else {
                throw Exception("Failed to download video: ${response.code}")
            }
        }

        val body = response.body ?: throw Exception("Empty response body")

        // Get total expected size
        var contentLength = if (response.code == 206) {
            // Partial content - parse Content-Range header
            response.header("Content-Range")
                ?.substringAfterLast("/")
                ?.toLongOrNull() ?: body.contentLength()
        } else {
            body.contentLength()
        }

        // Without a known total, neither completion nor progress can be verified.
        if (contentLength <= 0) {
            throw Exception("Unknown content length")
        }

        // Save expected size to meta file
        metaFile.writeText(contentLength.toString())

        body.byteStream().use { input ->
            var downloadedBytes = startByte
            var bytesWritten = 0L

            // Determine if we should append or overwrite based on whether we're resuming
            val shouldAppend = startByte > 0 && tempFile.exists()

            (if (shouldAppend) {
                Log.d(TAG, "Appending to existing temp file, current size: ${tempFile.length()} bytes")
                FileOutputStream(tempFile, true)  // Append mode
            } else {
                Log.d(TAG, "Creating new temp file")
                // Delete old temp file if it exists (starting fresh)
                if (tempFile.exists()) {
                    tempFile.delete()
                }
                FileOutputStream(tempFile)  // Overwrite mode
            }).use { outputStream ->
                val buffer = ByteArray(8192)
                var bytesRead: Int

                while (input.read(buffer).also { bytesRead = it } != -1) {
                    outputStream.write(buffer, 0, bytesRead)
                    downloadedBytes += bytesRead
                    bytesWritten += bytesRead

                    // Update progress
                    val progress = ((downloadedBytes * 100) / contentLength).toInt()
                    // This switches to the main thread once for every 8 KiB buffer, so onProgress
                    // must be cheap and may see the same percent many times.
                    withContext(Dispatchers.Main) {
                        onProgress(progress)
                    }
                }

                // Ensure all data is flushed to disk
                outputStream.flush()

                Log.d(TAG, "Download stream complete. New bytes: $bytesWritten, Total bytes: $downloadedBytes, Expected: $contentLength")
            }
        }

        // CRITICAL VALIDATION: Verify complete download
        val actualSize = tempFile.length()

        if (actualSize != contentLength) {
            Log.e(TAG, "Download verification FAILED!")
            Log.e(TAG, "  Temp file size: $actualSize bytes (${formatSizeBytes(actualSize)})")
            Log.e(TAG, "  Expected size: $contentLength bytes (${formatSizeBytes(contentLength)})")
            Log.e(TAG, "  Difference: ${actualSize - contentLength} bytes")

            // File size mismatch - delete corrupted file
            if (actualSize > contentLength) {
                Log.w(TAG, "File is LARGER than expected - deleting corrupted file")
                tempFile.delete()
                metaFile.delete()
            }

            throw Exception("Download incomplete: $actualSize / $contentLength bytes")
        }

        Log.d(TAG, "Download verification PASSED: $actualSize bytes")

        // Download completed and verified, move to final location
        if (finalFile.exists()) {
            finalFile.delete()
        }

        // If rename fails, copying then deleting still leaves one final file and no temp file.
        if (!tempFile.renameTo(finalFile)) {
            // If rename fails, try copy and delete
            tempFile.copyTo(finalFile, overwrite = true)
            tempFile.delete()
        }

        Log.d(TAG, "Video downloaded successfully: ${finalFile.name} (${contentLength} bytes)")
    }

    /**
     * Delete incomplete downloads (older than 1 hour)
     */
    private fun cleanupIncompleteDownloads() {
        try {
            // Only ".tmp" files untouched for over an hour are removed; newer ones stay for
            // resume. Meta files are left in place.
            cacheDir.listFiles()?.forEach { file ->
                if (file.name.endsWith(".tmp")) {
                    // Check if temp file is older than 1 hour
                    val oneHourAgo = System.currentTimeMillis() - (60 * 60 * 1000)
                    if (file.lastModified() < oneHourAgo) {
                        Log.d(TAG, "Deleting old temp file: ${file.name}")
                        file.delete()
                    }
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning up incomplete downloads", e)
        }
    }

    /**
     * Generate filename from URL using MD5 hash
     */
    private fun getFileNameFromUrl(url: String): String {
        // Everything after the first "?" is dropped, so URLs that differ only in query share one
        // cache entry. "mp4" is used only when the remaining URL has no "." at all.
        val cleanUrl = url.split("?")[0] // Remove query params
        val extension = cleanUrl.substringAfterLast(".", "mp4")
        val hash = cleanUrl.md5()
        return "$hash.$extension"
    }

    /**
     * Clear all cached videos and metadata
     */
    fun clearCache() {
        cacheDir.listFiles()?.forEach { it.delete() }
        metaDir.listFiles()?.forEach { it.delete() }
        Log.d(TAG, "Cache cleared")
    }

    /**
     * Delete a specific video from cache
     */
    fun deleteVideo(videoUrl: String) {
        val fileName = getFileNameFromUrl(videoUrl)
        val cachedFile = File(cacheDir, fileName)
        val tempFile = File(cacheDir, "$fileName.tmp")
        val metaFile = File(metaDir, "$fileName.meta")

        cachedFile.delete()
        tempFile.delete()
        metaFile.delete()
        Log.d(TAG, "Deleted video from cache: $fileName")
    }

    /**
     * Get total cache size
     */
    fun getCacheSize(): Long {
        // This counts final files and meta files but not ".tmp" files. getCacheSizeBytes counts
        // every file in "videos", temp files included, and no meta files.
        val videoSize = cacheDir.listFiles()?.filter { !it.name.endsWith(".tmp") }?.sumOf { it.length() } ?: 0L
        val metaSize = metaDir.listFiles()?.sumOf { it.length() } ?: 0L
        return videoSize + metaSize
    }

    /**
     * Get readable cache size
     */
    fun getFormattedCacheSize(): String {
        val bytes = getCacheSize()
        return when {
            // Integer division truncates, so 1536 bytes shows as "1 KB".
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> "${bytes / (1024 * 1024 * 1024)} GB"
        }
    }

    /**
     * Get download progress for a video (if currently downloading)
     */
    fun getDownloadProgress(videoUrl: String): Int {
        val fileName = getFileNameFromUrl(videoUrl)
        val tempFile = File(cacheDir, "$fileName.tmp")
        val metaFile = File(metaDir, "$fileName.meta")

        // -1 means there is no partial download to measure.
        if (!tempFile.exists() || !metaFile.exists()) return -1

        return try {
            val expectedSize = metaFile.readText().toLongOrNull() ?: return -1
            val currentSize = tempFile.length()

            // This guards the division. The result is clamped because a temp file can briefly
            // exceed the recorded size.
            if (expectedSize == 0L) return -1
            ((currentSize * 100) / expectedSize).toInt().coerceIn(0, 100)
        } catch (e: Exception) {
            -1
        }
    }

    /**
     * Get available storage space on device
     */
    private fun getAvailableSpace(): Long {
        return try {
            val stat = StatFs(cacheDir.path)
            stat.availableBytes
        } catch (e: Exception) {
            Log.e(TAG, "Error getting available space", e)
            0L
        }
    }

    /**
     * Get total size of all files in the video cache directory
     */
    fun getCacheSizeBytes(): Long {
        return try {
            cacheDir.walkTopDown()
                .filter { it.isFile }
                .map { it.length() }
                .sum()
        } catch (e: Exception) {
            Log.e(TAG, "Error calculating cache size", e)
            0L
        }
    }

    /**
     * Check if there's enough space to download a file of given size
     * Returns true if we have enough space AND maintain minimum free space
     */
    private fun hasEnoughSpace(requiredBytes: Long): Boolean {
        val availableSpace = getAvailableSpace()
        // This may be negative when the request exceeds free space. It is compared against the
        // buffer, not against zero.
        val spaceAfterDownload = availableSpace - requiredBytes

        Log.d(TAG, "Storage check:")
        Log.d(TAG, "  Available: ${formatSizeBytes(availableSpace)}")
        Log.d(TAG, "  Required: ${formatSizeBytes(requiredBytes)}")
        Log.d(TAG, "  After download: ${formatSizeBytes(spaceAfterDownload)}")

        // Need enough space for download AND minimum free space buffer
        return spaceAfterDownload >= MIN_FREE_SPACE_BYTES
    }

    /**
     * Check storage and clean cache if necessary
     */
    private fun checkAndManageStorage() {
        val availableSpace = getAvailableSpace()
        val cacheSize = getCacheSizeBytes()

        Log.d(TAG, "=== Storage Status ===")
        Log.d(TAG, "Available space: ${formatSizeBytes(availableSpace)}")
        Log.d(TAG, "Cache size: ${formatSizeBytes(cacheSize)}")
        Log.d(TAG, "Max cache size: ${formatSizeBytes(MAX_CACHE_SIZE_BYTES)}")

        // Check if we need to free up space
        if (availableSpace < CRITICAL_FREE_SPACE_BYTES || cacheSize > MAX_CACHE_SIZE_BYTES) {
            Log.w(TAG, "Storage is low or cache is too large, cleaning up...")
            cleanOldestCachedVideos(MIN_FREE_SPACE_BYTES)
        }
    }

    /**
     * Clean up oldest cached videos to free up space
     * @param targetFreedSpace How much space we want to free (in bytes)
     * @return Actual amount of space freed
     */
    fun cleanOldestCachedVideos(targetFreedSpace: Long = MIN_FREE_SPACE_BYTES): Long {
        try {
            // Only final files are candidates, oldest modification time first. Temp files under
            // download are never evicted here.
            val files = cacheDir.listFiles()
                ?.filter { it.isFile && !it.name.endsWith(".tmp") }
                ?.sortedBy { it.lastModified() }  // Sort by oldest first
                ?: return 0L

            if (files.isEmpty()) {
                Log.d(TAG, "No cached videos to clean")
                return 0L
            }

            var freedSpace = 0L
            val filesToDelete = mutableListOf<File>()

            // Find files to delete until we have enough space
            for (file in files) {
                // Whole files are taken until the sum reaches the target, so the last one may
                // overshoot. A target of 0 deletes nothing.
                if (freedSpace >= targetFreedSpace) break

                filesToDelete.add(file)
                freedSpace += file.length()
            }

            // Delete the files
            var actualFreed = 0L
            for (file in filesToDelete) {
                val fileSize = file.length()
                // The meta name is derived from the video's name, so both are removed together.
                val metaFile = File(metaDir, "${file.name}.meta")

                if (file.delete()) {
                    // Sizes are read before deleting, and only successful deletions count toward
                    // the returned total.
                    actualFreed += fileSize
                    Log.d(TAG, "Deleted old cache: ${file.name} (${formatSizeBytes(fileSize)})")

                    // Also delete meta file
                    metaFile.delete()
                }
            }

            Log.d(TAG, "Cleaned up ${filesToDelete.size} files, freed ${formatSizeBytes(actualFreed)}")
            return actualFreed

        } catch (e: Exception) {
            Log.e(TAG, "Error cleaning cache", e)
            return 0L
        }
    }

    /**
     * Format bytes to human readable string
     */
    private fun formatSizeBytes(bytes: Long): String {
        return when {
            bytes < 1024 -> "$bytes B"
            bytes < 1024 * 1024 -> "${bytes / 1024} KB"
            bytes < 1024 * 1024 * 1024 -> "${bytes / (1024 * 1024)} MB"
            else -> String.format("%.2f GB", bytes / (1024.0 * 1024 * 1024))
        }
    }

    /**
     * Get storage status for display to user
     */
    fun getStorageStatus(): StorageStatus {
        val availableSpace = getAvailableSpace()
        val cacheSize = getCacheSizeBytes()
        val totalSpace = try {
            val stat = StatFs(cacheDir.path)
            stat.totalBytes
        } catch (e: Exception) {
            0L
        }

        val isLow = availableSpace < MIN_FREE_SPACE_BYTES
        // The critical threshold is lower than the low one, so critical storage is always also
        // low.
        val isCritical = availableSpace < CRITICAL_FREE_SPACE_BYTES

        return StorageStatus(
            availableBytes = availableSpace,
            totalBytes = totalSpace,
            cacheBytes = cacheSize,
            isLow = isLow,
            isCritical = isCritical,
            canDownload = availableSpace >= MIN_FREE_SPACE_BYTES
        )
    }
}

/**
 * Lowercase hex MD5 of the UTF-8 bytes, always 32 characters.
 */
private fun String.md5(): String {
    val md = MessageDigest.getInstance("MD5")
    val digest = md.digest(this.toByteArray())
    return digest.joinToString("") { "%02x".format(it) }
}
