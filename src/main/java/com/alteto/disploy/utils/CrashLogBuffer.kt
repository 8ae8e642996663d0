package com.alteto.disploy.utils

import android.util.Log
import java.text.SimpleDateFormat
import java.util.ArrayDeque
import java.util.Date
import java.util.Locale

/**
 * Keeps a rolling in-memory record of log messages so the LAST 5 minutes can
 * be attached to a crash report.
 *
 * Lines are recorded through [add]. On a fatal crash, [CrashReporter] grabs
 * [snapshot] and writes it to the crash report file. Only the last 5 minutes
 * are kept, and the buffer is hard-capped at [MAX_ENTRIES] so logging can
 * never grow memory without bound.
 */
object CrashLogBuffer {

    private const val WINDOW_MS = 5 * 60 * 1000L
    private const val MAX_ENTRIES = 5000

    // Only used inside the synchronized methods below.
    private val stamp = SimpleDateFormat("HH:mm:ss.SSS", Locale.US)

    private class Entry(val atMs: Long, val text: String)

    private val entries = ArrayDeque<Entry>()

    @Synchronized
    fun add(level: String, tag: String, message: String, throwable: Throwable? = null) {
        val now = System.currentTimeMillis()
        val text = buildString {
            append(stamp.format(Date(now)))
            append(' ').append(level).append('/').append(tag).append(": ").append(message)
            if (throwable != null) append('\n').append(Log.getStackTraceString(throwable).trimEnd())
        }
        entries.addLast(Entry(now, text))
        evict(now)
    }

    /** Returns the last 5 minutes of buffered log lines, oldest first. */
    @Synchronized
    fun snapshot(): String {
        // Evicting before reading keeps lines older than 5 minutes out of a snapshot taken long
        // after the last add().
        evict(System.currentTimeMillis())
        return entries.joinToString("\n") { it.text }
    }

    private fun evict(now: Long) {
        val cutoff = now - WINDOW_MS
        // New entries go on the tail, so the oldest sit at the head. The loop stops at the first
        // entry still inside the window.
        while (entries.isNotEmpty() && entries.peekFirst()!!.atMs < cutoff) {
            entries.removeFirst()
        }
        // The count cap applies after the time cut. A burst of more than 5000 lines within 5
        // minutes keeps only the newest 5000.
        while (entries.size > MAX_ENTRIES) {
            entries.removeFirst()
        }
    }
}
