/*
 * Plays short playlists through real SectionController instances inside a Robolectric Activity.
 * Media, app details and pages come from a local SignageServer, and decoders, surfaces and page
 * loads come from DeviceStandIn. play builds a new activity and container each time, then starts
 * the section. runUntil, with the container as root, lets DeviceStandIn drive those views on each
 * step. Checks read the section's views, the player, WebView shadows and CrashLogBuffer lines.
 */
package com.alteto.disploy.utils

import android.app.Activity
import android.os.SystemClock
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.FrameLayout
import android.widget.LinearLayout
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.alteto.disploy.R
import com.alteto.disploy.data.model.MediaItem
import com.alteto.disploy.data.network.NetworkClient
import com.alteto.disploy.runUntil
import com.alteto.disploy.stubs.DeviceStandIn
import com.alteto.disploy.stubs.SignageServer
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class SectionControllerTest {
    @get:Rule val tmp = TemporaryFolder()
    private val servers = mutableListOf<SignageServer>()
    private val sections = mutableListOf<SectionController>()
    /**
     * Set by each play call, so section() and webView() always read the section that was played
     * last.
     */
    private lateinit var container: FrameLayout

    @After
    fun tearDown() {
        // Runs even after a failed assertion, so no player, page or server is left over for the
        // next test.
        sections.forEach { it.release() }
        servers.forEach { it.stop() }
    }

    /** Starts a server on [data] (a data folder; null = stubs/data) and points the app at it. */
    private fun serve(data: File? = null): SignageServer {
        // SignageServer reads this property once, when it is built, so clearing it right after
        // start keeps later servers on stubs/data.
        data?.let { System.setProperty("disploy.stub.data", it.path) }
        try {
            // Each call points NetworkClient.baseUrl at the newest server.
            return SignageServer.start(0).also { servers += it; NetworkClient.baseUrl = it.baseUrl() }
        } finally {
            System.clearProperty("disploy.stub.data")
        }
    }

    private fun play(vararg items: MediaItem, label: String = "T"): SectionController {
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        container = FrameLayout(activity).also { activity.setContentView(it) }
        return SectionController(activity, container, 960f, 540f, label, userId = 7).also {
            sections += it; it.setPlaylist(items.toList()); it.start()
        }
    }

    /**
     * An App item for the server's embed page. Its URL already has a query, and the second test
     * expects "&_ts=" to be appended to it.
     */
    private fun app(server: SignageServer, mediaId: Int) = MediaItem(mediaId = mediaId, mediaTypeId = 6,
        mediaType = "App", isDirectYouTubeApp = true, apps = server.baseUrl() + "apps/embed?x=1")

    private fun section() = container.getChildAt(0) as ViewGroup
    private fun webView() = (0 until section().childCount).map { section().getChildAt(it) }.filterIsInstance<WebView>().firstOrNull()

    @Test
    fun hlsAnswerPlaysInExoPlayerWithThePreviewsMute() {
        DeviceStandIn.install()
        val server = serve()
        play(app(server, 12))
        val hls = server.baseUrl() + "media/hls/sample.m3u8"
        fun player() = section().findViewById<PlayerView>(R.id.sectionPlayer).player
        assertTrue(runUntil(root = { container }) {
            player()?.currentMediaItem?.localConfiguration?.uri?.toString() == hls && player()?.isPlaying == true
        })
        assertEquals(0f, player()!!.volume)   // apps.json says isMute: true; the item says false
    }

    @Test
    fun withoutHlsTheWebViewPlayerElseTheEmbeddedApp() {
        val data = tmp.newFolder("data")
        File("stubs/data/screen.json").copyTo(File(data, "screen.json"))
        // Here app 12 has a YouTube link and no HLS URL, so the section is expected to build its
        // own YouTube page instead of using ExoPlayer.
        File(data, "apps.json").writeText("""{"12": {"url": "https://www.youtube.com/watch?v=aqz-KE-bpKQ", "hlsUrl": null}}""")
        play(app(serve(data), 12))
        assertTrue(runUntil(root = { container }) {
            // The player page is expected to carry the id as a quoted JavaScript string in the
            // HTML it loads with a base URL.
            webView()?.let { shadowOf(it).lastLoadDataWithBaseURL?.data?.contains("'aqz-KE-bpKQ'") } == true
        })

        // Unknown app: GetAllAppDetails answers data null, so the embedded app loads.
        val item = app(serve(), 99)
        play(item)
        assertTrue(runUntil(root = { container }) {
            // Only the prefix is fixed, since a value is expected after "&_ts=".
            webView()?.let { shadowOf(it).lastLoadedUrl?.startsWith(item.apps + "&_ts=") } == true
        })
    }

    @Test
    fun failingVideoIsRetriedThenSkipped() {
        DeviceStandIn.install()
        val base = serve().baseUrl()
        play(MediaItem(mediaType = "Video", fileType = base + "media/missing.mp4"),
            MediaItem(mediaType = "Image", fileType = base + "media/sample.png"), label = "R")
        // The 40 s limit leaves room for the retry waits; the image showing marks the skip.
        assertTrue(runUntil(timeoutMs = 40_000, root = { container }) {
            section().findViewById<View>(R.id.sectionImage).visibility == View.VISIBLE
        })
        val log = CrashLogBuffer.snapshot().lines()
        // Exact counts: three retry lines, then one give-up line, each tagged with the section
        // label R.
        assertEquals(3, log.count { "[R] will retry" in it })
        assertEquals(1, log.count { "[R] giving up" in it })
    }

    @Test
    fun rebufferKeepsTheVideosItemTimer() {
        DeviceStandIn.install()
        val base = serve().baseUrl()
        // The 5 s item time, not the length of the sample, decides when the section moves on.
        val section = play(MediaItem(mediaType = "Video", fileType = base + "media/sample.mp4", durationInSecond = 5.0),
            MediaItem(mediaType = "Image", fileType = base + "media/sample.png"))
        fun player() = section().findViewById<PlayerView>(R.id.sectionPlayer).player!!
        assertTrue(runUntil(root = { container }) { player().isPlaying })
        player().pause()   // so that the 2 s sample doesn't end first
        // The test relies on playToken changing when the section moves to the next item.
        val token = section.playToken
        // With no root and done always false, this only runs the looper for 300 ms.
        runUntil(timeoutMs = 300) { false }
        // A seek rebuffers: BUFFERING, then READY again. The item still ends 5 s after its first READY.
        val seekAt = SystemClock.uptimeMillis()
        player().seekTo(0)
        assertTrue(runUntil(root = { container }) { player().playbackState == Player.STATE_READY })
        assertTrue(runUntil(root = { container }) { section.playToken != token })
        // Worked: the first READY came before seekAt, so its 5 s timer ends before seekAt + 5 s. A
        // timer restarted by the second READY would end at seekAt + 5 s or later and fail here.
        assertTrue(SystemClock.uptimeMillis() < seekAt + 5_000)
    }

    @Test
    fun heldYouTubeLeftForAnotherItemIsNotRevealedOverIt() {
        val base = serve().baseUrl()
        // Two web YouTube sections are expected but only one is played, so its page holds with no
        // partner to release it.
        SectionController.expectWebYouTubeSections(2)
        try {
            val section = play(MediaItem(mediaType = "YouTube", fileType = "https://youtu.be/aqz-KE-bpKQ"),
                MediaItem(mediaType = "Image", fileType = base + "media/sample.png"), label = "H")
            assertTrue(runUntil(root = { container }) { "[H] YouTube primed and holding" in CrashLogBuffer.snapshot() })
            // Moves on while the page is still holding.
            section.advance()
            val image = section().findViewById<View>(R.id.sectionImage)
            assertTrue(runUntil(root = { container }) { image.visibility == View.VISIBLE })
            SectionController.releaseHeldYouTube("sync timeout")
            // The late release must not bring the left page back: the image stays visible and the
            // WebView stays hidden.
            assertEquals(View.VISIBLE, image.visibility)
            assertEquals(View.GONE, webView()!!.visibility)
        } finally {
            // Reset so that later tests don't wait for YouTube partners.
            SectionController.expectWebYouTubeSections(0)
        }
    }

    @Test
    fun webYouTubeSectionsHoldThenStartTogether() {
        serve()
        SectionController.expectWebYouTubeSections(2)
        try {
            val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
            val root = LinearLayout(activity).also { activity.setContentView(it) }
            // Two equal halves of the 960x540 screen, each given to a section sized 480x540.
            val boxes = List(2) { FrameLayout(activity).also { root.addView(it, LinearLayout.LayoutParams(0, -1, 1f)) } }
            for (box in boxes) sections += SectionController(activity, box, 480f, 540f, "Y", userId = 7).apply {
                setPlaylist(listOf(MediaItem(mediaType = "YouTube", fileType = "https://youtu.be/aqz-KE-bpKQ"))); start()
            }
            fun page(box: FrameLayout) = (box.getChildAt(0) as ViewGroup).let { s ->
                (0 until s.childCount).map { s.getChildAt(it) }.filterIsInstance<WebView>().firstOrNull()?.let { shadowOf(it) }
            }
            // Both pages cue and hold; once the second is ready, both get the release together.
            assertTrue(runUntil(root = { root }) {
                boxes.all { "disployRelease" in page(it)?.lastEvaluatedJavascript.orEmpty() }
            })
            // Both pages are held, so DeviceStandIn reports them playing only after the release
            // script is evaluated.
            boxes.forEach { assertTrue("var held = true" in page(it)!!.lastLoadDataWithBaseURL.data) }
        } finally {
            SectionController.expectWebYouTubeSections(0)
        }
    }

    @Test
    fun documentRevealIgnoresStaleTokenAndBlankPage() {
        serve()
        val section = play(MediaItem(mediaType = "Document", fileType = "http://127.0.0.1/a.pdf"))
        // No runUntil drives this test, so no load finishes unless it is called by hand below.
        val wv = webView()!!
        val loader = section().findViewById<View>(R.id.sectionLoader)
        // Each load is expected to get its own WebViewClient, so the client from before advance
        // stands for a load that is no longer current.
        val stale = shadowOf(wv).webViewClient
        section.advance()
        val current = shadowOf(wv).webViewClient
        stale.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
        current.onPageFinished(wv, "about:blank")
        // Neither the stale client nor a blank page may hide the loader.
        assertEquals(View.VISIBLE, loader.visibility)
        current.onPageFinished(wv, shadowOf(wv).lastLoadedUrl)
        assertEquals(View.GONE, loader.visibility)
    }
}
