/*
 * Drives a signage display: it restores or accepts server settings, has DisplayRepository connect
 * and load content, and turns each content update into UI state flows for the screen. The data
 * path is setupDisplay, then loadInitialContent, then processContent, which branches to
 * displayPlaylist or displayAdvertisement; both end in prepareAndShowVideo for videos. Socket
 * updates collected in observeContentUpdates enter the same processContent path. The baseUrl and
 * companySlug fields are written by setupDisplay and read by every later load, cache and prefetch
 * call, so setupDisplay must run before content can load. Two job fields keep at most one playlist
 * rotation and at most one playlist prefetch active at a time.
 */
package com.telvavo.cdm.viewmodel

import android.app.Application
import android.util.Log
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.telvavo.cdm.data.models.Advertisement
import com.telvavo.cdm.data.models.DisplayContent
import com.telvavo.cdm.data.models.NewsItem
import com.telvavo.cdm.data.models.NewsSettings
import com.telvavo.cdm.data.models.PlaylistItem
import com.telvavo.cdm.data.repository.DisplayRepository
import com.telvavo.cdm.utils.PreferencesManager
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * ViewModel for managing display state and content
 */
class DisplayViewModel(application: Application) : AndroidViewModel(application) {

    /**
     * Every network, socket, cache and storage call below goes through this repository; the view
     * model holds no I/O of its own.
     */
    private val repository = DisplayRepository(application)
    private val prefsManager = PreferencesManager(application)

    /**
     * Starts as Setup and stays there when no complete saved settings exist, because only
     * setupDisplay moves it on to Loading.
     */
    private val _uiState = MutableStateFlow<UiState>(UiState.Setup)
    val uiState: StateFlow<UiState> = _uiState.asStateFlow()

    /**
     * Set together with every Displaying state; the cache poller in prepareAndShowVideo compares
     * its id to decide whether a late switch from stream to cache still applies.
     */
    private val _currentAd = MutableStateFlow<Advertisement?>(null)
    val currentAd: StateFlow<Advertisement?> = _currentAd.asStateFlow()
    /**
     * Replaced as a whole on each processed content; a null news list from the server becomes an
     * empty list here.
     */
    private val _newsItems = MutableStateFlow<List<NewsItem>>(emptyList())
    val newsItems: StateFlow<List<NewsItem>> = _newsItems.asStateFlow()

    /**
     * Unlike the news list, null settings are stored as null, so settings from older content are
     * dropped.
     */
    private val _newsSettings = MutableStateFlow<NewsSettings?>(null)
    val newsSettings: StateFlow<NewsSettings?> = _newsSettings.asStateFlow()

    private val _downloadProgress = MutableStateFlow(0)
    val downloadProgress: StateFlow<Int> = _downloadProgress.asStateFlow()

    /**
     * Mirrors the repository's connection flow and reads false until that flow first emits.
     */
    private val _isConnected = MutableStateFlow(false)
    val isConnected: StateFlow<Boolean> = _isConnected.asStateFlow()

    /**
     * Null means no warning; checkStorageStatus sets it, and a failed check leaves the previous
     * text in place.
     */
    private val _storageWarning = MutableStateFlow<String?>(null)
    val storageWarning: StateFlow<String?> = _storageWarning.asStateFlow()

    /**
     * The running rotation loop from displayPlaylist. It is cancelled before any new ad or
     * playlist is shown, so two loops never write the UI state at once.
     */
    private var playlistJob: Job? = null
    /**
     * Non-null only while a sequential prefetch is running; the completion handler sets it back to
     * null.
     */
    private var prefetchJob: Job? = null  // Track prefetch job
    /**
     * Both stay empty until setupDisplay runs. The companySlug.isNotEmpty() checks below use that
     * to ignore reload requests that arrive before setup.
     */
    private var baseUrl: String = ""
    private var companySlug: String = ""

    companion object {
        private const val TAG = "DisplayViewModel"
    }

    /**
     * The two observers are launched first and the saved settings are tried after them; without
     * complete saved settings the state stays Setup until the UI calls setupDisplay.
     */
    init {
        Log.d(TAG, "==== DisplayViewModel.init() ====")
        Log.d(TAG, "ViewModel created")
        Log.d(TAG, "Initial UI state: ${_uiState.value::class.simpleName}")

        observeContentUpdates()
        observeConnectionState()

        Log.d(TAG, "Observers set up")

        // Check if setup is already complete
        checkAndRestoreSetup()
    }

