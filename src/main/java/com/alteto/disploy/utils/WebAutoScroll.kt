package com.alteto.disploy.utils

import android.webkit.WebView
import com.alteto.disploy.data.model.MediaItem
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlin.math.roundToInt

/**
 * Slowly scrolls a document or embed page from top to bottom, pauses, jumps back to the top and
 * repeats, for items with isScroll set. Runs in the section's [scope].
 */
class WebAutoScroll(private val scope: CoroutineScope) {

    private var job: Job? = null

    fun applyFor(item: MediaItem, webView: WebView, kind: SectionController.MediaKind) {
        stop()
        if (!item.isScroll) return
        if (kind != SectionController.MediaKind.DOCUMENT && kind != SectionController.MediaKind.EMBED) return
        val step = (STEP_DP * webView.resources.displayMetrics.density).roundToInt().coerceAtLeast(1)
        job = scope.launch {
            delay(EDGE_PAUSE_MS)
            while (isActive) {
                if (webView.canScrollVertically(1)) {
                    webView.scrollBy(0, step)
                    delay(TICK_MS)
                } else {
                    delay(EDGE_PAUSE_MS)
                    webView.scrollTo(0, 0)
                    delay(EDGE_PAUSE_MS)
                }
            }
        }
    }

    fun stop() {
        job?.cancel()
        job = null
    }

    private companion object {
        const val TICK_MS = 50L
        const val STEP_DP = 2f
        const val EDGE_PAUSE_MS = 2000L
    }
}
