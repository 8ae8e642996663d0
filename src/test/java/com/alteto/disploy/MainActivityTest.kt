/*
 * Drives MainActivity against a local SignageServer, pointing NetworkClient.baseUrl at it before
 * each launch. The tests cover the unpaired screen showing a code and expiry, pairing that hands
 * the served media to PreviewActivity, a paired screen with no media, and the error overlay's
 * dismiss, automatic retry and manual retry. runUntil waits on each asynchronous step. tearDown
 * destroys the activity, stops every server that was started and clears the stub-data property.
 */
package com.alteto.disploy

import android.view.View
import android.widget.TextView
import com.alteto.disploy.data.model.GeneratePreviewResponse
import com.alteto.disploy.data.network.NetworkClient
import com.alteto.disploy.stubs.SignageServer
import java.io.File
import java.nio.file.Files
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * A 960x540 dp landscape screen at mdpi, so one dp is one pixel.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w960dp-h540dp-land-mdpi")
class MainActivityTest {

    /**
     * Every server from server() is recorded, so tearDown also stops one that a test has already
     * stopped itself.
     */
    private val servers = mutableListOf<SignageServer>()
    private var controller: ActivityController<MainActivity>? = null

    private fun server() = SignageServer.start(0).also { servers += it }

    /**
     * The controller is kept so that tearDown can destroy the activity.
     */
    private fun launch(): MainActivity =
        Robolectric.buildActivity(MainActivity::class.java).also { controller = it }.setup().get()

    private fun MainActivity.text(id: Int) = findViewById<TextView>(id).text.toString()
    private fun MainActivity.shown(id: Int) = findViewById<View>(id).visibility == View.VISIBLE

    @After
    fun tearDown() {
        controller?.destroy()
        servers.forEach { it.stop() }
        // Cleared so that a data directory set by one test does not carry over into the next.
        System.clearProperty("disploy.stub.data")
    }

    @Test
    fun unpairedShowsServerCodeThenPairingOpensPreviewWithMedia() {
        val server = server()
        NetworkClient.baseUrl = server.baseUrl()
        val activity = launch()

        // Both conditions must hold before the code is read back and sent to pair.
        assertTrue(runUntil { activity.shown(R.id.tvOtp) && activity.text(R.id.tvOtp).isNotBlank() })
        assertTrue(activity.text(R.id.tvExpiry).startsWith("Valid for "))
        // pair reports whether the server accepted the code shown on screen.
        assertTrue(server.pair(activity.text(R.id.tvOtp)))

        // Picked up by the next poll, POLL_MS later.
        assertTrue(runUntil { shadowOf(activity).peekNextStartedActivity() != null })
        // This consumes the intent that was only peeked at above.
        val next = shadowOf(activity).nextStartedActivity
        assertEquals(PreviewActivity::class.java.name, next.component?.className)
        @Suppress("DEPRECATION")
        val response = next.getSerializableExtra(PreviewActivity.EXTRA_RESPONSE) as GeneratePreviewResponse
        assertEquals(7, response.data?.size)
        // MainActivity finishes itself once it has handed over to the preview.
        assertTrue(activity.isFinishing)
    }

    @Test
    fun pairedWithoutMediaSaysNoContent() {
        // The property points at a directory whose screen.json has empty data and empty operating
        // hours; it is set before the server starts and the activity launches.
        val dir = Files.createTempDirectory("stub-data").toFile()
        File(dir, "screen.json").writeText("""{"userID": 7, "myScreenOperatingHours": [], "data": []}""")
        System.setProperty("disploy.stub.data", dir.path)
        val server = server()
        NetworkClient.baseUrl = server.baseUrl()
        val activity = launch()
        assertTrue(runUntil { activity.shown(R.id.tvOtp) })
        assertTrue(server.pair(activity.text(R.id.tvOtp)))

        // With no media, the expiry line shows no_content and no preview is started.
        assertTrue(runUntil { activity.text(R.id.tvExpiry) == activity.getString(R.string.no_content) })
        assertEquals(View.GONE, activity.findViewById<View>(R.id.tvOtp).visibility)
        assertEquals(null, shadowOf(activity).peekNextStartedActivity())
    }

    @Test
    fun failedRequestShowsErrorThenDismissRetryAndRecovery() {
        // Starting a server and stopping it at once gives a base URL where nothing listens, so the
        // first request fails.
        val dead = server()
        NetworkClient.baseUrl = dead.baseUrl()
        dead.stop()
        val activity = launch()

        assertTrue(runUntil { activity.shown(R.id.layoutErrorOverlay) })
        assertEquals(activity.getString(R.string.error_title), activity.text(R.id.tvErrorTitle))
        assertTrue(activity.text(R.id.tvErrorMessage).isNotBlank())

        // Dismiss hides the overlay synchronously, so the next assertion needs no waiting.
        activity.findViewById<View>(R.id.btnDismiss).performClick()
        assertEquals(View.GONE, activity.findViewById<View>(R.id.layoutErrorOverlay).visibility)
        // The automatic retry (RETRY_DELAY_MS later) fails again and shows the overlay again.
        assertTrue(runUntil { activity.shown(R.id.layoutErrorOverlay) })

        // A new, running server that the manual retry reaches successfully.
        NetworkClient.baseUrl = server().baseUrl()
        activity.findViewById<View>(R.id.btnRetry).performClick()
        // The retry status text is set synchronously on the click.
        assertEquals("Retrying…", activity.text(R.id.tvRetryStatus))
        // Recovery means the overlay is hidden and the pairing code is shown again.
        assertTrue(runUntil { !activity.shown(R.id.layoutErrorOverlay) && activity.shown(R.id.tvOtp) })
    }
}