    /**
     * Check if setup is already complete and restore it
     */
    private fun checkAndRestoreSetup() {
        // The flag alone is not enough: URL, slug and name must all be non-null and non-blank. If
        // any one is missing, the setup screen stays up.
        if (prefsManager.isSetupComplete()) {
            val savedUrl = prefsManager.getServerUrl()
            val savedSlug = prefsManager.getCompanySlug()
            val savedName = prefsManager.getDisplayName()

            if (savedUrl != null && savedSlug != null && savedName != null &&
                savedUrl.isNotBlank() && savedSlug.isNotBlank() && savedName.isNotBlank()) {

                Log.d(TAG, "Setup already complete, auto-connecting...")
                Log.d(TAG, "Saved URL: $savedUrl, Slug: $savedSlug, Name: $savedName")

                // Auto-initialize with saved credentials
                setupDisplay(savedUrl, savedSlug, savedName)
            } else {
                Log.d(TAG, "Setup incomplete, showing setup screen")
            }
        } else {
            Log.d(TAG, "No saved setup found, showing setup screen")
        }
    }

    /**
     * Initialize display with server details
     */
    fun setupDisplay(url: String, slug: String, displayName: String) {
        Log.d(TAG, "==== setupDisplay() called ====")
        Log.d(TAG, "URL: $url")
        Log.d(TAG, "Slug: $slug")
        Log.d(TAG, "Display Name: $displayName")

        // Assigned synchronously, before the coroutine starts, so the loads and the prefetch that
        // follow all read the new server and slug.
        baseUrl = url
        companySlug = slug

        // Shown at once; it is replaced by Error if initialize or the content load throws.
        _uiState.value = UiState.Loading("Connecting to server...")

        viewModelScope.launch {
            try {
                Log.d(TAG, "Calling repository.initialize()...")
                // Initialization comes before the preferences writes, so if it throws, these
                // settings are not saved. Values saved by an earlier run stay as they were.
                repository.initialize(baseUrl, companySlug, displayName)

                //  SAVE SETUP TO PREFERENCES (persist across restarts)
                prefsManager.setServerUrl(url)
                prefsManager.setCompanySlug(slug)
                prefsManager.setDisplayName(displayName)
                // The flag is written last, after the three values that checkAndRestoreSetup needs
                // on the next start.
                prefsManager.setSetupComplete(true)
                Log.d(TAG, "Setup saved to preferences")

                Log.d(TAG, "Repository initialized, waiting 1 second...")

                delay(1000)

                // Load initial content
                Log.d(TAG, "Loading initial content...")
                loadInitialContent()
            } catch (e: Exception) {
                Log.e(TAG, "Setup failed", e)
                // Covers exceptions from initialize, the preferences writes and
                // loadInitialContent; a load failure reported through its Result sets its own
                // Error instead.
                _uiState.value = UiState.Error("Setup failed: ${e.message}")
            }
        }
    }

