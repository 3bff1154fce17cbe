package com.telvavo.cdm.data.repository

import android.content.Context
import android.util.Log

import com.telvavo.cdm.data.api.ApiClient
import com.telvavo.cdm.data.cache.ContentCacheManager
import com.telvavo.cdm.data.cache.StorageStatus
import com.telvavo.cdm.data.cache.VideoCacheManager
import com.telvavo.cdm.data.models.DisplayContent
import com.telvavo.cdm.data.socket.SocketManager

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.launch

/**
 * Repository for display data
 * Handles data operations between network and UI
 */
class DisplayRepository(private val context: Context) {

    companion object {
        private const val TAG = "DisplayRepository"
    }

    // Socket manager
    private var socketManager: SocketManager? = null
    private var contentCollectionJob: Job? = null
    private var connectionStateJob: Job? = null

    // Video cache manager
    private val videoCacheManager = VideoCacheManager(context)

    // Content cache manager
    private val contentCacheManager = ContentCacheManager(context)

    // Shared flows for new socket data
    private val _contentUpdates = MutableSharedFlow<DisplayContent?>(replay = 1)
    private val _connectionState = MutableStateFlow(false)

    /**
     * Initialize repository with server configuration
     */
    fun initialize(baseUrl: String, companySlug: String, displayName: String) {
        Log.d(TAG, "==== DisplayRepository.initialize() called ====")
        Log.d(TAG, "Base URL: $baseUrl")
        Log.d(TAG, "Company Slug: $companySlug")
        Log.d(TAG, "Display Name: $displayName")

        // Update API client base URL
        ApiClient.setBaseUrl(baseUrl)
        Log.d(TAG, "API Client base URL set")

        // Create socket manager, after closing the previous one's connection
        Log.d(TAG, "Creating SocketManager...")
        socketManager?.disconnect()
        socketManager = SocketManager(
            context,
            baseUrl,
            companySlug,
            displayName
        )
        Log.d(TAG, "SocketManager created, calling connect()...")
        socketManager?.connect()
        Log.d(TAG, "SocketManager.connect() called")

        // Forward socket flows
        startForwardingUpdates()
    }

    /**
     * Start forwarding socket updates to repository flows
     */
    private fun startForwardingUpdates() {
        // Cancel previous collection jobs if they exist
        contentCollectionJob?.cancel()
        connectionStateJob?.cancel()

        // After initialize this is never null, so forwarding always starts there.
        socketManager?.let { manager ->
            Log.d(TAG, "Starting to forward socket updates to shared flow")

            // The job is stored so that calling initialize again cancels this collector before a
            // new one starts. Without that, two collectors would both cache and emit each update.
            contentCollectionJob = CoroutineScope(Dispatchers.Main).launch {
                try {
                    Log.d(TAG, "Collection coroutine started, beginning to collect...")
                    manager.contentUpdates.collect { content ->
                        Log.d(TAG, "!!!! REPOSITORY RECEIVED UPDATE !!!!")
                        Log.d(TAG, "Content type: ${content?.type}")
                        Log.d(TAG, "Content advertisement: ${content?.advertisement?.title}")

                        // Cache the received content from socket (except reload/refresh signals)
                        if (content != null && content.type != "reload" && content.type != "refresh") {
                            // Null values and reload/refresh signals never reach the cache, so
                            // loadContent() keeps returning the last real content after such a
                            // signal.
                            contentCacheManager.saveContent(content)
                            Log.d(TAG, "Socket content update cached")
                        }

                        Log.d(TAG, "Emitting to shared flow...")
                        // With replay = 1, a collector that subscribes later still gets the latest
                        // item at once, and that item may be null or a reload/refresh signal.
                        _contentUpdates.emit(content)
                        Log.d(TAG, "Shared flow emit complete")

                        // Check if anyone is actually collecting from the shared flow
                        Log.d(TAG, "Shared flow has collectors: ${_contentUpdates.subscriptionCount.value}")
                    }
                } catch (e: Exception) {
                    // Cancelling contentCollectionJob also ends up here, because
                    // CancellationException is an Exception. After any catch, forwarding stops
                    // until startForwardingUpdates runs again.
                    Log.e(TAG, "Error in forwarding coroutine", e)
                }
            }

            connectionStateJob = CoroutineScope(Dispatchers.Main).launch {
                manager.connectionState.collect { state ->
                    Log.d(TAG, "Forwarding connection state: $state")
                    // A StateFlow skips values equal to the current one, so collectors only see
                    // real connect/disconnect changes.
                    _connectionState.value = state
                }
            }
        }
    }

