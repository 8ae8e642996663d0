/*
 * Launches PreviewActivity with a GeneratePreviewResponse in its intent extra, after installing
 * DeviceStandIn and starting a SignageServer that records plays. The tests check image, scrolling
 * text and video playing in order with each play recorded, and document, YouTube and app pages
 * revealed by their own report. They also check mouse-wheel and automatic scrolling, blanking
 * outside operating hours, and the isWithinHours rule. drive runs runUntil with the activity's
 * decor view as root. tearDown destroys every launched controller.
 */
package com.alteto.disploy

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.InputDevice
import android.view.MotionEvent
import android.view.View
import android.webkit.WebView
import android.widget.TextView
import androidx.media3.common.Player
import androidx.media3.ui.PlayerView
import com.alteto.disploy.data.model.GeneratePreviewResponse
import com.alteto.disploy.data.model.MediaItem
import com.alteto.disploy.data.model.ScreenOperatingHours
import com.alteto.disploy.data.network.NetworkClient
import com.alteto.disploy.stubs.DeviceStandIn
import com.alteto.disploy.stubs.SignageServer
import com.alteto.disploy.utils.YouTubeEmbed
import java.time.LocalTime
import java.time.ZoneOffset
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowWebView

/**
 * At mdpi the density is 1, so the 64 dp wheel tick becomes exactly 64 px.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class PreviewActivityTest {

    private lateinit var server: SignageServer
    private lateinit var base: String
    private val controllers = mutableListOf<ActivityController<PreviewActivity>>()

    @Before
    fun setUp() {
        DeviceStandIn.install()
        server = SignageServer.start(0)
        base = server.baseUrl()
        NetworkClient.baseUrl = base
    }

    @After
    fun tearDown() {
        controllers.forEach { it.destroy() }
        server.stop()
    }

    /**
     * Each item lasts 1 second and reuses id as its type id, so the recorded mediaID equals the id
     * given here.
     */
    private fun item(id: Int, type: String, url: String?, apps: String? = null, mute: Boolean = false) =
        MediaItem(mediaId = id, mediaTypeId = id, mediaType = type, fileType = url, apps = apps,
            isMute = mute, durationInSecond = 1.0)

    private fun video() = item(2, "Video", base + "media/sample.mp4")
    private fun image() = item(1, "Image", base + "media/sample.png")
    /**
     * A text item carries its text in fileType, which is what gets shown.
     */
    private fun text(id: Int) = item(id, "Text", "Hello")

    private fun launch(items: List<MediaItem>, hours: List<ScreenOperatingHours>? = null): PreviewActivity {
        val response = GeneratePreviewResponse(status = 200, data = items, myScreenOperatingHours = hours, userId = 7)
        val intent = Intent(RuntimeEnvironment.getApplication(), PreviewActivity::class.java)
            .putExtra(PreviewActivity.EXTRA_RESPONSE, response)
        return Robolectric.buildActivity(PreviewActivity::class.java, intent).also { controllers += it }.setup().get()
    }

    private fun PreviewActivity.drive(done: () -> Boolean) = runUntil(root = { window.decorView }, done = done)
    /**
     * The ?. makes a view missing from the current layout count as not shown.
     */
    private fun PreviewActivity.shown(id: Int) = findViewById<View>(id)?.visibility == View.VISIBLE
    private fun PreviewActivity.player() = findViewById<PlayerView>(R.id.sectionPlayer).player

    @Test
    fun playsImageTextAndVideoInOrderAndRecordsEach() {
        // isScroll on the text item sends it to the marquee instead of the still text view.
        val activity = launch(listOf(image(), text(3).copy(isScroll = true), video()))

        // Glide's load of the image is what takes the first-play loader down.
        assertTrue(activity.drive { activity.shown(R.id.sectionImage) && !activity.shown(R.id.sectionLoader) })
        val marquee = activity.findViewById<TextView>(R.id.sectionTextScroll)
        assertTrue(activity.drive { activity.shown(R.id.sectionTextBox) && marquee.text == "Hello" })
        // The scrolling text moves sideways by itself.
        val x = marquee.scrollX
        // Only a change from the first reading is required, not a particular direction or
        // distance.
        assertTrue(activity.drive { marquee.scrollX != x })
        assertTrue(activity.drive {
            val p = activity.player()
            p?.currentMediaItem?.localConfiguration?.uri.toString() == base + "media/sample.mp4" &&
                p?.playbackState == Player.STATE_READY && p.playWhenReady
        })
        assertTrue(runUntil { server.history().size >= 3 })
        // The ids 1, 3, 2 are the image, the text and the video, in the order given to launch.
        assertEquals(listOf(1, 3, 2), server.history().take(3).map { it["mediaID"].asInt })
    }

    @Test
    fun webItemsLoadTheirPageAndRevealWhenItReports() {
        val pdf = base + "media/sample.pdf"
        val app = base + "apps/embed?mediaID=11"
        // The text items sit between the web items, so each web page is loaded in turn.
        val activity = launch(listOf(
            item(4, "Document", pdf), text(5),
            item(10, "YouTube", "https://www.youtube.com/watch?v=aqz-KE-bpKQ"), text(6),
            item(11, "App", null, apps = app, mute = true)))
        // A lambda, so every check searches the view tree as it is at that moment.
        val web = { findWebView(activity.window.decorView) }
        // Waits for the shadow to record a load that matches, then for the WebView to show and the
        // loader to hide.
        fun revealedOnLoad(loaded: (ShadowWebView) -> Boolean) {
            assertTrue(activity.drive { web()?.let { loaded(shadowOf(it)) } == true })
            val loadedAt = SystemClock.uptimeMillis()
            assertTrue(activity.drive { web()!!.visibility == View.VISIBLE && !activity.shown(R.id.sectionLoader) })
            // Revealed by the page's own report, not by the 6 s reveal fallbacks.
            assertTrue(SystemClock.uptimeMillis() - loadedAt < 1_000)
        }
        // A document goes through the gview viewer with its URL fully encoded; for example, ":"
        // and "/" become %3A and %2F.
        revealedOnLoad { it.lastLoadedUrl == "https://docs.google.com/gview?embedded=true&url=" + Uri.encode(pdf) }
        // The YouTube item is loaded as HTML data, and the id taken from watch?v= appears in the
        // player config.
        revealedOnLoad { it.lastLoadDataWithBaseURL?.data?.contains("videoId: 'aqz-KE-bpKQ'") == true }
        // The app URL already has a query string, so _ts is appended with "&".
        revealedOnLoad { it.lastLoadedUrl?.startsWith("$app&_ts=") == true }
        // For the muted app item, the last script evaluated is the mute policy with mute set to
        // true.
        assertEquals(YouTubeEmbed.mutePolicyJs(true), shadowOf(web()!!).lastEvaluatedJavascript)
    }

    @Test
    fun wheelAndAutoScrollMoveTheWebPage() {
        // isScroll on a document also starts the automatic scrolling checked at the end.
        val activity = launch(listOf(item(4, "Document", base + "media/sample.pdf").copy(isScroll = true)))
        val web = { findWebView(activity.window.decorView) }
        assertTrue(activity.drive { web()?.visibility == View.VISIBLE })
        val props = MotionEvent.PointerProperties().apply { toolType = MotionEvent.TOOL_TYPE_MOUSE }
        // AXIS_VSCROLL of -1 is one wheel tick downward.
        val coords = MotionEvent.PointerCoords().apply { setAxisValue(MotionEvent.AXIS_VSCROLL, -1f) }
        val wheel = MotionEvent.obtain(0, 0, MotionEvent.ACTION_SCROLL, 1, arrayOf(props), arrayOf(coords),
            0, 0, 1f, 1f, 0, 0, InputDevice.SOURCE_MOUSE, 0)
        assertTrue(activity.onGenericMotionEvent(wheel))
        // -(-1 × 64 × 1) gives dy = 64, so the page moves 64 px down.
        assertEquals(64, web()!!.scrollY)
        // The item asks for auto-scroll: the page then moves on by itself.
        assertTrue(activity.drive { web()!!.scrollY > 64 })
    }

    @Test
    fun outsideOperatingHoursBlanksAndHoldsInsidePlays() {
        val now = LocalTime.now(ZoneOffset.UTC)
        // Builds one 90-minute window starting at from, in UTC, matching the UTC value of now.
        fun hours(from: LocalTime) = listOf(ScreenOperatingHours("$from", "${from.plusMinutes(90)}", 1, "UTC"))

        // The window opens 12 hours from now, so now falls outside it, even when the window wraps
        // past midnight.
        val off = launch(listOf(video(), image()), hours(now.plusHours(12)))
        // Past the video's surface and its 1 s duration: nothing starts and nothing is recorded.
        runUntil(timeoutMs = 3_000, root = { off.window.decorView }) { false }
        assertTrue(off.shown(R.id.screenOffOverlay))
        assertTrue(off.player()?.playWhenReady != true)
        assertFalse(off.shown(R.id.sectionImage))
        assertEquals(0, server.history().size)

        // The window opened 45 minutes ago, so now is at its midpoint.
        val on = launch(listOf(video()), hours(now.minusMinutes(45)))
        assertTrue(on.drive { on.player()?.playbackState == Player.STATE_READY && on.player()!!.playWhenReady })
        assertFalse(on.shown(R.id.screenOffOverlay))
    }

    @Test
    fun withinHoursRule() {
        fun row(from: String?, to: String?) = ScreenOperatingHours(from, to)
        // The end is a full date-time, and only its 06:00 time counts; 22:00 after 06:00 makes the
        // window wrap past midnight.
        val overnight = listOf(row("22:00", "2024-05-01T06:00:00"))
        assertTrue(PreviewActivity.isWithinHours(overnight, LocalTime.of(23, 30)))
        assertTrue(PreviewActivity.isWithinHours(overnight, LocalTime.of(5, 59)))
        // The end time is exclusive: 05:59 is inside, 06:00 is not.
        assertFalse(PreviewActivity.isWithinHours(overnight, LocalTime.of(6, 0)))
        assertFalse(PreviewActivity.isWithinHours(overnight, LocalTime.of(12, 0)))
        // An unreadable row is skipped; the readable one still counts.
        assertFalse(PreviewActivity.isWithinHours(listOf(row("9am", "17:00")), LocalTime.of(12, 0)))
        // The first row has no end and is skipped; the second, written with seconds, covers noon.
        assertTrue(PreviewActivity.isWithinHours(listOf(row("9am", null), row("09:00:00", "17:00")), LocalTime.of(12, 0)))
    }

    /**
     * A depth-first search that returns the first WebView found in the tree, or null.
     */
    private fun findWebView(v: View): WebView? = when (v) {
        is WebView -> v
        is android.view.ViewGroup -> (0 until v.childCount).firstNotNullOfOrNull { findWebView(v.getChildAt(it)) }
        else -> null
    }
}
