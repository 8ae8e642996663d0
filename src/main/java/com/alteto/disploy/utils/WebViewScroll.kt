package com.alteto.disploy.utils

import android.webkit.WebView
import kotlin.math.roundToInt
import kotlin.math.sign

/**
 * Scrolls a page by mouse-wheel ticks.
 */
object WebViewScroll {

    private const val TICK_DP = 64f

    /**
     * Positive [verticalTicks] (wheel up, AXIS_VSCROLL > 0) scroll up. False when the page
     * cannot move that way.
     */
    fun scroll(webView: WebView, verticalTicks: Float): Boolean {
        val dy = -(verticalTicks * TICK_DP * webView.resources.displayMetrics.density).roundToInt()
        if (dy == 0 || !webView.canScrollVertically(dy.sign)) return false
        // The WebView's own scroll is the page's (window) scroll.
        webView.scrollBy(0, dy)
        return true
    }
}
