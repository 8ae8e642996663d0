/*
 * Checks the playback rules that need no running section, one pinned case per assertion: media
 * kind detection, which decoder failures count as permanent, YouTube id parsing, the embedded-app
 * URL and fit modes. One test also sends a real preview-history post to a local SignageServer.
 */
package com.alteto.disploy.utils

import android.graphics.Matrix
import android.view.TextureView
import android.widget.ImageView.ScaleType
import androidx.media3.common.PlaybackException
import com.alteto.disploy.data.model.MediaItem
import com.alteto.disploy.data.network.NetworkClient
import com.alteto.disploy.data.network.PreviewHistory
import com.alteto.disploy.runUntil
import com.alteto.disploy.stubs.SignageServer
import com.alteto.disploy.utils.SectionController.MediaKind
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class RulesTest {
    private fun kind(type: String?, file: String?) =
        SectionController.detectKind(MediaItem(mediaType = type, fileType = file))

    @Test
    fun detectKindAppliesItsRulesInOrder() {
        // Expected precedence: a YouTube link wins even under "Video", and a blank link under
        // "Video" is EMBED. A declared "Image" beats an .mp4 link. Under "App" the extension
        // decides, in any letter case and ahead of a query string. A link with no known extension
        // ends as VIDEO.
        assertEquals(MediaKind.YOUTUBE, kind("Video", "https://youtu.be/aqz-KE-bpKQ"))
        assertEquals(MediaKind.TEXT, kind("Text", null))
        assertEquals(MediaKind.EMBED, kind("Video", " "))
        assertEquals(MediaKind.IMAGE, kind("Image", "http://h/a.mp4"))
        assertEquals(MediaKind.VIDEO, kind("App", "http://h/a.MOV?x=1"))
        assertEquals(MediaKind.IMAGE, kind("App", "http://h/a.jpeg"))
        assertEquals(MediaKind.DOCUMENT, kind("App", "http://h/a.pptx"))
        assertEquals(MediaKind.VIDEO, kind(null, "http://h/page"))
    }

    @Test
    fun onlyTheDecodersCapabilityFailureIsPermanent() {
        fun error(cause: Throwable) = PlaybackException("playback failed", cause, PlaybackException.ERROR_CODE_DECODING_FAILED)
        // The capability text sits in the cause of the cause, so the check is expected to search
        // the whole chain.
        assertTrue(SectionController.isPermanentlyUnsupportedFormat(
            error(RuntimeException("init", IllegalStateException("format_supported=NO_EXCEEDS_CAPABILITIES")))))
        assertFalse(SectionController.isPermanentlyUnsupportedFormat(error(IllegalStateException("codec released"))))
    }

    @Test
    fun youTubeVideoIdForms() {
        val id = "aqz-KE-bpKQ"
        for (url in listOf("https://www.youtube.com/watch?v=$id&t=3", "youtu.be/$id",
                "https://www.youtube.com/embed/$id", "https://youtube.com/shorts/$id"))
            assertEquals(url, id, YouTubeEmbed.videoId(url))
        assertNull(YouTubeEmbed.videoId("https://vimeo.com/watch?v=$id"))
        // A v value too short to be an id gives null, as does a host other than YouTube.
        assertNull(YouTubeEmbed.videoId("https://www.youtube.com/watch?v=short"))
    }

    @Test
    fun embeddedAppUrlNeedsIdsAndUser() {
        // Each of the three null cases leaves out or zeroes one of the media id, the media type id
        // and the user id.
        assertNull(EmbeddedApp.urlFor(MediaItem(mediaTypeId = 6), 7))
        assertNull(EmbeddedApp.urlFor(MediaItem(mediaId = 12, mediaTypeId = 0), 7))
        assertNull(EmbeddedApp.urlFor(MediaItem(mediaId = 12, mediaTypeId = 6), 0))
        assertEquals(NetworkClient.baseUrl + "apps/embed?mediaTypeID=6&mediaID=12&userID=7",
            EmbeddedApp.urlFor(MediaItem(mediaId = 12, mediaTypeId = 6), 7))
    }

    @Test
    fun fitChoices() {
        assertEquals(listOf(ScaleType.FIT_CENTER, ScaleType.CENTER_CROP, ScaleType.FIT_XY),
            listOf(null, "Fill", "STRETCH").map { OrientationFitEngine.imageScaleType(OrientationFitEngine.parseFit(it)) })
        val tv = TextureView(RuntimeEnvironment.getApplication())
        // With no video width known, the transform is expected to stay the identity.
        OrientationFitEngine.applyVideoTransform(tv, 960f, 540f, null, 1080, null, "Fit")
        assertTrue(tv.getTransform(null).isIdentity)
        // A square video fit into 960x540 is letterboxed: 540 wide of 960, full height.
        OrientationFitEngine.applyVideoTransform(tv, 960f, 540f, 1080, 1080, null, "Fit")
        val v = FloatArray(9).also { tv.getTransform(null).getValues(it) }
        // Worked: a 1080x1080 video scaled by min(960/1080, 540/1080) = 0.5 becomes 540x540. As a
        // factor of the 960x540 view, that is 540/960 = 0.5625 across and 1 down.
        assertEquals(0.5625f, v[Matrix.MSCALE_X], 1e-4f)
        assertEquals(1f, v[Matrix.MSCALE_Y], 1e-4f)
    }

    @Test
    fun previewHistoryPostsTheItem() {
        val server = SignageServer.start(0)
        try {
            NetworkClient.baseUrl = server.baseUrl()
            PreviewHistory.recordItem("AA:BB", MediaItem(mediaId = 5, mediaTypeId = 2), "Asset", sectionId = 3)
            // runUntil gives the post time to reach the server before the single record is read.
            assertTrue(runUntil { server.history().isNotEmpty() })
            val r = server.history().single()
            assertEquals(listOf("5", "2", "AA:BB", "Asset", "3"),
                listOf("mediaID", "mediaTypeID", "macid", "previewType", "sectionID").map { r[it].asString })
        } finally {
            server.stop()
        }
    }
}
