package com.alteto.disploy.utils

import android.animation.ValueAnimator
import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.animation.LinearInterpolator
import android.widget.TextView

/**
 * Single-line text that scrolls sideways in a loop: it enters at the right edge and leaves at the
 * left, driven by its own animator on scrollX (no focus needed, unlike TextView's marquee).
 */
class MarqueeTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
) : TextView(context, attrs) {

    private var animator: ValueAnimator? = null

    /** startScroll() ran before the view had a width; onSizeChanged starts it. */
    private var pendingStart = false
    private var stopped = false

    init {
        setSingleLine(true)
        setHorizontallyScrolling(true)
        ellipsize = null
        gravity = Gravity.CENTER_VERTICAL or Gravity.START
    }

    /** (Re)starts scrolling the current text from the right edge. */
    fun startScroll() {
        stopped = false
        animator?.cancel()
        animator = null
        if (width <= 0) {
            pendingStart = true
            return
        }
        pendingStart = false
        val from = -width.toFloat()
        val to = paint.measureText(text.toString())
        val pxPerSec = SPEED_DP_PER_SEC * resources.displayMetrics.density
        animator = ValueAnimator.ofFloat(from, to).apply {
            duration = ((to - from) / pxPerSec * 1000).toLong().coerceAtLeast(MIN_DURATION_MS)
            interpolator = LinearInterpolator()
            repeatCount = ValueAnimator.INFINITE
            addUpdateListener { scrollTo((it.animatedValue as Float).toInt(), 0) }
            start()
        }
    }

    /** Pauses scrolling where it is. */
    fun stop() {
        stopped = true
        animator?.pause()
    }

    /** Continues a paused scroll. */
    fun resume() {
        stopped = false
        animator?.resume()
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)
        if (w <= 0 || (!pendingStart && w == oldw) || (!pendingStart && animator == null)) return
        // A new width changes the run's distance; restart, keeping a stop() in force.
        val wasStopped = stopped
        startScroll()
        if (wasStopped) stop()
    }

    override fun onDetachedFromWindow() {
        animator?.cancel()
        animator = null
        super.onDetachedFromWindow()
    }

    private companion object {
        const val SPEED_DP_PER_SEC = 90f
        const val MIN_DURATION_MS = 1000L
    }
}
