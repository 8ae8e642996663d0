package com.alteto.disploy.utils

import android.util.Log

/**
 * App-wide logging: every line goes to logcat and to [CrashLogBuffer], so a crash report
 * carries the last 5 minutes of log.
 */
object AppLogger {

    fun d(tag: String, message: String, throwable: Throwable? = null) = log(Log.DEBUG, "D", tag, message, throwable)

    fun i(tag: String, message: String, throwable: Throwable? = null) = log(Log.INFO, "I", tag, message, throwable)

    fun w(tag: String, message: String, throwable: Throwable? = null) = log(Log.WARN, "W", tag, message, throwable)

    fun e(tag: String, message: String, throwable: Throwable? = null) = log(Log.ERROR, "E", tag, message, throwable)

    private fun log(priority: Int, level: String, tag: String, message: String, throwable: Throwable?) {
        Log.println(priority, tag, if (throwable == null) message else message + '\n' + Log.getStackTraceString(throwable))
        CrashLogBuffer.add(level, tag, message, throwable)
    }
}