    /**
     * Runs in its own coroutine, so loadInitialContent does not wait for it. The critical branch
     * is tested before the low one, so when both flags hold, the critical message is shown and old
     * cache cleaning starts.
     */
    private fun checkStorageStatus() {
        viewModelScope.launch {
            try {
                val status = repository.getStorageStatus()

                Log.d(TAG, "Storage: ${status.availableFormatted} available, Cache: ${status.cacheFormatted}")

                when {
                    status.isCritical -> {
                        _storageWarning.value = "Storage critically low (${status.availableFormatted} free). Cleaning cache..."
                        repository.cleanOldCache()
                    }
                    status.isLow -> {
                        _storageWarning.value = "Storage low (${status.availableFormatted} free)"
                    }
                    else -> {
                        _storageWarning.value = null
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error checking storage", e)
            }
        }
    }

    /**
     * Prefetch a single video that will play soon
     */
    private fun prefetchVideo(ad: Advertisement) {
        // Runs on the IO dispatcher and is not tracked by prefetchJob, so it can run alongside a
        // playlist prefetch.
        viewModelScope.launch(Dispatchers.IO) {
            try {
                // Check if already cached
                val cachedPath = repository.getCachedVideoPath(baseUrl, ad.mediaPath)
                if (cachedPath != null) {
                    Log.d(TAG, "⏭️ Single video prefetch skipped - already cached: ${ad.title}")
                    return@launch
                }

                Log.d(TAG, "⬇️ Prefetching single video: ${ad.title}")

                // Logs each multiple of 25 once. For example, callbacks 24, 25, 25, 26, 50 log
                // only the first 25 and the 50.
                var lastLoggedProgress = -1

                repository.getOrDownloadVideo(baseUrl, ad.mediaPath) { progress ->
                    if (progress % 25 == 0 && progress != lastLoggedProgress) {
                        Log.d(TAG, "⬇️ Single video prefetch: ${ad.title} - $progress%")
                        lastLoggedProgress = progress
                    }
                }

                Log.d(TAG, "✅ Single video prefetch completed: ${ad.title}")

            } catch (e: Exception) {
                // A failure is only logged; prepareAndShowVideo has already chosen cache or stream
                // without waiting for this download.
                Log.w(TAG, "⚠️ Single video prefetch failed for ${ad.title}: ${e.message}")
            }
        }
    }

    /**
     * Prefetch ALL videos in playlist sequentially in background
     */
    private fun prefetchPlaylistVideos(items: List<PlaylistItem>) {
        // Check if prefetch is already running
        if (prefetchJob?.isActive == true) {
            // The running job keeps its own item list, so a new playlist that arrives meanwhile
            // gets no prefetch from this call.
            Log.d(TAG, "⏭️ Prefetch already running - skipping duplicate request")
            return
        }

        // Used only for the counts logged at start and end; it includes videos that were already
        // cached or failed.
        val videoItems = items.filter { it.advertisement.mediaType == "VIDEO" }

        Log.d(TAG, "====================================")
        Log.d(TAG, "🚀 SEQUENTIAL PREFETCH STARTING")
        Log.d(TAG, "Total playlist items: ${items.size}")
        Log.d(TAG, "Video items to download: ${videoItems.size}")
        Log.d(TAG, "====================================")

        // Items are handled one after another in list order inside one coroutine. The shown index
        // counts all items, images included, so "[3/5]" is the third playlist entry and not the
        // third video.
        val job = viewModelScope.launch(Dispatchers.IO) {
            val startTime = System.currentTimeMillis()

            // Download videos ONE BY ONE sequentially
            items.forEachIndexed { index, item ->
                val ad = item.advertisement

                // Skip non-video items (images don't need downloading)
                if (ad.mediaType != "VIDEO") {
                    // Works as a continue: the lambda returns and forEachIndexed goes on to the
                    // next item.
                    return@forEachIndexed
                }

                try {
                    // Check if already cached
                    val cachedPath = repository.getCachedVideoPath(baseUrl, ad.mediaPath)
                    if (cachedPath != null) {
                        Log.d(TAG, "⏭️ Prefetch [${index + 1}/${items.size}] SKIPPED (already cached): ${ad.title}")
                        return@forEachIndexed
                    }

                    // Start download
                    val downloadStartTime = System.currentTimeMillis()
                    Log.d(TAG, "")
                    Log.d(TAG, "⬇️ ========================================")
                    Log.d(TAG, "⬇️ Prefetch [${index + 1}/${items.size}] STARTING")
                    Log.d(TAG, "⬇️ Video: ${ad.title}")
                    Log.d(TAG, "⬇️ Time: ${System.currentTimeMillis() - startTime}ms since start")
                    Log.d(TAG, "⬇️ ========================================")

                    // Reset for each video, so each download logs its own 0, 25, 50, 75 and 100
                    // marks.
                    var lastLoggedProgress = -1

                    repository.getOrDownloadVideo(baseUrl, ad.mediaPath) { progress ->
                        // Log every 25% to reduce spam
                        if (progress % 25 == 0 && progress != lastLoggedProgress) {
                            Log.d(TAG, "⬇️ Prefetch [${index + 1}/${items.size}] progress: ${ad.title} - $progress%")
                            lastLoggedProgress = progress
                        }
                    }

                    val downloadDuration = System.currentTimeMillis() - downloadStartTime

                    Log.d(TAG, "")
                    Log.d(TAG, "✅ ========================================")
                    Log.d(TAG, "✅ Prefetch [${index + 1}/${items.size}] COMPLETED")
                    Log.d(TAG, "✅ Video: ${ad.title}")
                    Log.d(TAG, "✅ Duration: ${downloadDuration}ms")
                    Log.d(TAG, "✅ Total elapsed: ${System.currentTimeMillis() - startTime}ms")
                    Log.d(TAG, "✅ ========================================")
                    Log.d(TAG, "")

                } catch (e: Exception) {
                    Log.e(TAG, "")
                    Log.e(TAG, "❌ ========================================")
                    Log.e(TAG, "❌ Prefetch [${index + 1}/${items.size}] FAILED")
                    Log.e(TAG, "❌ Video: ${ad.title}")
                    Log.e(TAG, "❌ Error: ${e.message}")
                    Log.e(TAG, "❌ ========================================")
                    Log.e(TAG, "")
                }
            }

            val totalDuration = System.currentTimeMillis() - startTime
            Log.d(TAG, "")
            Log.d(TAG, "====================================")
            Log.d(TAG, "🎉 ALL PLAYLIST PREFETCH COMPLETED!")
            Log.d(TAG, "Total time: ${totalDuration}ms (${totalDuration / 1000}s)")
            Log.d(TAG, "Videos downloaded: ${videoItems.size}")
            Log.d(TAG, "====================================")
            Log.d(TAG, "")
        }

        // Clear prefetchJob reference when done
        job.invokeOnCompletion {
            // Runs on any completion, including cancellation. That lets the next
            // prefetchPlaylistVideos call start a fresh job.
            prefetchJob = null
        }
        // Stored after the handler is registered. If the job had already finished, the stored job
        // is inactive, so the isActive check still lets a new prefetch start.
        prefetchJob = job
    }

    /**
     * Called from setupDisplay, from the socket collector and on reload signals. On success it
     * hands off to processContent, which launches its own coroutine, so this returns before
     * anything is displayed.
     */
    private suspend fun loadInitialContent() {
        _uiState.value = UiState.Loading("Loading content...")
        checkStorageStatus()

        repository.loadCurrentContent(companySlug).fold(
            onSuccess = { content ->
                processContent(content)
            },
            onFailure = { error ->
                Log.e(TAG, "Failed to load content", error)
                _uiState.value = UiState.Error("Failed to load content: ${error.message}")
            }
        )
    }

    private fun observeContentUpdates() {
        Log.d(TAG, "observeContentUpdates() called")
        // Collects for the life of viewModelScope. If the flow throws, the catch below logs it and
        // this collector is not started again.
        viewModelScope.launch(Dispatchers.Main) {  // Explicitly use Main dispatcher
            try {
                Log.d(TAG, "Coroutine started in viewModelScope")
                Log.d(TAG, "Getting content updates flow from repository...")

                val flow = repository.getContentUpdates()
                Log.d(TAG, "Got flow: ${flow.javaClass.simpleName}, starting to collect...")

                Log.d(TAG, "About to enter collect loop...")

                flow.collect { content ->
                    Log.d(TAG, "!!!! VIEWMODEL COLLECT TRIGGERED !!!!")
                    Log.d(TAG, "==== Content update received from socket ====")
                    Log.d(TAG, "Content is null: ${content == null}")

                    if (content != null) {
                        Log.d(TAG, "Content type: ${content.type}")
                        Log.d(TAG, "Has advertisement: ${content.advertisement != null}")
                        Log.d(TAG, "Has playlist: ${content.playlist != null}")

                        // A notification without an ad or a playlist triggers a full API load, but
                        // only once a company slug is known.
                        if (content.advertisement == null && content.playlist == null) {
                            Log.w(TAG, "Socket sent notification but no valid content, reloading from API...")
                            if (companySlug.isNotEmpty()) {
                                // loadInitialContent suspends inside collect, so the next socket
                                // update waits until this load returns.
                                loadInitialContent()
                            }
                        } else {
                            Log.d(TAG, "Valid content from socket, processing...")
                            processContent(content)
                        }
                    } else {
                        Log.d(TAG, "Received null content update, ignoring")
                    }
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error observing content updates", e)
                Log.e(TAG, "Exception type: ${e::class.java.name}")
                Log.e(TAG, "Exception message: ${e.message}")
            }
        }
    }

    private fun observeConnectionState() {
        viewModelScope.launch {
            try {
                // Each emitted value is copied into isConnected, duplicates included.
                repository.getConnectionState().collect { connected ->
                    _isConnected.value = connected
                }
            } catch (e: Exception) {
                Log.e(TAG, "Error observing connection state", e)
            }
        }
    }

    /**
     * Launched on viewModelScope so callers do not wait. Reload types fetch from the API, and
     * every other type updates news first and then branches on type. For example, type
     * "advertisement" with a VIDEO ad starts prefetchVideo and then shows the ad.
     */
    private fun processContent(content: DisplayContent) {
        viewModelScope.launch {
            Log.d(TAG, "==== Processing content ====")
            Log.d(TAG, "Type: ${content.type}")

            // Handle reload signal from socket
            if (content.type == "reload" || content.type == "refresh") {
                // The method returns here before the news is updated, so the current news stays up
                // until the fresh content is processed.
                Log.d(TAG, "Reload requested via socket, fetching fresh content from API...")
                if (companySlug.isNotEmpty()) {
                    loadInitialContent()
                }
                return@launch
            }

            // Update news items
            _newsItems.value = content.news ?: emptyList()
            _newsSettings.value = content.newsSettings
            Log.d(TAG, "News items updated: ${content.news?.size ?: 0} items")
            Log.d(TAG, "News settings: enabled=${content.newsSettings?.enabled}, speed=${content.newsSettings?.scrollSpeed}")

            when (content.type) {
                "playlist" -> {
                    Log.d(TAG, "Processing playlist content")
                    content.playlist?.let { playlist ->
                        Log.d(TAG, "Playlist: ${playlist.name}, items: ${playlist.playlistItems.size}")

                        // ✨ START PREFETCHING ALL VIDEOS IN BACKGROUND
                        prefetchPlaylistVideos(playlist.playlistItems)

                        // The prefetch starts before display, and displayPlaylist cancels any
                        // earlier rotation before starting the new one.
                        displayPlaylist(playlist.playlistItems)
                    } ?: run {
                        Log.w(TAG, "Playlist type but no playlist data")
                    }
                }
                "advertisement" -> {
                    Log.d(TAG, "Processing advertisement content")
                    content.advertisement?.let { ad ->
                        Log.d(TAG, "Advertisement: ${ad.title}, type: ${ad.mediaType}")

                        // ✨ START PREFETCHING SINGLE VIDEO IN BACKGROUND
                        if (ad.mediaType == "VIDEO") {
                            // Only VIDEO ads are prefetched; images are passed straight to
                            // displayAdvertisement.
                            prefetchVideo(ad)
                        }

                        displayAdvertisement(ad)
                    } ?: run {
                        Log.w(TAG, "Advertisement type but no advertisement data")
                    }
                }
                else -> {
                    // Any other type string falls back to the advertisement if one is present; a
                    // playlist in such content is ignored.
                    Log.d(TAG, "Processing default content (type: ${content.type})")
                    content.advertisement?.let {
                        Log.d(TAG, "Using advertisement from content")
                        displayAdvertisement(it)
                    } ?: run {
                        Log.w(TAG, "No advertisement in content")
                    }
                }
            }
        }
    }

    /**
     * Display advertisement with STREAMING support for videos
     */
    private suspend fun displayAdvertisement(ad: Advertisement) {
        Log.d(TAG, "==== displayAdvertisement called ====")
        Log.d(TAG, "Advertisement ID: ${ad.id}")
        Log.d(TAG, "Title: ${ad.title}")
        Log.d(TAG, "Media Type: ${ad.mediaType}")
        Log.d(TAG, "Media Path: ${ad.mediaPath}")

        // Cancels the rotation first, so its loop cannot overwrite this single ad on its next
        // step.
        playlistJob?.cancel()

        if (ad.mediaType == "VIDEO") {
            Log.d(TAG, "Preparing to show video...")
            prepareAndShowVideo(ad)
        } else {
            Log.d(TAG, "Showing image...")
            _currentAd.value = ad
            _uiState.value = UiState.DisplayingImage(ad)
        }
    }

    /**
     * Display playlist - plays each item for its duration
     */
    private suspend fun displayPlaylist(items: List<PlaylistItem>) {
        // The old rotation is stopped even when the new list is empty; in that case Error is shown
        // and no loop starts.
        playlistJob?.cancel()

        if (items.isEmpty()) {
            _uiState.value = UiState.Error("Playlist is empty")
            return
        }

        // Runs until cancelled. Durations are seconds, so a duration of 10 waits 10000 ms, and a
        // duration of 0 or less makes delay return at once. The index wraps with modulo: with 3
        // items, index 2 becomes (2 + 1) % 3 = 0.
        playlistJob = viewModelScope.launch {
            var index = 0
            while (true) {
                val item = items[index]
                val ad = item.advertisement

                if (ad.mediaType == "VIDEO") {
                    // Returns once the state is set, so the item's duration counts from when
                    // playback is chosen, not from the end of the video.
                    prepareAndShowVideo(ad)

                    // Wait for the item's duration
                    delay(item.duration * 1000L)
                } else {
                    // Images show for specified duration
                    _currentAd.value = ad
                    _uiState.value = UiState.DisplayingImage(ad)
                    delay(item.duration * 1000L)
                }

                index = (index + 1) % items.size
            }
        }
    }

    /**
     * Prepare video: play from cache if available, otherwise stream
     */
    private suspend fun prepareAndShowVideo(ad: Advertisement) {
        try {
            Log.d(TAG, "==== prepareAndShowVideo called ====")
            Log.d(TAG, "Advertisement: ${ad.title}")
            Log.d(TAG, "Media Path: ${ad.mediaPath}")

            // Step 1: Check if video is already cached
            val cachedPath = repository.getCachedVideoPath(baseUrl, ad.mediaPath)
            Log.d(TAG, "Cached path: $cachedPath")

            if (cachedPath != null) {
                // Video is cached - play from local storage
                Log.d(TAG, "✅ Video already cached - Playing from cache")
                _currentAd.value = ad
                _uiState.value = UiState.DisplayingVideo(ad, cachedPath, isStreaming = false)
                return
            }

            // Step 2: Video not cached - STREAM IMMEDIATELY
            val streamUrl = repository.buildVideoUrl(baseUrl, ad.mediaPath)
            Log.d(TAG, "📡 Video not cached - Streaming")
            Log.d(TAG, "Streaming from: $streamUrl")

            // Start streaming immediately
            _currentAd.value = ad
            _uiState.value = UiState.DisplayingVideo(ad, streamUrl, isStreaming = true)
            Log.d(TAG, "✅ Started streaming immediately")

            // Step 3: Background download will handle caching via prefetch
            Log.d(TAG, "ℹ️ Download will be handled by prefetch in background")

            // Step 4: Monitor for when download completes
            viewModelScope.launch(Dispatchers.IO) {
                // Polls up to 60 times at 2000 ms each, so for about 120 s, with the first check 2
                // s after streaming starts. It is launched on viewModelScope directly, so
                // cancelling playlistJob does not stop it.
                var checkCount = 0
                val maxChecks = 60 // Check for up to 2 minutes

                while (checkCount < maxChecks) {
                    // Wait before each check
                    delay(2000) // Check every 2 seconds

                    checkCount++

                    // Check if download completed
                    val newCachedPath = repository.getCachedVideoPath(baseUrl, ad.mediaPath)
                    // Polling stops as soon as the file is cached. The state only switches to the
                    // cached path if the same ad is still showing and still streaming, so a newer
                    // item or a cache playback is never replaced. Check and switch run on the main
                    // thread, where the playlist changes items, so no item can come between them.
                    if (newCachedPath != null) {
                        // ✅ Verify we're still on the same video AND still streaming
                        withContext(Dispatchers.Main) {
                            if (_currentAd.value?.id == ad.id &&
                                _uiState.value is UiState.DisplayingVideo &&
                                (_uiState.value as UiState.DisplayingVideo).isStreaming) {
                                Log.d(TAG, "🔄 Download completed - Switching from stream to cache")
                                _uiState.value = UiState.DisplayingVideo(ad, newCachedPath, isStreaming = false)
                            }
                        }
                        break
                    }
                }
            }

        } catch (e: Exception) {
            Log.e(TAG, "❌ Error preparing video", e)
            // Shows Error in place of the current item. Inside a playlist the loop still waits out
            // the item's duration and then moves to the next item.
            _uiState.value = UiState.Error("Failed to load video: ${e.message}")
        }
    }

    /**
     * Get cache size for UI display
     */
    fun getCacheSize(): String {
        return repository.getCacheSize()
    }

    /**
     * Clear cache
     */
    fun clearCache() {
        repository.clearCache()
    }

    /**
     * Disconnects the repository and stops both tracked jobs when the view model is destroyed.
     */
    override fun onCleared() {
        super.onCleared()
        repository.disconnect()
        playlistJob?.cancel()
        prefetchJob?.cancel()
    }
}
