package com.alteto.disploy.utils

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.AttributeSet
import android.view.Gravity
import android.widget.TextView

/**
 * Single-line text that scrolls sideways in a loop: it enters at the right edge and leaves at the
 * left, moved on scrollX by its own frame ticker (no focus needed, unlike TextView's marquee, and
 * unaffected by the system's animator scale).
 */
class MarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    private val handler = Handler(Looper.getMainLooper())
    private val ticker = Runnable { tick() }

    /** Uptime at which the current run entered at the right edge; -1 while not scrolling. */
    private var startedAt = -1L

    /** Uptime at which [stop] paused the run; -1 while running. */
    private var stoppedAt = -1L

    init {
        setSingleLine(true)
        setHorizontallyScrolling(true)
        ellipsize = null
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
    }

    /** (Re)starts scrolling the current text from the right edge. */
    fun startScroll() {
        startedAt = SystemClock.uptimeMillis()
        stoppedAt = -1L
        handler.removeCallbacks(ticker)
        tick()
    }

    /** Pauses scrolling where it is. */
    fun stop() {
        handler.removeCallbacks(ticker)
        if (startedAt >= 0 && stoppedAt < 0) stoppedAt = SystemClock.uptimeMillis()
    }

    /** Continues a paused scroll. */
    fun resume() {
        if (startedAt < 0 || stoppedAt < 0) return
        startedAt += SystemClock.uptimeMillis() - stoppedAt
        stoppedAt = -1L
        tick()
    }

    private fun tick() {
        // One run is the view's width plus the text's: from just off the right edge to just off the left.
        val span = width + paint.measureText(text.toString())
        if (width > 0) {
            val moved = (SystemClock.uptimeMillis() - startedAt) * SPEED_DP_PER_SEC * resources.displayMetrics.density / 1000f
            scrollTo((moved % span - width).toInt(), 0)
        }
        handler.postDelayed(ticker, FRAME_MS)
    }

    override fun onDetachedFromWindow() {
        stop()
        super.onDetachedFromWindow()
    }

    private companion object {
        const val SPEED_DP_PER_SEC = 90f
        const val FRAME_MS = 16L
    }
}
