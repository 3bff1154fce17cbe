package com.telvavo.cdm.viewmodel

import com.telvavo.cdm.data.models.Advertisement

/**
 * What the display shows: the setup screen, a loading or download message, an image or video
 * advertisement, or an error.
 */
sealed class UiState {
    data object Setup : UiState()
    data class Loading(val message: String) : UiState()
    data class Downloading(val message: String, val progress: Int) : UiState()
    data class DisplayingImage(val ad: Advertisement) : UiState()
    data class DisplayingVideo(val ad: Advertisement, val videoPath: String, val isStreaming: Boolean) : UiState()
    data class Error(val message: String) : UiState()
}
