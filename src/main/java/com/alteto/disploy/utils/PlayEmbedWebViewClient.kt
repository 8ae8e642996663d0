package com.alteto.disploy.utils

import android.webkit.WebView
import com.alteto.disploy.data.model.MediaItem

/**
 * For embed pages, the item's mute script is sent before the page is revealed.
 */
internal class PlayEmbedWebViewClient(
    private val token: Int,
    private val controller: SectionController,
    private val item: MediaItem,
) : SignageWebViewClient() {

    override fun onPageFinished(view: WebView, loadedUrl: String) {
        // A page finishing for an older play token is ignored.
        if (token != controller.playToken) return
        // The about:blank page finishing is not "the video page loaded".
        if (loadedUrl.startsWith("about:blank")) return
        // Apply the item's mute policy to the embed page.
        view.evaluateJavascript(YouTubeEmbed.mutePolicyJs(item.isMute), null)
        controller.revealWeb(token)
    }
}
