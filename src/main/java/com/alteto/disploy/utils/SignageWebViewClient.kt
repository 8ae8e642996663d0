package com.alteto.disploy.utils

import android.graphics.Bitmap
import android.webkit.WebResourceRequest
import android.webkit.WebView
import android.webkit.WebViewClient

/**
 * Base client for signage pages: navigation stays inside the WebView, and the WebView's
 * [WebViewCodec] tweaks are re-applied at the start of every page.
 */
open class SignageWebViewClient : WebViewClient() {

    override fun shouldOverrideUrlLoading(view: WebView, request: WebResourceRequest): Boolean = false

    override fun onPageStarted(view: WebView, url: String?, favicon: Bitmap?) {
        super.onPageStarted(view, url, favicon)
        WebViewCodec.scriptsFor(view).forEach { view.evaluateJavascript(it, null) }
    }
}
