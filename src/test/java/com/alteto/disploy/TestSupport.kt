package com.alteto.disploy

import android.os.Looper
import android.view.View
import com.alteto.disploy.stubs.DeviceStandIn
import java.time.Duration
import org.robolectric.Shadows.shadowOf

/**
 * Runs the main looper in 20 ms steps, in step with real time so that network threads can answer,
 * letting the device stand-in serve [root]'s surfaces and pages, until [done] holds or [timeoutMs] passes.
 */
internal fun runUntil(timeoutMs: Long = 15_000, root: (() -> View?)? = null, done: () -> Boolean): Boolean {
    val end = System.currentTimeMillis() + timeoutMs
    while (System.currentTimeMillis() < end) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        root?.invoke()?.let { DeviceStandIn.drive(it) }
        if (done()) return true
        Thread.sleep(5)
    }
    return done()
}
