package com.alteto.disploy.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.LayoutInflater
import android.view.TextureView
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.webkit.JavascriptInterface
import android.webkit.WebChromeClient
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.VideoSize
import androidx.media3.datasource.okhttp.OkHttpDataSource
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.MediaSource
import androidx.media3.ui.AspectRatioFrameLayout
import androidx.media3.ui.PlayerView
import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.target.Target
import com.alteto.disploy.R
import com.alteto.disploy.data.model.MediaItem
import com.alteto.disploy.data.network.MediaCache
import com.alteto.disploy.data.network.MediaPrefetcher
import com.alteto.disploy.data.network.NetworkClient
import com.alteto.disploy.data.network.PreviewHistory
import java.util.concurrent.atomic.AtomicInteger
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.Semaphore
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withTimeoutOrNull

/**
 * Plays one playlist (section) inside its own container view: videos through ExoPlayer,
 * images through Glide, documents through the Google Docs viewer in a WebView, plus
 * YouTube, embedded apps and text.
 * Each section has its own independent player / timer so multiple sections can play
 * different media simultaneously.
 */
@Suppress("DEPRECATION")
class SectionController(
    private val context: Context,
    /** The FrameLayout that this section should render into. */
    private val container: FrameLayout,
    private val boxW: Float,
    private val boxH: Float,
    internal val label: String,
    internal val userId: Int = 0,
    /** Used only for the preview-history log. Optional  */
    private val macId: String = "",
    private val previewType: String = "Asset",
    private val sectionId: Int = 0
) {

    enum class MediaKind { VIDEO, IMAGE, DOCUMENT, YOUTUBE, EMBED, TEXT }

    /**
     * With Main.immediate, work launched from the main thread starts without a re-dispatch. All
     * section state is touched on the main thread only.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

    private val root = LayoutInflater.from(context)
        .inflate(R.layout.view_section, container, false)
    private var playerView: PlayerView = root.findViewById(R.id.sectionPlayer)
    private val imageView: ImageView = root.findViewById(R.id.sectionImage)
    private val loader: View = root.findViewById(R.id.sectionLoader)
    private val holdFrame: ImageView = root.findViewById(R.id.sectionHoldFrame)
    private val textBox: FrameLayout = root.findViewById(R.id.sectionTextBox)
    private val textView: TextView = root.findViewById(R.id.sectionText)
    private val textScroll: MarqueeTextView = root.findViewById(R.id.sectionTextScroll)

    private var webView: WebView? = null

    private var dotsHandle: DotsLoader.Handle? =
        DotsLoader.start(
            arrayOf(
                root.findViewById(R.id.secDot1),
                root.findViewById(R.id.secDot2),
                root.findViewById(R.id.secDot3)
            )
        )

    internal var playlist: List<MediaItem> = emptyList()

    private var index = 0

    /**
     * Bumped on every item start.
     */
    internal var playToken = 0

    /** Set once [release] has run; every async path checks it. */
    internal var released = false
    private var itemTimerJob: Job? = null
    private var durationJob: Job? = null
    private var holdFrameJob: Job? = null

    /**
     * Pending reveal watchdog for the current item.
     */
    private var revealJob: Job? = null
    private var youTubeStartJob: Job? = null

    /** Completed when the current YouTube page reports playing. */
    private var youTubePlaying: CompletableDeferred<Unit>? = null

    /** Completed when the current YouTube page reports its player API is up. */
    private var youTubeApiReady: CompletableDeferred<Unit>? = null

    // re-created after a decoder-init failure.
    private var exo: ExoPlayer? = null

    // Whether THIS section currently holds a hardware-decoder gate permit.
    private var heldDecoderPermit = false

    /** Video item currently bound to the player, or null for non-video items. */
    private var currentVideoItem: MediaItem? = null

    /** False until content has been shown; until then every item start shows the loader. */
    private var hasShownContent = false

    /** Whether the current video start follows another video and covers the gap. */
    private var coverGapForCurrentVideo = true
    private var loaderJob: Job? = null
    private var loaderHideJob: Job? = null
    private var loaderShownAtMs = 0L

    /** Last captured hold frame, reused when the surface size stays the same. */
    private var holdBitmap: Bitmap? = null

    private val webAutoScroll = WebAutoScroll(scope)

    init {
        container.addView(root, FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
    }

    /** Keep only items that have a file URL or an app URL. */
    fun setPlaylist(items: List<MediaItem>) {
        // An item with neither URL is dropped. If every item is dropped, start() only hides the
        // loader.
        playlist = items.filter {
            !it.fileType.isNullOrBlank() ||
                    !it.apps.isNullOrBlank()
        }
    }

    /**
     * Start looping this section's playlist.
     */
    fun start() {
        if (released) return
        if (playlist.isEmpty()) {
            AppLogger.w(TAG, "[$label] empty playlist — nothing to play")
            loader.visibility = View.GONE
            return
        }
        AppLogger.i(TAG, "[$label] start — ${playlist.size} item(s), box=${boxW.toInt()}x${boxH.toInt()}")
        preloadImages()
        prefetchVideos()
        playIndex(0)
    }

    /** Warm the shared disk cache with this section's upcoming videos. */
    private fun prefetchVideos() {
        // The first item is skipped because playIndex(0) loads it straight away.
        val urls = playlist
            .drop(1)
            .filter { detectKind(it) == MediaKind.VIDEO }
            .mapNotNull { it.fileType }
        if (urls.isNotEmpty()) MediaPrefetcher.prefetch(context, urls)
    }

    private fun preloadImages() {
        playlist.forEach { item ->
            if (detectKind(item) == MediaKind.IMAGE)
                // Warms Glide's cache so each image can show later without waiting on the network.
                item.fileType?.let { Glide.with(context).load(it).preload() }
        }
    }

    private var advanceScheduledToken = -1

    /** Play token of the video currently bound to the player; -1 when none. */
    private var activeVideoToken = -1

    private var youTubeToken = -1

    private var consecutiveFailures = 0

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Callbacks count only while this player is bound to the current item.
            // activeVideoToken is set once the surface is ready, and reset to -1 by every
            // non-video path, by recreateExo and by release.
            if (activeVideoToken != playToken) return
            val item = currentVideoItem ?: return
            when (playbackState) {
                Player.STATE_BUFFERING -> {
                    // A visible hold frame or image covers the refill, so no spinner then.
                    // Refill-only rebuffers stay invisible; first-play shows loader.
                    if (!(holdFrame.visibility == View.VISIBLE ||
                                imageView.visibility == View.VISIBLE) &&
                        (coverGapForCurrentVideo || !hasShownContent)
                    ) {
                        armLoader(false)
                    }
                }

                Player.STATE_READY -> {
                    // Reaching READY restores the full retry budget for any later error on this
                    // item.
                    consecutiveFailures = 0
                    applyVideoTransform(item)
                    armRevealWatchdog(item)
                    // With no positive duration, a video moves on only at STATE_ENDED, after
                    // retries run out, or after an unsupported-format skip.
                    if ((item.durationInSecond ?: 0.0) > 0.0) {
                        durationJob?.cancel(); durationJob = null
                        // Known duration: the item timer takes over from the fallback, armed at
                        // the first READY only, so a rebuffer doesn't restart it.
                        scheduleAdvanceOnce(item, playToken)
                    }
                }

                Player.STATE_ENDED -> {
                    // Video ended: drop any pending timer and move on.
                    val endToken = playToken
                    itemTimerJob?.cancel()
                    // When the next item is also a video and nobody waits, keep the slot.
                    val nextIsVideo = playlist.isNotEmpty() &&
                            detectKind(playlist[(index + 1) % playlist.size]) == MediaKind.VIDEO
                    // Keeping the permit skips a round trip through the gate. decoderWaiters == 0
                    // means no other section is blocked on decoderGate, so holding on starves
                    // nobody.
                    if (nextIsVideo && heldDecoderPermit &&
                        decoderWaiters.get() == 0
                    ) {
                        AppLogger.d(TAG, "[$label] video ended — next is video, no contention: reusing decoder slot")
                        advance()
                        return
                    }
                    // A different item follows (or others are queued): give the permit
                    // back FIRST, then transition at once: on Dispatchers.Main.immediate the launch
                    // and its delay(0) run there and then.
                    AppLogger.d(TAG, "[$label] video ended — yielding decoder slot (nextVideo=$nextIsVideo, waiters=${decoderWaiters.get()})")
                    releaseDecoderSlot()
                    // The token is captured before the dispatch, so the advance is dropped if another
                    // item started meanwhile.
                    itemTimerJob = scope.launch { advanceOnPlaybackStateChanged(this, endToken) }
                }

                else -> Unit
            }
        }

        override fun onVideoSizeChanged(videoSize: VideoSize) {
            if (activeVideoToken != playToken) return
            currentVideoItem?.let { applyVideoTransform(it) }
        }

        override fun onRenderedFirstFrame() {
            if (activeVideoToken != playToken) return
            currentVideoItem?.let { revealVideo(it) }
        }

        override fun onPlayerError(error: PlaybackException) {
            if (activeVideoToken != playToken) return
            val item = currentVideoItem ?: return
            AppLogger.e(TAG, "[$label] player error: ${error.errorCodeName} — ${error.message}")
            // Our playback has already ended in error — give the gate slot back now.
            releaseDecoderSlot()
            // A format this device's hardware decoder categorically cannot handle
            // is not transient and won't recover from a retry.
            if (isPermanentlyUnsupportedFormat(error)) {
                AppLogger.e(TAG, "[$label] ${item.fileType} exceeds device decoder capability — skipping, no retry")
                itemTimerJob?.cancel()
                val skipToken = playToken
                // advanceOnPlayerError waits 3 s. The token check drops the skip if the item changed
                // in the meantime.
                itemTimerJob = scope.launch { advanceOnPlayerError(this, skipToken) }
                return
            }
            // Decoder-init failures are sticky on this player — force a fresh ExoPlayer
            if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED) {
                AppLogger.w(TAG, "[$label] decoder init failed — rebuilding player for a clean surface")
                // recreateExo resets activeVideoToken, so callbacks from the released player are
                // ignored until a retry binds the new one.
                recreateExo()
            }
            // With MAX_CONSECUTIVE_RETRIES = 4, failures 1–3 each retry after VIDEO_RETRY_MS (3 s)
            // and the 4th skips. playIndex resets the count; retries do not, because they re-enter
            // through attemptDecoderAcquireOrWait.
            consecutiveFailures++
            if (consecutiveFailures >= MAX_CONSECUTIVE_RETRIES) {
                AppLogger.e(
                    TAG,
                    "[$label] giving up on ${item.fileType} after $consecutiveFailures failures — skipping to next item"
                )
                itemTimerJob?.cancel()
                advance()
            } else {
                AppLogger.w(TAG, "[$label] will retry ($consecutiveFailures/$MAX_CONSECUTIVE_RETRIES)")
                // The permit was already returned above, so the retry queues on the gate again.
                retryVideo(item, playToken)
            }
        }
    }

    // ── Playback ────────────────────────────────────────────────────────────

    internal fun advance() {
        if (released || playlist.isEmpty()) return
        // While paused the playlist holds still; the advance happens on resume.
        if (paused) { advanceOnResume = true; return }
        // Wraps to 0 after the last item, so a one-item playlist restarts that same item.
        playIndex((index + 1) % playlist.size)
    }

    private fun playIndex(i: Int) {
        if (released) return
        index = i
        // Every item start invalidates all timers, bridge calls and player callbacks captured
        // under the previous token. playToken is at least 1 from here on, so the -1 sentinels
        // never match it.
        val token = ++playToken
        itemTimerJob?.cancel(); itemTimerJob = null
        durationJob?.cancel(); durationJob = null
        revealJob?.cancel(); revealJob = null
        consecutiveFailures = 0
        // Lets scheduleAdvanceOnce arm exactly once for the new token.
        advanceScheduledToken = -1
        // A YouTube hold belongs to the item it was primed for, so leaving that item leaves the
        // synchronized batch.
        youTubeHeld.removeAll { it === this }

        val item = playlist[index]
        val kind = detectKind(item)
        AppLogger.i(TAG, "[$label] item ${index + 1}/${playlist.size} → $kind ${item.fileType} (dur=${item.durationInSecond}s)")
        PreviewHistory.recordItem(macId, item, previewType, sectionId = sectionId)

        if (!hasShownContent) armLoader(immediate = true)

        // Only the target surface becomes visible per item type.
        if (kind == MediaKind.VIDEO || kind == MediaKind.IMAGE || kind == MediaKind.TEXT) hideWebView()
        // Document, YouTube and embed items reuse the WebView. Their outgoing page stays up until
        // the new page reveals.
        if (kind != MediaKind.TEXT) hideTextView()

        // Direct YouTube apps resolve to a native stream instead of the embed WebView.
        if (kind == MediaKind.EMBED && item.isDirectYouTubeApp) {
            playDirectYouTubeApp(item, token)
            return
        }

        when (kind) {
            MediaKind.VIDEO -> playVideo(item, token)
            MediaKind.IMAGE -> playImage(item, token)
            MediaKind.DOCUMENT -> playDocument(item, token)
            MediaKind.YOUTUBE -> playYouTube(item, token)
            MediaKind.EMBED -> playEmbed(item, token)
            MediaKind.TEXT -> playText(item, token)
        }
    }

    /** Resolve the stream of a direct YouTube app and play it, or fall back to the embed. */
    private fun playDirectYouTubeApp(item: MediaItem, token: Int) {
        // Null IDs are passed to the resolver as 0.
        val typeId = item.mediaTypeId ?: 0
        val mediaId = item.mediaId ?: 0
        AppLogger.i(TAG, "[$label] ${item.mediaType} → resolving direct YouTube stream (mediaTypeID=$typeId mediaID=$mediaId)")
        scope.launch { resolveDirectYouTubeApp(this, mediaId, typeId, token, item) }
    }

    /**
     * Play a resolved direct YouTube HLS stream natively via ExoPlayer.
     */
    internal fun playYouTubeHls(item: MediaItem, token: Int) {
        // playIndex hides nothing for an EMBED item, so this path clears the web, text and image
        // layers itself.
        hideWebView()
        hideTextView()
        imageView.visibility = View.GONE
        // Every non-video item start sets currentVideoItem to null. This is therefore true only
        // when a video played just before, and it decides whether a hold frame covers the switch.
        val crossSectionReuse = currentVideoItem != null
        currentVideoItem = item
        armDurationFallback(item, token)

        // Reuse the held decoder slot when nobody else is waiting.
        if (heldDecoderPermit && exo != null &&
            decoderWaiters.get() == 0
        ) {
            startVideoPlayback(item, token, crossSectionReuse)
        } else {
            if (heldDecoderPermit) releaseDecoderSlot()
            attemptDecoderAcquireOrWait(item, token, crossSectionReuse)
        }
    }

    private fun hlsMediaSource(url: String): MediaSource =
        HlsMediaSource.Factory(OkHttpDataSource.Factory(NetworkClient.mediaOkHttpClient))
            .createMediaSource(androidx.media3.common.MediaItem.fromUri(url))

    private fun releaseDecoderSlot() {
        // The flag is cleared synchronously. Repeated calls from the error, image, web, text and
        // release paths therefore return at most one permit.
        if (heldDecoderPermit) {
            heldDecoderPermit = false
            // The permit goes back on gateScope, which is never cancelled. release() cancels this
            // section's scope right after calling here, and the permit must still be returned.
            gateScope.launch { releaseDecoderSlot(label) }
        }
    }

    private fun ensureExo(): ExoPlayer {
        exo?.let { return it }
        // Playback starts once 1 s is buffered, or 2 s after a stall. The player keeps between 3
        // and 10 s buffered ahead.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                /* minBufferMs */ 3_000,
                /* maxBufferMs */ 10_000,
                /* bufferForPlaybackMs */ 1_000,
                /* bufferForPlaybackAfterRebufferMs */ 2_000
            )
            .build()
        val p = ExoPlayer.Builder(context)
            .setLoadControl(loadControl)
            .setMediaSourceFactory(MediaCache.mediaSourceFactory(context))
            // keep CPU and Wi-Fi awake while streaming.
            .setWakeMode(C.WAKE_MODE_NETWORK)
            .setHandleAudioBecomingNoisy(false)
            .build()
        p.repeatMode = Player.REPEAT_MODE_OFF
        p.addListener(playerListener)
        // FILL stretches the video to the view; applyVideoTransform then fits it through the
        // TextureView transform.
        playerView.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        playerView.player = p
        exo = p
        return p
    }

    private fun recreateExo() {
        // Invalidated first, so callbacks from the outgoing player during stop and release are
        // ignored.
        activeVideoToken = -1
        exo?.let {
            playerView.player = null
            it.stop()
            it.release()
        }
        exo = null
        // Fresh PlayerView so the next player gets a clean surface.
        recreatePlayerView()
    }

    private fun recreatePlayerView() {
        val parent = root as ViewGroup
        // The fresh view is re-inserted at the same child index, so it keeps its stacking position
        // among the section's layers.
        val idx = parent.indexOfChild(playerView)
        parent.removeView(playerView)
        val fresh = LayoutInflater.from(context)
            .inflate(R.layout.view_section_player, parent, false) as PlayerView
        parent.addView(fresh, idx)
        fresh.resizeMode = AspectRatioFrameLayout.RESIZE_MODE_FILL
        playerView = fresh
    }

    private fun playVideo(item: MediaItem, token: Int) {
        // A video following another video covers the gap with a hold frame.
        val crossSectionReuse = currentVideoItem != null
        currentVideoItem = item
        armDurationFallback(item, token)

        if (heldDecoderPermit && exo != null &&
            decoderWaiters.get() == 0
        ) {
            // Back-to-back video→video reuse: synchronous and inline
            startVideoPlayback(item, token, crossSectionReuse)
        } else {
            // No permit, or others are waiting: give ours back and queue for a slot.
            if (heldDecoderPermit) releaseDecoderSlot()
            attemptDecoderAcquireOrWait(item, token, crossSectionReuse)
        }
    }

    /**
     * Slow path: acquire a hardware-decoder permit, waiting for one if all are taken.
     * Shared by [playVideo] and the YouTube HLS path.
     */
    internal fun attemptDecoderAcquireOrWait(item: MediaItem, token: Int, crossSectionReuse: Boolean) {
        // The retry and resolver paths can arrive late; a stale call does nothing.
        if (released || token != playToken) return

        if (!hasShownContent) {
            armLoader(immediate = true)
            imageView.visibility = View.GONE
        }
        itemTimerJob?.cancel()
        // Runs as itemTimerJob, so playIndex cancels a pending wait when the item changes.
        itemTimerJob = scope.launch {
            AppLogger.d(TAG, "[$label] queued for hardware decoder slot (avail=${decoderGate.availablePermits})")
            // Fast path: a free permit is taken without being counted as a waiter. Other sections
            // only see contention while some section is actually blocked.
            if (!decoderGate.tryAcquire()) {
                // Slots are genuinely full here
                val covered = holdFrame.visibility == View.VISIBLE || imageView.visibility == View.VISIBLE || hasShownContent
                if (!covered) armLoader(immediate = true)
                decoderWaiters.incrementAndGet()
                // The waiter count drops in finally, so it stays accurate even when the wait is
                // cancelled by an item change or by release(). A cancelled acquire holds no
                // permit.
                try {
                    decoderGate.acquire()
                } finally {
                    decoderWaiters.decrementAndGet()
                }
            }
            // This permit was just obtained for an item that is no longer current. It is handed
            // straight back without setting heldDecoderPermit, so no later call to
            // releaseDecoderSlot returns it a second time.
            if (released || token != playToken) {
                decoderGate.release()
                return@launch
            }
            heldDecoderPermit = true
            AppLogger.d(TAG, "[$label] hardware decoder slot acquired")
            startVideoPlayback(item, token, crossSectionReuse)
        }
    }

    /**
     * Bind the item to ExoPlayer and start prepare+play.
     * Called with a decoder-gate permit already held by THIS section
     */
    private fun startVideoPlayback(
        item: MediaItem,
        token: Int,
        crossSectionReuse: Boolean = true
    ) {
        // A permit may be held here; a stale call returns it instead of keeping it.
        if (released || token != playToken) {
            releaseDecoderSlot()
            return
        }
        coverGapForCurrentVideo = crossSectionReuse
        if (!hasShownContent) {
            armLoader(immediate = true)
            imageView.visibility = View.GONE
        } else if (crossSectionReuse && loader.visibility != View.VISIBLE) {
            // Keep the outgoing frame on screen; fall back to the loader if it can't be grabbed.
            if (!captureHoldFrame()) {
                armLoader(immediate = true)
                imageView.visibility = View.GONE
            }
        }

        val p = ensureExo()
        scope.launch {
            // A surface that never becomes available counts as a failure, sharing the retry budget
            // with player errors.
            if (!awaitVideoSurface()) {
                if (released || token != playToken) return@launch
                AppLogger.w(TAG, "[$label] no video surface in ${SURFACE_WAIT_MAX_MS}ms")
                releaseDecoderSlot()
                consecutiveFailures++
                if (consecutiveFailures >= MAX_CONSECUTIVE_RETRIES) {
                    AppLogger.e(TAG, "[$label] giving up on ${item.fileType} — no surface after $consecutiveFailures attempts")
                    itemTimerJob?.cancel()
                    advance()
                } else {
                    retryVideo(item, token)
                }
                return@launch
            }
            if (released || token != playToken) {
                releaseDecoderSlot()
                return@launch
            }
            // From here on the listener acts on this player's callbacks.
            activeVideoToken = token
            // Honour the item's mute flag.
            p.volume = if (item.isMute) 0f else 1f
            // fileType is non-null here. detectKind returns VIDEO only for a non-blank fileType,
            // and the HLS copy carries the resolved stream URL.
            if (item.mediaType == MEDIA_TYPE_YT_HLS) {
                // The URL is an HLS manifest; play it through an HLS source.
                p.setMediaSource(hlsMediaSource(item.fileType!!))
            } else {
                p.setMediaItem(androidx.media3.common.MediaItem.fromUri(item.fileType!!))
            }
            p.prepare()
            p.playWhenReady = !paused
        }
    }

    /** Wait for the TextureView surface; false after a timeout. */
    private suspend fun awaitVideoSurface(): Boolean {
        // No TextureView surface: nothing to wait for.
        val tv = playerView.videoSurfaceView as? TextureView ?: return true
        // Polls every SURFACE_POLL_MS (16 ms) for up to SURFACE_WAIT_MAX_MS (2 s), about 125
        // checks. release() ends the wait early with false.
        var waited = 0L
        while (!tv.isAvailable) {
            if (released || waited >= SURFACE_WAIT_MAX_MS) return false
            delay(SURFACE_POLL_MS); waited += SURFACE_POLL_MS
        }
        return true
    }

    private fun retryVideo(item: MediaItem, token: Int) {
        if (released || token != playToken) return
        // The failed attempt's frozen frame is dropped, and the loader covers the 3 s wait.
        clearHoldFrame()
        armLoader(immediate = true)
        itemTimerJob?.cancel()
        // The cancel drops any armed item timer, so the retry's first READY arms it again.
        advanceScheduledToken = -1
        itemTimerJob = scope.launch {
            delay(VIDEO_RETRY_MS)
            if (released || token != playToken) return@launch
            // Reuses the gap-cover choice of the failed attempt.
            attemptDecoderAcquireOrWait(item, token, coverGapForCurrentVideo)
        }
    }

    /** Apply orientation/resolution fitting via the TextureView transform. */
    private fun applyVideoTransform(item: MediaItem) {
        val tv = playerView.videoSurfaceView as? TextureView ?: return
        val vs = exo?.videoSize
        // A null size, when no player exists yet, is passed through as is.
        OrientationFitEngine.applyVideoTransform(
            tv, boxW, boxH,
            vs?.width,
            vs?.height,
            item.orientation,
            item.resolutionName
        )
    }

    private fun playImage(item: MediaItem, token: Int) {
        currentVideoItem = null
        // From here, callbacks from the paused video are ignored.
        activeVideoToken = -1
        // Give the decoder slot back; the player itself is kept.
        releaseDecoderSlot()
        // The player is only paused; the next video reuses it.
        exo?.pause()
        // IMAGE kind implies a non-blank fileType.
        showStillImage(item.fileType!!, item, token)
        // The timer starts now rather than on load, so an image that fails to load still advances
        // on time.
        scheduleAdvance(item, token)
    }

    /**
     * Render a still image URL into the image view.
     */
    private fun showStillImage(url: String, item: MediaItem, token: Int) {
        val fit = OrientationFitEngine.parseFit(item.resolutionName)
        imageView.scaleType = OrientationFitEngine.imageScaleType(fit)
        OrientationFitEngine.applyViewOrientation(imageView, boxW, boxH, item.orientation)

        imageView.alpha = 1f
        // The view shows at once. The hold frame and loader are cleared only in onResourceReady,
        // so a failed load leaves them in place.
        imageView.visibility = View.VISIBLE

        Glide.with(context)
            .load(url)
            .listener(object : RequestListener<Drawable> {
                override fun onLoadFailed(
                    e: GlideException?,
                    model: Any?,
                    target: Target<Drawable>,
                    isFirstResource: Boolean
                ): Boolean {
                    if (!released && token == playToken) {
                        AppLogger.w(TAG, "[$label] image failed to load: ${item.fileType} — ${e?.message}")
                    }
                    return false
                }

                override fun onResourceReady(
                    resource: Drawable,
                    model: Any,
                    target: Target<Drawable>?,
                    dataSource: DataSource,
                    isFirstResource: Boolean
                ): Boolean {
                    if (!released && token == playToken) {
                        clearHoldFrame()
                        hideLoader()
                    }
                    // Returning false lets Glide put the drawable into the view itself.
                    return false
                }
            })
            .into(imageView)
    }

    /**
     * duration fallback for video/YouTube items.
     */
    private fun armDurationFallback(item: MediaItem, token: Int) {
        durationJob?.cancel()
        // Example: 12.5 s gives 12 500 ms. A null or non-positive duration arms no fallback.
        val durMs = ((item.durationInSecond ?: 0.0) * 1000).toLong()
        if (durMs <= 0) return
        durationJob = scope.launch {
            delay(durMs)
            if (!released && token == playToken) {
                AppLogger.w(TAG, "[$label] video missed cue; advancing at ${item.durationInSecond}s fallback")
                advance()
            }
        }
    }

    /** Schedule [scheduleAdvance] at most once per item; a video retry arms it anew. */
    private fun scheduleAdvanceOnce(item: MediaItem, token: Int) {
        // revealWeb can fire several times per item: from onPageFinished, the bridge's onPlaying,
        // the fallback timer and the hold release. This guard keeps it to one timer.
        if (advanceScheduledToken == token) return
        advanceScheduledToken = token
        scheduleAdvance(item, token)
    }

    /** Start the per-item timer that drives cycling */
    internal fun scheduleAdvance(item: MediaItem, token: Int) {
        // Cancelling itemTimerJob also drops any pending decoder wait, retry or skip held in it.
        itemTimerJob?.cancel()
        // A null or non-positive duration falls back to DEFAULT_IMAGE_SEC. For example, 0 gives 10
        // 000 ms and 7.5 gives 7 500 ms.
        val durationSec = item.durationInSecond
            .takeIf { it != null && it > 0.0 }
            ?: DEFAULT_IMAGE_SEC
        val durMs = (durationSec * 1000).toLong()
        itemTimerJob = scope.launch {
            delay(durMs)
            if (!released && token == playToken) advance()
        }
    }

    private fun playDocument(item: MediaItem, token: Int) {
        currentVideoItem = null
        activeVideoToken = -1
        // Give the decoder slot back
        releaseDecoderSlot()
        exo?.pause()
        val wv = ensureWebView()
        youTubeToken = -1 // ignore late bridge calls from a previous YouTube page.
        wv.webViewClient = PlayDocumentWebViewClient(token, this)
        OrientationFitEngine.applyViewOrientation(wv, boxW, boxH, item.orientation)
        holdOutgoingWeb(wv)

        // The file URL is percent-encoded so its own query string stays inside the url parameter.
        val gviewUrl =
            "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(item.fileType)
        // The WebViewClient reveals the page once it has loaded.

        wv.loadUrl(gviewUrl)
    }

    /** Embedded app */
    internal fun playEmbed(item: MediaItem, token: Int) {

        // Stop any video before the web layer takes over
        currentVideoItem = null
        activeVideoToken = -1
        releaseDecoderSlot()
        exo?.pause()
        // A non-blank apps URL takes precedence over one derived from the item and user id.
        val url = item.apps?.takeIf { it.isNotBlank() }
            ?: EmbeddedApp.urlFor(item, userId)
        if (url == null) {
            AppLogger.e(TAG, "[$label] unusable ${item.mediaType} item: mediaID=${item.mediaId} userId=$userId — skipping to next")
            // An unusable item advances after its duration, or DEFAULT_IMAGE_SEC, while the loader
            // stays up.
            scheduleAdvanceOnce(item, token)
            return
        }
        AppLogger.i(TAG, "[$label] ${item.mediaType} via embedded app: $url (mute=${item.isMute})")
        val wv = ensureWebView()
        youTubeToken = -1 // ignore late bridge calls from a previous YouTube page.
        wv.webViewClient = PlayEmbedWebViewClient(token, this, item)
        OrientationFitEngine.applyViewOrientation(wv, boxW, boxH, item.orientation)
        holdOutgoingWeb(wv)

        // Reveal fallback in case the page never reports that it finished loading.
        revealJob?.cancel()
        revealJob = scope.launch {
            delay(EMBED_REVEAL_FALLBACK_MS)
            if (!released && token == playToken) {
                AppLogger.w(TAG, "[$label] embedded app never finished in ${EMBED_REVEAL_FALLBACK_MS}ms — revealing anyway")
                revealWeb(token)
            }
        }

        wv.loadUrl(EmbeddedApp.freshDocumentUrl(url))
    }

    private fun playText(item: MediaItem, token: Int) {
        AppLogger.i(TAG, "[$label] ──── TEXT — isScroll=${item.isScroll} ────")
        currentVideoItem = null
        activeVideoToken = -1
        releaseDecoderSlot()
        exo?.pause()

        OrientationFitEngine.applyViewOrientation(textBox, boxW, boxH, item.orientation)
        TextAsset.bind(textBox, textView, textScroll, item, boxH)
        imageView.visibility = View.GONE
        clearHoldFrame()

        if (textBox.visibility != View.VISIBLE) fadeInContent(textBox)
        else textBox.alpha = 1f

        hideLoader()  // also flips hasShownContent, so the next item has no first-play guard
        // A lone text item stays on screen.
        if (playlist.size > 1) scheduleAdvanceOnce(item, token)
    }

    /** Dismiss the text layer behind another surface. */
    private fun hideTextView() {
        textScroll.stop()
        if (textBox.visibility == View.GONE) return
        textBox.animate().cancel()
        textBox.alpha = 1f
        textBox.visibility = View.GONE
    }

    /**
     * Play a YouTube item through the YouTube player page in the WebView.
     */
    internal fun playYouTube(item: MediaItem, token: Int) {
        // YouTube playback lives in the WebView
        currentVideoItem = null
        activeVideoToken = -1
        releaseDecoderSlot()
        exo?.pause()
        // Either a parsed video id or an embed URL is enough; loadYouTubePage prefers the id.
        val videoId = YouTubeEmbed.videoId(item.fileType)
        val embedUrl = EmbeddedApp.urlFor(item, userId)
        if (videoId == null && embedUrl == null) {
            AppLogger.e(TAG, "[$label] unusable YouTube item: ${item.fileType} — skipping to next")
            scheduleAdvanceOnce(item, token)
            return
        }
        val wv = ensureWebView()
        // Bridge calls count only while youTubeToken matches playToken.
        youTubeToken = token
        OrientationFitEngine.applyViewOrientation(wv, boxW, boxH, item.orientation)
        holdOutgoingWeb(wv)

        // Start gate: only one section at a time loads its YouTube page and waits for the
        // player API, so several players don't bootstrap together on the shared main looper.
        // A page that never reports playing is reloaded, up to YOUTUBE_START_ATTEMPTS times.
        youTubeStartJob?.cancel()
        youTubeStartJob = scope.launch {
            // Each attempt gets fresh deferreds, so a signal from an earlier attempt or item can't
            // satisfy this one.
            for (attempt in 1..YOUTUBE_START_ATTEMPTS) {
                if (released || token != playToken) return@launch
                val playing = CompletableDeferred<Unit>()

                youTubePlaying = playing
                val apiReady = CompletableDeferred<Unit>()

                youTubeApiReady = apiReady
                // youTubeStartGate is shared by every section. Cancelling this job unlocks it,
                // whether from hideWebView, release or a new YouTube item.
                youTubeStartGate.withLock {
                    if (released || token != playToken) return@launch
                    if (attempt > 1) AppLogger.w(
                        TAG,
                        "[$label] YouTube never reported playing — reloading " +
                                "($attempt/$YOUTUBE_START_ATTEMPTS)"
                    )
                    AppLogger.d(TAG, "[$label] YouTube start gate acquired")
                    loadYouTubePage(wv, item, token, videoId, embedUrl)
                    // Wait for the player API before handing the gate on.
                    val apiUp = withTimeoutOrNull(YOUTUBE_BOOTSTRAP_MAX_MS) {
                        awaitApiReady(apiReady)
                    }
                    if (apiUp == null)
                        AppLogger.w(TAG, "[$label] YouTube API not up in ${YOUTUBE_BOOTSTRAP_MAX_MS}ms — handing the gate on anyway")
                    // Small settle gap before the next section may take the gate.
                    delay(YOUTUBE_START_SETTLE_MS)
                }
                // The page may already have reported playing while the gate was held.
                if (playing.isCompleted) return@launch
                // Wait for the page to report playing; reload if it never does.
                val playedInTime = withTimeoutOrNull(YOUTUBE_START_GRACE_MS) {
                    awaitPlaying(playing)
                }
                if (playedInTime != null) return@launch // completed or cancelled -> stop retrying.
            }
        }
    }

    /** (Re)load the YouTube page for one start attempt */
    private fun loadYouTubePage(wv: WebView, item: MediaItem, token: Int, videoId: String?, embedUrl: String?) {
        if (videoId != null) {

            AppLogger.i(TAG, "[$label] YouTube direct video view $videoId (mute=${item.isMute})")
            wv.webViewClient = SignageWebViewClient()
            wv.loadDataWithBaseURL(
                "https://web.player.example",
                YouTubeEmbed.html(
                    videoId, item.isMute,
                    // Hold for a synchronized start only when several sections play YouTube.
                    expectedYouTubeStarts > 1
                ), "text/html", "utf-8", null
            )
        } else {
            AppLogger.i(TAG, "[$label] YouTube via embedded app fallback: $embedUrl")
            wv.webViewClient = object : SignageWebViewClient() {
                override fun onPageFinished(view: WebView?, url: String?) {
                    super.onPageFinished(view, url)
                    revealWeb(token)
                }
            }
            // embedUrl is non-null here, since playYouTube skips items where both values are null.
            wv.loadUrl(EmbeddedApp.freshDocumentUrl(embedUrl!!))
        }
        // Each attempt re-arms the 6 s reveal fallback.
        revealJob?.cancel()
        revealJob = scope.launch {
            delay(YOUTUBE_REVEAL_FALLBACK_MS)
            if (!released && token == playToken) {
                AppLogger.w(TAG, "[$label] no YouTube playing signal in ${YOUTUBE_REVEAL_FALLBACK_MS}ms — revealing anyway")
                revealWeb(token)
            }
        }
    }

    /**
     * Show the WebView for the incoming page, arming the loader if it was hidden.
     */
    private fun holdOutgoingWeb(wv: WebView) {
        wv.animate().cancel()
        wv.alpha = 1f
        if (wv.visibility != View.VISIBLE) {
            // Only a hidden WebView arms the loader. A visible one keeps the outgoing page on
            // screen until revealWeb.
            armLoader(immediate = true)
            wv.visibility = View.VISIBLE
        }
    }

    /**
     * Show the loaded web page and arm the advance timer.
     */
    internal fun revealWeb(token: Int) {
        if (released || token != playToken) return
        val wv = webView ?: return
        revealJob?.cancel()
        wv.animate().cancel()
        wv.alpha = 1f
        wv.visibility = View.VISIBLE
        imageView.visibility = View.GONE
        clearHoldFrame()
        hideLoader()

        // Arm advance now that content is on screen.
        val item = playlist.getOrNull(index) ?: return
        if (playlist.size > 1) scheduleAdvanceOnce(item, token)

        // Section-scoped auto-scroll for web items.
        webAutoScroll.applyFor(item, wv, detectKind(item))
    }

    private fun hideWebView() {
        youTubeStartJob?.cancel(); youTubeStartJob = null
        // Unblock any start-gate wait for the item we're leaving.
        youTubePlaying?.complete(Unit)
        youTubePlaying = null
        youTubeApiReady?.complete(Unit)
        youTubeApiReady = null
        val wv = webView ?: return
        // Stop the auto-scroll before the page leaves (it's section-scoped)
        webAutoScroll.stop()
        youTubeToken = -1 // late bridge calls from the outgoing page are ignored.
        wv.webViewClient = SignageWebViewClient() // drop the item's page callbacks.
        wv.stopLoading()
        wv.loadUrl("about:blank") // blank the page.
        wv.animate().cancel()
        wv.alpha = 1f
        wv.visibility = View.GONE
    }

    /** Release this section's held YouTube player and reveal it. */
    private fun releaseYouTubeHold() {
        val wv = webView ?: return
        AppLogger.i(TAG, "[$label] YouTube hold released — starting")
        // The guard makes the call harmless on a page that defines no disployRelease.
        wv.evaluateJavascript("window.disployRelease && window.disployRelease();", null)
        // Reveal whatever the WebView is displaying now.
        revealWeb(playToken)
    }

    private fun ensureWebView(): WebView {
        webView?.let { return it }
        val wv = WebView(context).apply {
            settings.javaScriptEnabled = true
            settings.loadWithOverviewMode = true
            settings.useWideViewPort = true
            settings.domStorageEnabled = true
            settings.mediaPlaybackRequiresUserGesture = false  // lets the muted YouTube player autoplay
            webChromeClient = WebChromeClient()
            setBackgroundColor(android.graphics.Color.BLACK)
            // Web players are not touch-interactive.
            isHorizontalScrollBarEnabled = false
            isVerticalScrollBarEnabled = false
            isFocusable = false
            isFocusableInTouchMode = false
            setOnTouchListener { _, _ -> true }
            // The page reaches the bridge as window.DisployYT.
            addJavascriptInterface(YouTubeBridge(), "DisployYT")
            // Codec, page-visibility and viewport tweaks for signage playback.
            WebViewCodec.forceH264(this)
            WebViewCodec.forcePageVisible(this)
            WebViewCodec.forceViewport(this, boxW.toInt())
            visibility = View.GONE
        }
        val parent = root as ViewGroup
        // Inserted just below the loader, so the loader draws over web content.
        parent.addView(wv, parent.indexOfChild(loader), FrameLayout.LayoutParams(MATCH_PARENT, MATCH_PARENT))
        webView = wv
        return wv
    }

    /** Show the loader now, or after [LOADER_GRACE_MS] when not immediate. */
    private fun armLoader(immediate: Boolean) {
        loaderJob?.cancel(); loaderJob = null
        loaderHideJob?.cancel(); loaderHideJob = null
        if (immediate) {
            showLoaderNow()
            return
        }
        loaderJob = scope.launch {
            delay(LOADER_GRACE_MS)
            // isActive drops a show whose cancel raced the end of the delay.
            if (isActive) showLoaderNow()
        }
    }

    private fun showLoaderNow() {
        if (loader.visibility == View.VISIBLE) return
        loader.visibility = View.VISIBLE
        // This timestamp feeds the MIN_LOADER_VISIBLE_MS check in hideLoader.
        loaderShownAtMs = System.currentTimeMillis()
        dotsHandle?.resume()
    }

    /** Hide the section loader and mark section has content. */
    internal fun hideLoader() {
        loaderJob?.cancel(); loaderJob = null
        // Set even when the loader is already hidden; this ends every first-play guard.
        hasShownContent = true
        if (loader.visibility != View.VISIBLE) return
        val shownFor = System.currentTimeMillis() - loaderShownAtMs
        // Example: with a 500 ms minimum and 200 ms shown, the hide is deferred 300 ms; with the
        // current 0 it hides at once. A pending deferred hide is not restarted.
        if (shownFor >= MIN_LOADER_VISIBLE_MS) {
            loaderHideJob?.cancel(); loaderHideJob = null
            loader.visibility = View.GONE
            dotsHandle?.pause()
        } else if (loaderHideJob?.isActive != true) {
            loaderHideJob = scope.launch {
                delay(MIN_LOADER_VISIBLE_MS - shownFor)
                if (!released) {
                    loader.visibility = View.GONE
                    dotsHandle?.pause()
                }
                loaderHideJob = null
            }
        }
    }

    /** "Ready" for the currently playing video item. */
    private fun revealVideo(item: MediaItem) {
        applyVideoTransform(item)
        hideLoader()
        holdFrameJob?.cancel(); holdFrameJob = null
        fadeOutCover(holdFrame)
        fadeOutCover(imageView)
    }

    /** Fade a still cover (hold frame, or the image view from a prior item) */
    private fun fadeOutCover(view: View) {
        // A hidden cover is only reset, but the hold frame still drops its bitmap reference.
        if (view.visibility != View.VISIBLE) {
            if (view === holdFrame) holdFrame.setImageDrawable(null)
            return
        }
        view.animate().cancel()
        view.alpha = 1f
        view.animate().alpha(0f).setDuration(TRANSITION_FADE_MS).withEndAction {
            view.visibility = View.GONE
            // Alpha goes back to 1 so the view is opaque the next time it is shown.
            view.alpha = 1f
            if (view === holdFrame) holdFrame.setImageDrawable(null)
        }.start()
    }

    /** STATE_READY backstop: reveal anyway if no first frame is reported in time. */
    private fun armRevealWatchdog(item: MediaItem) {
        revealJob?.cancel()
        val token = playToken
        revealJob = scope.launch {
            delay(REVEAL_WATCHDOG_MS)
            if (!released && token == playToken) {
                AppLogger.w(TAG, "[$label] ready but no first frame in ${REVEAL_WATCHDOG_MS}ms — revealing anyway")
                revealVideo(item)
            }
        }
    }

    /**
     * Grab the outgoing video's last frame into the hold layer.
     * Must be called BEFORE the player is re-pointed at the next item.
     */
    private fun captureHoldFrame(): Boolean {
        val tv = playerView.videoSurfaceView as? TextureView ?: return false
        // A surface that is not yet available, or has zero size, can't be read; the caller then
        // falls back to the loader.
        if (!tv.isAvailable || tv.width <= 0 || tv.height <= 0) return false
        return try {
            // Reuse the previous bitmap when the view size matches, avoiding a fresh
            // allocation per item.
            val reusable = holdBitmap?.takeIf {
                !it.isRecycled && it.width == tv.width && it.height == tv.height
            }
            // forget the old drawable so the reused backing pixels repaint.
            holdFrame.setImageDrawable(null)
            // The held bitmap is reused only when it matches the view size exactly; otherwise a
            // new one is allocated.
            val bmp = (if (reusable != null) tv.getBitmap(reusable)
            else tv.getBitmap(tv.width, tv.height)) ?: return false
            holdBitmap = bmp
            holdFrame.setImageBitmap(bmp)
            // The frozen frame takes the live TextureView's transform so it lines up with the
            // video it covers.
            holdFrame.imageMatrix = tv.getTransform(null)
            holdFrame.alpha = 1f
            holdFrame.visibility = View.VISIBLE
            holdFrameJob?.cancel()
            holdFrameJob = scope.launch {
                // If the next video shows no first frame within 5 s, the frozen frame gives way to
                // the loader.
                delay(HOLD_FRAME_MAX_MS)
                if (!isActive) return@launch
                if (holdFrame.visibility == View.VISIBLE) {
                    AppLogger.w(TAG, "[$label] no first frame in ${HOLD_FRAME_MAX_MS}ms — falling back to loader")
                    armLoader(immediate = true)
                    clearHoldFrame()
                }
            }
            true
        } catch (e: Exception) {
            AppLogger.w(TAG, "[$label] could not capture hold frame: ${e.message}")
            false
        }
    }

    internal fun clearHoldFrame() {
        holdFrameJob?.cancel(); holdFrameJob = null
        if (holdFrame.visibility == View.GONE) return
        holdFrame.animate().cancel()
        holdFrame.visibility = View.GONE
        holdFrame.setImageDrawable(null)
    }

    internal fun fadeInContent(view: View) {
        view.animate().cancel()
        view.alpha = 0f
        view.visibility = View.VISIBLE
        view.animate().alpha(1f).setDuration(TRANSITION_FADE_MS).start()
    }


    fun scrollWeb(verticalTicks: Float): Boolean {
        val wv = webView ?: return false
        return WebViewScroll.scroll(wv, verticalTicks)
    }

    // ── Lifecycle ───────────────────────────────────────────────────────────
    /** Set by [pause]: nothing starts playing and the playlist does not advance until [resume]. */
    private var paused = false
    private var advanceOnResume = false

    fun pause() { paused = true; exo?.pause(); webAutoScroll.stop(); textScroll.stop(); webView?.onPause() }
    fun resume() {
        paused = false
        webView?.onResume()
        if (advanceOnResume) { advanceOnResume = false; advance(); return }
        // Only a video item restarts the player; images, text and web items leave it paused.
        if (currentVideoItem != null) exo?.play()
        // Re-arm auto-scroll for a visible web item.
        webView?.takeIf { it.visibility == View.VISIBLE }?.let { wv ->
            playlist.getOrNull(index)?.let { item ->
                webAutoScroll.applyFor(item, wv, detectKind(item))
            }
        }
        // Resume the text marquee if it is showing.
        if (textBox.visibility == View.VISIBLE && textScroll.visibility == View.VISIBLE) {
            textScroll.resume()
        }
    }

    fun release() {
        if (released) return
        released = true
        // Removed from the sync batch so a pending group release skips this section.
        youTubeHeld.removeAll { it === this }
        // Invalidate first so late player callbacks are ignored.
        activeVideoToken = -1

        textScroll.stop()
        dotsHandle?.cancel(); dotsHandle = null
        // The permit is returned on the gate's long-lived scope, so cancelling our scope next can't leak it.
        releaseDecoderSlot()
        // This cancels every per-item job, so the references below are only cleared afterwards.
        scope.cancel()
        itemTimerJob = null; durationJob = null; holdFrameJob = null; revealJob = null
        youTubeStartJob = null
        // Unblock any pending YouTube start waits
        youTubePlaying?.complete(Unit); youTubePlaying = null
        youTubeApiReady?.complete(Unit); youTubeApiReady = null
        loaderHideJob = null
        holdFrame.setImageDrawable(null); holdBitmap = null
        exo?.let {
            playerView.player = null
            it.stop()
            it.release()
        }
        exo = null
        webView?.let { it.stopLoading(); it.destroy() }
        webView = null
        container.removeView(root)
        AppLogger.d(TAG, "[$label] released")
    }

    /** JavaScript bridge the YouTube player page reports its state through. */
    private inner class YouTubeBridge {
        /**
         * Bridge methods are called on a WebView background thread. Each one snapshots
         * youTubeToken there and hops to the main-thread scope before touching any state.
         */
        @JavascriptInterface
        fun onApiReady(arg: String) {
            // Pages from non-YouTube items leave youTubeToken at -1, which never matches
            // playToken.
            val token = youTubeToken
            scope.launch {
                if (released || token != playToken) return@launch
                youTubeApiReady?.complete(Unit)
            }
        }

        @JavascriptInterface
        fun onReady(arg: String) {
            val token = youTubeToken
            scope.launch {
                if (released || token != playToken) return@launch
                reportYouTubeReady(this@SectionController)
            }
        }

        @JavascriptInterface
        fun onPlaying(arg: String) {
            val token = youTubeToken
            scope.launch {
                if (released || token != playToken) return@launch
                youTubePlaying?.complete(Unit)
                revealWeb(token)
            }
        }

        @JavascriptInterface
        fun onError(code: String) {
            val token = youTubeToken
            scope.launch {
                if (released || token != playToken) return@launch
                AppLogger.e(TAG, "[$label] YouTube player error $code — skipping in ${YOUTUBE_ERROR_SKIP_DELAY_MS}ms")
                // The token is checked again after the 3 s delay.
                delay(YOUTUBE_ERROR_SKIP_DELAY_MS)
                if (!released && token == playToken) advance()
            }
        }
    }

    // ── Companion / static helpers ──────────────────────────────────────────
    companion object {
        private const val TAG = "SectionController"

        private const val CLIENT_HLS_EXTRACTION = false

        /** Delay before a non-immediate loader appears. */
        private const val LOADER_GRACE_MS = 0L

        /** Minimum time the loader stays on screen once it shows. */
        private const val MIN_LOADER_VISIBLE_MS = 0L

        private const val VIDEO_RETRY_MS = 3_000L
        private const val DEFAULT_IMAGE_SEC = 10.0
        private const val TRANSITION_FADE_MS = 300L
        private const val HOLD_FRAME_MAX_MS = 5_000L
        private const val REVEAL_WATCHDOG_MS = 2_000L
        private const val SURFACE_POLL_MS = 16L
        private const val SURFACE_WAIT_MAX_MS = 2_000L
        private const val EMBED_REVEAL_FALLBACK_MS = 6_000L
        private const val MEDIA_TYPE_YT_HLS = "YouTubeHls"

        /** Cap on concurrently live hardware video decoders across all sections. */
        private const val MAX_CONCURRENT_HW_DECODERS = 2

        /** Consecutive playback failures after which an item is SKIPPED.*/
        private const val MAX_CONSECUTIVE_RETRIES = 4

        /** Delay before skipping a YouTube item that reported an error.*/
        private const val YOUTUBE_ERROR_SKIP_DELAY_MS = 3_000L

        /**
         * Max wait for the YouTube player API before handing the start gate on.
         */
        private const val YOUTUBE_BOOTSTRAP_MAX_MS = 10_000L

        /**
         * How long a started YouTube page may take to report playing before it is reloaded.
         */
        private const val YOUTUBE_START_GRACE_MS = 15_000L

        private const val YOUTUBE_REVEAL_FALLBACK_MS = 6_000L

        private const val YOUTUBE_SYNC_WAIT_MS = 12_000L

        private const val YOUTUBE_START_ATTEMPTS = 3

        /**
         * Pause before the next section may take the YouTube start gate.
         */
        private const val YOUTUBE_START_SETTLE_MS = 500L

        // ── Web-YouTube synchronized start
        /**
         * Number of sections expected to hold for a synchronized YouTube start.
         */
        private var expectedYouTubeStarts = 0


        private var youTubeReleaseJob: Job? = null
        /**
         * Sections whose players are cued and holding for a synchronized start.
         */
        private val youTubeHeld = ArrayList<SectionController>()
        private val youTubeStartGate = Mutex()
        /**
         * Never cancelled, so permit returns and the sync timeout outlive any single section's
         * release.
         */
        private val gateScope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)

        /**
         * With 2 permits, a third section that wants video waits in attemptDecoderAcquireOrWait.
         */
        internal val decoderGate = Semaphore(MAX_CONCURRENT_HW_DECODERS)

        /**
         * Number of sections currently waiting on [decoderGate] for a permit.
         */
        private val decoderWaiters = AtomicInteger(0)


        fun expectWebYouTubeSections(count: Int) {
            // Resets the batch and cancels any pending timeout before sections start.
            expectedYouTubeStarts = count
            youTubeHeld.clear()
            youTubeReleaseJob?.cancel()
            youTubeReleaseJob = null
        }

        /**
         * Called from the JS bridge when a section's player is cued and holding.
         * releases ALL held sections once the last one joins.
         */
        internal fun reportYouTubeReady(section: SectionController) {
            // Repeated ready reports from the same section are ignored.
            if (section in youTubeHeld) return
            youTubeHeld.add(section)
            AppLogger.i(TAG, "[${section.label}] YouTube primed and holding (${youTubeHeld.size}/$expectedYouTubeStarts)")
            // Example: with 3 expected, the first ready section starts a 12 s timeout and the
            // third releases all three. With 0 or 1 expected, every report releases at once.
            if (youTubeHeld.size >= expectedYouTubeStarts) {
                releaseHeldYouTube("all primed")
            } else if (youTubeReleaseJob == null) {
                youTubeReleaseJob = gateScope.launch {
                    delay(YOUTUBE_SYNC_WAIT_MS)
                    if (isActive) releaseHeldYouTube("sync timeout")
                }
            }
        }

        internal fun releaseHeldYouTube(reason: String) {
            youTubeReleaseJob?.cancel()
            youTubeReleaseJob = null
            // Released sections are dropped. The list is cleared before the holds are released, so
            // a later report starts a new batch.
            val batch = youTubeHeld.filterNot { it.released }
            youTubeHeld.clear()
            if (batch.isEmpty()) return
            AppLogger.i(TAG, "Starting ${batch.size} YouTube section(s) together ($reason)")
            batch.forEach { it.releaseYouTubeHold() }
        }

        fun detectKind(item: MediaItem): MediaKind {
            val ft = item.fileType
            val ext = ft?.substringBefore('?')?.substringAfterLast('.', "")?.lowercase().orEmpty()
            val type = item.mediaType?.trim()?.lowercase().orEmpty()
            // Order matters here. A YouTube URL wins over any type, and a text item needs no URL.
            // A blank fileType becomes EMBED before the remaining checks, so VIDEO, IMAGE and
            // DOCUMENT always carry a file URL.
            return when {
                // YouTube first, by media type or URL.
                type.contains("youtube") || YouTubeEmbed.isYouTube(ft) -> MediaKind.YOUTUBE
                type.contains("text") -> MediaKind.TEXT
                // No file URL: an embedded app.
                ft.isNullOrBlank() -> MediaKind.EMBED
                // The media type wins over the extension: type "image" with a ".mp4" URL is IMAGE.
                type.contains("video") -> MediaKind.VIDEO
                type.contains("image") -> MediaKind.IMAGE
                type.contains("doc") ||
                        type.contains("ppt") ||
                        type.contains("pdf") -> MediaKind.DOCUMENT

                ext in setOf("mp4", "mov", "mkv", "avi", "webm", "m4v") -> MediaKind.VIDEO
                ext in setOf("jpg", "jpeg", "png", "gif", "webp", "bmp") -> MediaKind.IMAGE
                ext in setOf("pdf", "doc", "docx", "ppt", "pptx") -> MediaKind.DOCUMENT
                // Anything still unmatched is tried as a video.
                else -> MediaKind.VIDEO
            }
        }


        /**
         * Matches on message text, since the capability failure can sit at any depth of the cause
         * chain.
         */
        fun isPermanentlyUnsupportedFormat(error: PlaybackException): Boolean {
            // Match the decoder's capability failure anywhere in the cause chain.
            var cause: Throwable? = error
            while (cause != null) {
                val msg = cause.message
                if (msg != null &&
                    (msg.contains("NO_EXCEEDS_CAPABILITIES") ||
                            msg.contains("exceeds selected codec's capabilities"))
                ) return true
                cause = cause.cause
            }
            return false
        }
    }
}
