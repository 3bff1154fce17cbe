/*
 * Shows one advertisement full screen on a black background, choosing the renderer from the
 * advertisement's media type. Images load through Coil from a URL built from baseUrl and the media
 * path. Video plays in a looping VideoPlayerView from the separately supplied videoPath. The
 * "fit", "fill" and "stretch" view-mode strings map to matching scaling rules for each renderer,
 * and image loading is logged at each stage by a request listener and a painter state callback.
 */
package com.telvavo.cdm.ui.screens

import android.util.Log
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.platform.LocalContext
import androidx.media3.ui.AspectRatioFrameLayout
import coil.compose.AsyncImage
import coil.compose.AsyncImagePainter
import coil.request.CachePolicy
import coil.request.ErrorResult
import coil.request.ImageRequest
import coil.request.SuccessResult
import com.telvavo.cdm.data.models.Advertisement
import com.telvavo.cdm.ui.components.VideoPlayerView

@Composable
fun DisplayScreen(
    advertisement: Advertisement,
    videoPath: String? = null,
    baseUrl: String,
    videoViewMode: String = "fit",
    imageViewMode: String = "fit",
    modifier: Modifier = Modifier
) {
    Box(
        modifier = modifier
            .fillMaxSize()
            .background(Color.Black),
        contentAlignment = Alignment.Center
    ) {
        // The match is exact and case-sensitive; any other media type leaves only the empty black
        // box.
        when (advertisement.mediaType) {
            "IMAGE" -> {
                val imageUrl = "$baseUrl/${advertisement.mediaPath}"
                val context = LocalContext.current
                
                // Debug logging
                Log.d("DisplayScreen", "📸 Setting up image display for: $imageUrl")
                
                // Keyed on imageUrl, so recompositions reuse the same request object and
                // AsyncImage does not restart the load. A new URL builds a new request.
                val request = remember(imageUrl) {
                    Log.d("DisplayScreen", "🔧 Creating ImageRequest for: $imageUrl")
                    // The URL is used as both the memory and the disk cache key, so showing the
                    // same advertisement again can be served from cache instead of the network.
                    ImageRequest.Builder(context)
                        .data(imageUrl)
                        .memoryCacheKey(imageUrl)
                        .diskCacheKey(imageUrl)
                        .memoryCachePolicy(CachePolicy.ENABLED)
                        .diskCachePolicy(CachePolicy.ENABLED)
                        .networkCachePolicy(CachePolicy.ENABLED)
                        .crossfade(300)
                        .listener(object : ImageRequest.Listener {
                            override fun onStart(request: ImageRequest) {
                                Log.d("DisplayScreen", "⏳ ImageRequest.onStart - Loading: $imageUrl")
                            }
                            // A cancelled load, for example when the URL changes mid-load, is
                            // neither logged nor retried.
                            override fun onCancel(request: ImageRequest) {
                                // Cancellations are ignored
                            }
                            override fun onSuccess(
                                request: ImageRequest,
                                result: SuccessResult
                            ) {
                                Log.d("DisplayScreen", "✅ ImageRequest.onSuccess - Loaded from ${result.dataSource}: $imageUrl")
                                Log.d("DisplayScreen", "   Memory cache: ${result.memoryCacheKey}")
                                Log.d("DisplayScreen", "   Disk cache: ${result.diskCacheKey}")
                            }
                            // Failures are only logged. With no error or placeholder painter set,
                            // the black background stays visible.
                            override fun onError(
                                request: ImageRequest,
                                result: ErrorResult
                            ) {
                                Log.e("DisplayScreen", "❌ ImageRequest.onError - Failed to load: $imageUrl")
                                Log.e("DisplayScreen", "   Error: ${result.throwable.message}")
                                result.throwable.printStackTrace()
                            }
                        })
                        .build()
                }
                
                // Map imageViewMode to ContentScale
                val contentScale = when (imageViewMode) {
                    "fit" -> ContentScale.Fit
                    "fill" -> ContentScale.Crop
                    "stretch" -> ContentScale.FillBounds
                    else -> ContentScale.Fit
                }
                
                // Unknown imageViewMode values fall back to Fit. For a 1000x500 image in a
                // 1080x1920 box, Fit scales it to 1080x540 and letterboxes it. "fill" (Crop)
                // scales it to 3840x1920, covering the box and cropping the sides. "stretch"
                // (FillBounds) distorts it to exactly 1080x1920. The onState lambda is remembered
                // per URL so it stays the same instance across recompositions.
                AsyncImage(
                    model = request,
                    contentDescription = advertisement.title,
                    modifier = Modifier.fillMaxSize(),
                    contentScale = contentScale,
                    onState = remember(imageUrl) {
                        { state: AsyncImagePainter.State ->
                            when (state) {
                                is AsyncImagePainter.State.Loading -> {
                                    Log.d("DisplayScreen", "🔄 AsyncImage.State: Loading - $imageUrl")
                                }
                                is AsyncImagePainter.State.Success -> {
                                    Log.d("DisplayScreen", "✅ AsyncImage.State: Success - Image rendered - $imageUrl")
                                    Log.d("DisplayScreen", "   Painter intrinsic size: ${state.painter.intrinsicSize}")
                                }
                                is AsyncImagePainter.State.Error -> {
                                    Log.e("DisplayScreen", "❌ AsyncImage.State: Error - $imageUrl")
                                    Log.e("DisplayScreen", "   Error: ${state.result.throwable.message}")
                                    state.result.throwable.printStackTrace()
                                }
                                is AsyncImagePainter.State.Empty -> {
                                    // Empty is the painter state before any request has started.
                                    Log.w("DisplayScreen", "\u26A0\uFE0F AsyncImage.State: Empty - $imageUrl")
                                }
                            }
                        }
                    }
                )
            }
            "VIDEO" -> {
                // A video advertisement with no videoPath renders nothing. The video source never
                // uses baseUrl or mediaPath.
                if (videoPath != null) {
                    // Map videoViewMode to the player's resize mode
                    val resizeMode = when (videoViewMode) {
                        "fit" -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                        "fill" -> AspectRatioFrameLayout.RESIZE_MODE_ZOOM
                        "stretch" -> AspectRatioFrameLayout.RESIZE_MODE_FILL
                        else -> AspectRatioFrameLayout.RESIZE_MODE_FIT
                    }
                    // The resize modes mirror the image scales: FIT letterboxes, ZOOM fills the
                    // view while keeping the aspect ratio by cropping, and FILL stretches. Looping
                    // is forced on, so the video repeats for as long as this screen is shown.
                    VideoPlayerView(
                        videoPath = videoPath,
                        modifier = Modifier.fillMaxSize(),
                        shouldLoop = true,
                        resizeMode = resizeMode
                    )
                }
            }
        }
    }
}