    /**
     * Load current content from server or cache
     */
    suspend fun loadCurrentContent(companySlug: String): Result<DisplayContent> {
        return try {
            val result = ApiClient.displayApi.getCurrentContent(companySlug)
            // Success - save to cache
            contentCacheManager.saveContent(result)
            Log.d(TAG, "Content loaded from network and cached")
            Result.success(result)
        } catch (e: Exception) {
            Log.e(TAG, "Error loading content from network", e)
            // Network failed - try to load from cache
            val cachedContent = contentCacheManager.loadContent()
            if (cachedContent != null) {
                Log.d(TAG, "Loading content from cache due to network error")
                Result.success(cachedContent)
            } else {
                Log.e(TAG, "No cached content available")
                // The failure carries the network exception, because there was no cache entry to
                // report.
                Result.failure(e)
            }
        }
    }

    /**
     * Get content update flow from socket
     */
    fun getContentUpdates(): SharedFlow<DisplayContent?> {
        Log.d(TAG, "getContentUpdates() called, returning shared flow")
        return _contentUpdates
    }

    /**
     * Get connection state flow from socket
     */
    fun getConnectionState(): StateFlow<Boolean> {
        Log.d(TAG, "getConnectionState() called, returning shared flow")
        return _connectionState
    }

    /**
     * Get or download video with caching
     */
    suspend fun getOrDownloadVideo(
        baseUrl: String,
        videoPath: String,
        onProgress: (Int) -> Unit = {}
    ): String {
        // The URL built here must match the one used by isVideoCached and getCachedVideoPath. It
        // is the key for the cache entry.
        val fullUrl = buildVideoUrl(baseUrl, videoPath)
        val cachedFile = videoCacheManager.getOrDownloadVideo(fullUrl, onProgress)
        return cachedFile.absolutePath
    }

    /**
     * Check if video is cached
     */
    fun isVideoCached(baseUrl: String, videoPath: String): Boolean {
        val fullUrl = buildVideoUrl(baseUrl, videoPath)
        return videoCacheManager.isVideoCached(fullUrl)
    }

    /**
     * Get cached video path
     */
    fun getCachedVideoPath(baseUrl: String, videoPath: String): String? {
        val fullUrl = buildVideoUrl(baseUrl, videoPath)
        return videoCacheManager.getCachedFilePath(fullUrl)
    }

    /**
     * Get cache size as formatted string
     */
    fun getCacheSize(): String {
        return videoCacheManager.getFormattedCacheSize()
    }

    /**
     * Clear video cache
     */
    fun clearCache() {
        videoCacheManager.clearCache()
    }

    /**
     * Get storage status
     */
    fun getStorageStatus(): StorageStatus {
        return videoCacheManager.getStorageStatus()
    }

    /**
     * Clean old cached videos down to the given size in bytes
     */
    fun cleanOldCache(targetBytes: Long = 500L * 1024 * 1024): Long {
        // The default target is 500 * 1024 * 1024 = 524,288,000 bytes.
        return videoCacheManager.cleanOldestCachedVideos(targetBytes)
    }

    /**
     * Disconnect socket
     */
    fun disconnect() {
        socketManager?.disconnect()
    }

    /**
     * Build full video URL
     */
    fun buildVideoUrl(baseUrl: String, videoPath: String): String {
        // Remove leading slash from videoPath if present
        val cleanVideoUrl = if (videoPath.startsWith("/")) {
            // Only one leading slash is removed. A trailing slash on baseUrl is kept.
            videoPath.substring(1)
        } else {
            videoPath
        }
        // For example, "base" and "/videos/a.mp4" give "base/videos/a.mp4".
        return "$baseUrl/$cleanVideoUrl"
    }

    /**
     * Get cached content
     */
    fun getCachedContent(): DisplayContent? {
        return contentCacheManager.loadContent()
    }

    /**
     * Check if content is cached
     */
    fun hasCachedContent(): Boolean {
        return contentCacheManager.hasCachedContent()
    }

    /**
     * Clear content cache
     */
    fun clearContentCache() {
        contentCacheManager.clearCache()
    }

    /**
     * Get content cache age
     */
    fun getContentCacheAge(): Long? {
        return contentCacheManager.getCacheAge()
    }
}
