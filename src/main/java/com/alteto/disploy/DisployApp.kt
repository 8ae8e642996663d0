/*
 * At application start, installs CrashReporter, then asks it to send pending crash reports.
 */
package com.alteto.disploy

import android.app.Application
import com.alteto.disploy.utils.CrashReporter

class DisployApp : Application() {
    override fun onCreate() {
        super.onCreate()
        CrashReporter.install(this)
        CrashReporter.sendPendingReportsAsync(this)
    }
}
