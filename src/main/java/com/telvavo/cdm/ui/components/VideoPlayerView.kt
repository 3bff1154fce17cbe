/*
 * Plays one video, local or streamed, in Compose by wrapping a Media3 PlayerView around an
 * ExoPlayer that lives as long as the composable. The player is built and started once inside
 * remember. A keyed effect loads a new item whenever videoPath changes, and a separate effect
 * releases the player when the composable leaves composition.
 */
package com.telvavo.cdm.ui.components

import android.util.Log
import android.widget.FrameLayout

import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView

@Composable
fun VideoPlayerView(
    videoPath: String,
    modifier: Modifier = Modifier,
    shouldLoop: Boolean = true,
    resizeMode: Int = AspectRatioFrameLayout.RESIZE_MODE_FIT
) {
    val context = LocalContext.current

    val exoPlayer = remember {
        Log.d("VideoPlayerView", "Creating ExoPlayer for: $videoPath")
        ExoPlayer.Builder(context).build().apply {
            val uri = if (videoPath.startsWith("http://") || videoPath.startsWith("https://")) {
                Log.d("VideoPlayerView", "🌐 Streaming mode - URL: $videoPath")
                videoPath
            } else {
                Log.d("VideoPlayerView", "📁 Local file mode - Path: $videoPath")
                "file://$videoPath"
            }
            val mediaItem = MediaItem.fromUri(uri)
            setMediaItem(mediaItem)
            // REPEAT_MODE_ONE loops the single item without end; REPEAT_MODE_OFF stops after one
            // play.
            repeatMode = if (shouldLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
            playWhenReady = true
            prepare()
        }
    }

    // Runs on the first composition as well as on each videoPath change, replacing the item and
    // preparing again; a change to shouldLoop alone does not re-run it.
    DisposableEffect(videoPath) {
        Log.d("VideoPlayerView", "==== Video path changed ====")
        Log.d("VideoPlayerView", "New video path: $videoPath")

        val uri = if (videoPath.startsWith("http://") || videoPath.startsWith("https://")) {
            Log.d("VideoPlayerView", "🌐 Switching to streaming mode - URL: $videoPath")
            videoPath
        } else {
            Log.d("VideoPlayerView", "📁 Switching to local file mode - Path: $videoPath")
            "file://$videoPath"
        }

        val mediaItem = MediaItem.fromUri(uri)
        Log.d("VideoPlayerView", "Setting new media item...")

        exoPlayer.setMediaItem(mediaItem)
        exoPlayer.repeatMode = if (shouldLoop) Player.REPEAT_MODE_ONE else Player.REPEAT_MODE_OFF
        exoPlayer.playWhenReady = true
        Log.d("VideoPlayerView", "Preparing new video...")
        exoPlayer.prepare()
        Log.d("VideoPlayerView", "Video prepared and should start playing")

        onDispose {
            Log.d("VideoPlayerView", "Video path effect cleaned up")
        }
    }

    // Keyed on Unit, so it runs once; after disposal the remembered player is released and must
    // not be used.
    DisposableEffect(Unit) {
        onDispose {
            Log.d("VideoPlayerView", "Releasing ExoPlayer")
            exoPlayer.release()
        }
    }

    AndroidView(
        factory = { ctx ->
            PlayerView(ctx).apply {
                player = exoPlayer
                // No playback controls are shown, and resizeMode is read only when the view is
                // first created.
                useController = false
                this.resizeMode = resizeMode
                layoutParams = FrameLayout.LayoutParams(
                    FrameLayout.LayoutParams.MATCH_PARENT,
                    FrameLayout.LayoutParams.MATCH_PARENT
                )
            }
        },
        modifier = modifier
    )
}
