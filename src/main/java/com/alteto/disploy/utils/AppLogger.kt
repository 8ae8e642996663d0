package com.alteto.disploy.utils

import android.util.Log

/**
 * App-wide logging: every line goes to logcat and to [CrashLogBuffer], so a crash report
 * carries the last 5 minutes of log.
 */
object AppLogger {

    fun d(tag: String, message: String, throwable: Throwable? = null) {
        Log.d(tag, message, throwable)
        CrashLogBuffer.add("D", tag, message, throwable)
    }

    fun i(tag: String, message: String, throwable: Throwable? = null) {
        Log.i(tag, message, throwable)
        CrashLogBuffer.add("I", tag, message, throwable)
    }

    fun w(tag: String, message: String, throwable: Throwable? = null) {
        Log.w(tag, message, throwable)
        CrashLogBuffer.add("W", tag, message, throwable)
    }

    fun e(tag: String, message: String, throwable: Throwable? = null) {
        Log.e(tag, message, throwable)
        CrashLogBuffer.add("E", tag, message, throwable)
    }
}
