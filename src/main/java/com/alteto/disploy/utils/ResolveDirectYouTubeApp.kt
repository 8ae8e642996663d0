package com.alteto.disploy.utils

import com.alteto.disploy.data.model.MediaItem
import com.alteto.disploy.data.network.NetworkClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive

/**
 * Resolve a direct-YouTube app via `GetAllAppDetails` and play it.
 *
 * Two paths, chosen by the API:
 *   1. Preview carries an HLS url → ExoPlayer plays that HLS stream.
 *   2. No HLS url → the WebView player at the bare YouTube `url`.
 * Any failure to resolve falls back to the embedded app.
 */
internal suspend fun SectionController.resolveDirectYouTubeApp(
    scope: CoroutineScope, mediaId: Int, mediaTypeId: Int, token: Int, item: MediaItem,
) {
    // Both network calls sit in this try, so a thrown error, a missing preview url and missing app
    // details all end in the embedded-app fallback.
    val details = try {
        val response = NetworkClient.apiService.getAllAppDetails(mediaTypeId, mediaId, userId)
        // A blank url counts as missing.
        val previewJsonUrl = response.data?.takeIf { it.isNotBlank() }
            ?: error("GetAllAppDetails returned no preview-JSON url")
        NetworkClient.apiService.getAppPreview(previewJsonUrl).apps
            ?: error("Preview JSON carried no app details")
    } catch (e: Exception) {
        // Fall back only while this play is still current. A failure for a superseded token or a
        // released controller is dropped without logging.
        if (scope.isActive && !released && token == playToken) {
            AppLogger.e("SectionController", "[$label] direct YouTube resolve failed: ${e.message} — falling back to embedded app")
            playEmbed(item, token)
        }
        return
    }
    // The calls above suspend, so check again that this play is still current before starting any
    // player.
    if (!scope.isActive || released || token != playToken) return

    // The bare YouTube url is what the WebView player loads.
    val youtubeUrl = details.url?.takeIf { it.isNotBlank() } ?: run {
        AppLogger.e("SectionController", "[$label] direct YouTube preview had no url — falling back to embedded app")
        playEmbed(item, token)
        return
    }
    // The preview's isMute wins over the item's own setting.
    val muted = details.isMute ?: item.isMute

    if (!scope.isActive || released || token != playToken) return
    // Prefer ExoPlayer HLS; without an HLS url the WebView player takes over.
    val hlsUrl = details.hlsUrl?.takeIf { it.isNotBlank() } ?: run {
        AppLogger.i("SectionController", "[$label] HLS unavailable — WebView player (isMute=${details.isMute} → muted=$muted)")
        playYouTube(item.copy(fileType = youtubeUrl, mediaType = "YouTube", isMute = muted), token)
        return
    }
    AppLogger.i("SectionController", "[$label] direct YouTube via ExoPlayer HLS (isMute=${details.isMute} → muted=$muted)")
    // `durationInSecond` is only passed on when the playlist has more than one media.
    playYouTubeHls(
        item.copy(
            fileType = hlsUrl,
            mediaType = "YouTubeHls",
            isMute = muted,
            durationInSecond = item.durationInSecond.takeIf { playlist.size > 1 },
        ),
        token,
    )
}
