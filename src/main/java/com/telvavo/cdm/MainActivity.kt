/*
 * Hosts one Compose tree that reads DisplayViewModel's flows and picks a settings, setup, loading,
 * display or error screen, with storage, streaming and news overlays drawn over the display
 * states. Settings can be opened in three ways. They open on their own on first launch. They open
 * on a triple tap. They open on the remote's Menu key, through an opener that DisplayApp passes
 * back to MainActivity via onShowSettingsCallback. On save, the chosen options are written to
 * PreferencesManager before viewModel.setupDisplay runs. Orientation is read from preferences once
 * when DisplayApp starts and is applied again whenever settings are saved.
 */
package com.telvavo.cdm

import android.content.pm.ActivityInfo
import android.os.Bundle
import android.util.Log
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.viewmodel.compose.viewModel
import com.telvavo.cdm.ui.components.NewsTickerView
import com.telvavo.cdm.ui.screens.DisplayScreen
import com.telvavo.cdm.ui.screens.ErrorScreen
import com.telvavo.cdm.ui.screens.LoadingScreen
import com.telvavo.cdm.ui.screens.SettingsScreen
import com.telvavo.cdm.utils.PreferencesManager
import com.telvavo.cdm.viewmodel.DisplayViewModel
import com.telvavo.cdm.viewmodel.UiState

/**
 * Activity whose only content is DisplayApp; it keeps the settings opener so key events can reach
 * Compose state.
 */
class MainActivity : ComponentActivity() {

    // Handed back by DisplayApp; opens the settings over the running display.
    private var showSettings: (() -> Unit)? = null

