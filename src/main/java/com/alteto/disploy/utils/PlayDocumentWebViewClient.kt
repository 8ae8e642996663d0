package com.alteto.disploy.utils

import android.webkit.WebView

/**
 * Reveals the document once its page has finished loading.
 */
internal class PlayDocumentWebViewClient(
    private val token: Int,
    private val controller: SectionController,
) : SignageWebViewClient() {
    override fun onPageFinished(view: WebView, url: String) {
        // A page finishing for an older play token must not reveal the current play.
        if (token != controller.playToken) return
        // An about:blank page finishing must never reveal.
        if (url.startsWith("about:blank")) return
        controller.revealWeb(token)
    }
}
