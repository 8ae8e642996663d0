package com.alteto.disploy.utils

import android.os.Handler
import android.os.Looper
import android.view.View

/**
 * Loader dots: one dot at a time is lit (full alpha, scaled up) in turn, every [STEP_MS].
 */
object DotsLoader {

    private const val STEP_MS = 300L
    private const val DIM_ALPHA = 0.3f
    private const val LIT_SCALE = 1.3f

    /** Starts animating [views] on the main thread; the returned [Handle] controls it. */
    fun start(views: Array<View>): Handle = Handle(views).also { it.resume() }

    class Handle internal constructor(private val views: Array<View>) {
        private val handler = Handler(Looper.getMainLooper())
        private var step = 0
        private var running = false
        private var cancelled = false

        private val tick = object : Runnable {
            override fun run() {
                views.forEachIndexed { i, v ->
                    val lit = i == step % views.size
                    v.alpha = if (lit) 1f else DIM_ALPHA
                    v.scaleX = if (lit) LIT_SCALE else 1f
                    v.scaleY = v.scaleX
                }
                step++
                handler.postDelayed(this, STEP_MS)
            }
        }

        /** Stops stepping; the dots keep their current look. */
        fun pause() {
            running = false
            handler.removeCallbacks(tick)
        }

        /** Continues stepping; no effect after [cancel]. */
        fun resume() {
            if (cancelled || running) return
            running = true
            handler.post(tick)
        }

        /** Stops for good. */
        fun cancel() {
            cancelled = true
            pause()
        }
    }
}