    /**
     * setContent's lambda receives the opener from DisplayApp's first LaunchedEffect and stores it
     * in showSettings.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            DisplayApp(onShowSettingsCallback = { showSettings = it })
        }
    }

    /**
     * Menu is consumed with true even while showSettings is still null, before DisplayApp has
     * registered its opener; every other key goes to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent?): Boolean {
        // The remote's Menu key opens the settings on a TV with no touch screen.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            showSettings?.invoke()
            return true
        }
        return super.onKeyDown(keyCode, event)
    }
}

/**
 * Chooses what to draw from uiState. A local showSettings flag takes precedence over every uiState
 * branch.
 */
@Composable
fun DisplayApp(
    viewModel: DisplayViewModel = viewModel(),
    onShowSettingsCallback: ((() -> Unit) -> Unit)? = null
) {
    Log.d("DisplayApp", "DisplayApp composable started")
    val context = LocalContext.current
    // remember keeps one PreferencesManager across recompositions instead of building a new one on
    // each pass.
    val prefsManager = remember { PreferencesManager(context) }
    
    val uiState by viewModel.uiState.collectAsState()
    val newsItems by viewModel.newsItems.collectAsState()
    val newsSettings by viewModel.newsSettings.collectAsState()
    val currentAd by viewModel.currentAd.collectAsState()
    
    // Starts as an empty string when no server URL is saved; it is updated on each save and passed
    // to DisplayScreen.
    var baseUrl by remember { mutableStateOf(prefsManager.serverUrl ?: "") }
    var showSettings by remember { mutableStateOf(false) }
    var isFirstLaunch by remember { mutableStateOf(prefsManager.isFirstLaunch) }
    // tapCount and lastTapTime persist across recompositions so consecutive taps can be counted.
    var tapCount by remember { mutableStateOf(0) }
    var lastTapTime by remember { mutableStateOf(0L) }
    
    // Register callback for opening settings from outside
    LaunchedEffect(Unit) {
        // The opener handed to the activity applies the same guard as the tap handler. It does
        // nothing during Setup or while settings are already open.
        onShowSettingsCallback?.invoke {
            if (uiState !is UiState.Setup && !showSettings) {
                showSettings = true
            }
        }
    }
    
    // Debug logging for UI state changes
    LaunchedEffect(uiState) {
        Log.d("DisplayApp", "UI State changed to: ${uiState::class.simpleName}")
        Log.d("DisplayApp", "Current baseUrl: $baseUrl")
    }
    
    // Force settings screen on first launch
    LaunchedEffect(isFirstLaunch) {
        if (isFirstLaunch) {
            showSettings = true
        }
    }
    
    // Apply display orientation setting
    LaunchedEffect(Unit) {
        // If the context is not a ComponentActivity, the cast gives null and orientation is left
        // unchanged.
        val activity = context as? ComponentActivity
        activity?.let {
            val orientation = prefsManager.displayOrientation
            // "portrait" and "landscape" lock the screen. Any other value, including null, maps to
            // UNSPECIFIED.
            it.requestedOrientation = when (orientation) {
                "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
            }
        }
    }
    
    Box(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.Black)
            .pointerInput(Unit) {
                // Worked example: taps at 0, 300 and 700 ms count 1, 2, 3 and open settings. Taps
                // at 0 and 600 ms reset the count to 1, because the gap is over 500. A gap of
                // exactly 500 ms still counts as consecutive.
                detectTapGestures(
                    onTap = {
                        // Don't show settings if we're in setup screen or settings already shown
                        if (uiState !is UiState.Setup && !showSettings) {
                            val currentTime = System.currentTimeMillis()
                            // Reset tap count if more than 500ms passed since last tap
                            if (currentTime - lastTapTime > 500) {
                                tapCount = 1
                            } else {
                                tapCount++
                            }
                            lastTapTime = currentTime
                            
                            // Show settings on triple tap
                            if (tapCount >= 3) {
                                Log.d("DisplayApp", "Triple tap detected! Showing settings")
                                showSettings = true
                                // Reset so the next tap after closing settings starts a new
                                // sequence.
                                tapCount = 0
                            }
                        }
                    }
                )
            }
    ) {
        // While the settings overlay is open, no uiState screen or overlay is composed.
        if (showSettings) {
            // Save order: write preferences, apply orientation, clear first launch in both storage
            // and local state, call setupDisplay, then close the overlay.
            SettingsScreen(
                onSetup = { url, slug, displayName, autostartEnabled, videoViewMode, imageViewMode, orientation, newsEnabled ->
                    Log.d("DisplayApp", "Settings saved: url=$url, slug=$slug, displayName=$displayName")
                    baseUrl = url
                    
                    // Save all settings
                    prefsManager.autostartEnabled = autostartEnabled
                    prefsManager.videoViewMode = videoViewMode
                    prefsManager.imageViewMode = imageViewMode
                    prefsManager.displayOrientation = orientation
                    prefsManager.newsTickerEnabled = newsEnabled
                    
                    // Apply display orientation immediately
                    val activity = context as? ComponentActivity
                    activity?.let {
                        it.requestedOrientation = when (orientation) {
                            "portrait" -> ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
                            "landscape" -> ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE
                            else -> ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED
                        }
                    }
                    
                    if (isFirstLaunch) {
                        prefsManager.isFirstLaunch = false
                        // The local state is cleared too, so that onClose becomes available from
                        // now on.
                        isFirstLaunch = false
                    }
                    viewModel.setupDisplay(url, slug, displayName)
                    showSettings = false
                },
                onClose = if (isFirstLaunch) null else {
                    { showSettings = false }
                },
                isFirstLaunch = isFirstLaunch
            )
        } else {
            // Binding to state allows smart casts for each branch's fields, which the delegated
            // uiState does not allow.
            when (val state = uiState) {
                is UiState.Setup -> {
                    Log.d("DisplayApp", "Showing SetupScreen")
                    // Shown while the view model is in Setup. Like the overlay, it saves
                    // preferences and calls setupDisplay. It does not set requestedOrientation,
                    // change isFirstLaunch or change showSettings, so what appears next depends on
                    // the state setupDisplay produces.
                    SettingsScreen(
                        onSetup = { url, slug, displayName, autostartEnabled, videoViewMode, imageViewMode, orientation, newsEnabled ->
                            Log.d("DisplayApp", "SetupScreen onSetup called: url=$url, slug=$slug, displayName=$displayName")
                            baseUrl = url
                            
                            // Save all settings
                            prefsManager.autostartEnabled = autostartEnabled
                            prefsManager.videoViewMode = videoViewMode
                            prefsManager.imageViewMode = imageViewMode
                            prefsManager.displayOrientation = orientation
                            prefsManager.newsTickerEnabled = newsEnabled
                            
                            viewModel.setupDisplay(url, slug, displayName)
                        },
                        isFirstLaunch = true
                    )
                }
                
                is UiState.Loading -> {
                    LoadingScreen(message = state.message)
                }
                
                is UiState.Downloading -> {
                    LoadingScreen(message = state.message, progress = state.progress)
                }
                
                is UiState.DisplayingImage -> {
                    // When currentAd is null, only the black background of the outer Box is shown.
                    currentAd?.let { ad ->
                        DisplayScreen(
                            advertisement = ad,
                            baseUrl = baseUrl,
                            videoViewMode = prefsManager.videoViewMode ?: "fit",
                            imageViewMode = prefsManager.imageViewMode ?: "fit",
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                
                is UiState.DisplayingVideo -> {
                    currentAd?.let { ad ->
                        DisplayScreen(
                            advertisement = ad,
                            videoPath = state.videoPath,
                            baseUrl = baseUrl,
                            videoViewMode = prefsManager.videoViewMode ?: "fit",
                            imageViewMode = prefsManager.imageViewMode ?: "fit",
                            modifier = Modifier.fillMaxSize()
                        )
                    }
                }
                
                is UiState.Error -> {
                    // No retry handler is passed, so the screen stays until uiState changes.
                    ErrorScreen(message = state.message, onRetry = null)
                }
            }
            
            // Storage warning overlay (shown on top of ads)
            val storageWarning by viewModel.storageWarning.collectAsState()
            // Drawn after the main screen so it sits above it, in the top-right corner; it is
            // hidden during Setup.
            if (storageWarning != null && uiState !is UiState.Setup) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopEnd)
                        .padding(16.dp)
                        .background(
                            color = Color(0xFFFF6B6B),
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = "⚠️ $storageWarning",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            
            // Streaming indicator overlay (shown on top of ads)
            if (uiState is UiState.DisplayingVideo && (uiState as UiState.DisplayingVideo).isStreaming && uiState !is UiState.Setup) {
                Box(
                    modifier = Modifier
                        .align(Alignment.TopStart)
                        .padding(16.dp)
                        .background(
                            color = Color(0xFF4CAF50),
                            shape = RoundedCornerShape(8.dp)
                        )
                        .padding(horizontal = 12.dp, vertical = 8.dp)
                ) {
                    Text(
                        text = "📡",
                        color = Color.White,
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold
                    )
                }
            }
            
            // News ticker overlay (shown on top of ads)
            if (newsItems.isNotEmpty() && uiState !is UiState.Setup && prefsManager.newsTickerEnabled) {
                // Worked example: a position of "top" places the ticker at the top. Any other
                // value, including null settings, places it at the bottom.
                val tickerAlignment = when (newsSettings?.position) {
                    "top" -> Alignment.TopCenter
                    else -> Alignment.BottomCenter
                }
                
                NewsTickerView(
                    newsItems = newsItems,
                    newsSettings = newsSettings,
                    modifier = Modifier
                        .align(tickerAlignment)
                        .fillMaxWidth()
                )
            }
        }
    }
}
