package com.alteto.disploy.utils

import android.content.Context
import android.os.Build
import android.util.Log
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Global uncaught-exception handler: captures stack traces for FATAL crashes
 * (any [Throwable] that would otherwise kill the process), saves them to disk
 * with full device info, and e-mails them later via [sendPendingReportsAsync].
 *
 * - Files are written to `app.getFilesDir()/crash_reports/`.
 * - Name: `crash_<device_mac>_<yyyyMMdd-HHmmss>.txt`
 * - New files are only written when a runtime crash occurs.
 * - [sendPendingReportsAsync] e-mails all PENDING files in that directory (at
 *   most [CrashReportConfig.MAX_PENDING_REPORTS] most recent kept on disk).
 *   Successfully sent files are deleted; files that fail to send (e.g. no
 *   network) are kept and retried on the next call.
 *
 * SAFETY GUARANTEES:
 *   1. The install() handler NEVER swallows/breaks the original crash: it
 *      always chains to whatever handler was installed before it, at the end,
 *      whether writing the report succeeded or not.
 *   2. Report writing and sending are wrapped in runCatching/try-catch — a
 *      failure in the crash-report code itself (e.g. disk full, permission
 *      denied) can never crash the app while it is handling a crash.
 *   3. Sending pending reports always happens on a background thread, never
 *      the main/UI thread, since it is network I/O.
 */
object CrashReporter {

    private const val TAG = "CrashReporter"
    private const val DIR = "crash_reports"

    @Volatile
    private var appContext: Context? = null
    private var previousHandler: Thread.UncaughtExceptionHandler? = null

    /**
     * Install the global uncaught-exception handler. Chains to the previously
     * installed handler so crash reporting never swallows the original crash.
     */
    fun install(context: Context) {
        appContext = context.applicationContext
        // The old handler is captured before it is replaced so the crash can be handed on to it.
        // When none was set this is null and nothing is chained.
        previousHandler = Thread.getDefaultUncaughtExceptionHandler()
        Thread.setDefaultUncaughtExceptionHandler { thread, throwable ->
            // Best-effort: never let our own reporting code mask/replace the
            // original crash, and never let an error here stop the chain below.
            runCatching { writeReport(thread, throwable) }
            // ALWAYS call the previous handler (normally the default one that
            // shows the "app has stopped" dialog / kills the process).
            previousHandler?.uncaughtException(thread, throwable)
        }
    }

    /**
     * Sends every pending crash report in background. Never blocks, never
     * touches the UI, never crashes the app even if e-mailing fails entirely
     * or the network is fully unavailable.
     */
    fun sendPendingReportsAsync(context: Context) {
        val ctx = context.applicationContext
        Thread {
            try {
                val dir = File(ctx.filesDir, DIR)
                if (!dir.isDirectory) return@Thread
                // The list is sorted oldest first by modification time. prune() relies on this
                // order to delete the oldest reports.
                val pending = dir.listFiles { f -> f.isFile && f.name.endsWith(".txt") }
                    ?.sortedBy { it.lastModified() }
                    ?: return@Thread
                if (pending.isEmpty()) return@Thread

                // Keep local disk bounded — trim oldest reports beyond the cap
                // before attempting any network send at all.
                prune(pending)

                if (!CrashReportConfig.isConfigured()) {
                    // Not a failure — the mailer simply hasn't been configured
                    // yet. Reports stay on disk until it is.
                    AppLogger.w(TAG, "${pending.size} pending crash report(s) held — mailer not configured yet")
                    return@Thread
                }

                // Sends run one at a time. A failed send leaves that file in place and moves on,
                // so one bad report does not block the rest.
                for (file in pending) {
                    // Pruned files are still in the list but no longer on disk.
                    if (!file.exists()) continue
                    // If the name does not match the expected pattern, the subject says "unknown".
                    val mac = extractMac(file.name)
                    val subject = "Disploy crash — $mac"
                    val body = "A Disploy screen crashed.\n\n" +
                            "MAC ID: $mac\n\n" +
                            "The full crash log (last 5 minutes) and TV OS details are attached."
                    if (CrashMailer.send(subject, body, file)) {
                        file.delete()
                    }
                    // else: leave file in place for a later retry.
                }
            } catch (t: Throwable) {
                AppLogger.e(TAG, "Pending crash report send failed: ${t.message}", t)
            }
        }.apply {
            // Daemon, so a slow or hung send never keeps the process alive at exit.
            isDaemon = true
            name = "crash-report-sender"
            start()
        }
    }

    // ── internals ──────────────────────────────────────────────────────────

    private fun writeReport(thread: Thread, throwable: Throwable) {
        // appContext is null before install(), and a crash at that point writes no report.
        val ctx = appContext ?: return
        val now = System.currentTimeMillis()
        val mac = safe { DeviceUtils.getDeviceId(ctx) } ?: "unknown"
        // The id becomes part of a file name. Anything other than letters, digits, '.', '_' or '-'
        // becomes '_', e.g. "AA:BB:CC" -> "AA_BB_CC".
        val safeMac = mac.replace(Regex("[^A-Za-z0-9._-]"), "_")
        // The stamp has one-second resolution. Two crashes in the same second give the same file
        // name, and writeText replaces the earlier file.
        val fileStamp = SimpleDateFormat("yyyyMMdd-HHmmss", Locale.US).format(Date(now))

        val report = buildString {
            append(header(ctx, mac, atMs = now))
            append("\n\n").append("===== FATAL EXCEPTION =====\n")
            append("Thread: ").append(thread.name).append('\n')
            append(Log.getStackTraceString(throwable))
            append("\n").append("===== LAST 5 MINUTES OF LOGS =====\n")
            // snapshot() evicts first, so only lines from the 5 minutes before the crash are
            // included.
            append(CrashLogBuffer.snapshot())
            append('\n')
        }

        // mkdirs() returns false when the directory already exists. That result is ignored; a real
        // failure surfaces as an exception from writeText.
        val dir = File(ctx.filesDir, DIR).apply { mkdirs() }
        val file = File(dir, "crash_${safeMac}_$fileStamp.txt")
        file.writeText(report)
    }

    private fun header(ctx: Context, mac: String, atMs: Long): String {
        // Fresh SimpleDateFormat per call: SimpleDateFormat is not thread-safe.
        val whenText = SimpleDateFormat("yyyy-MM-dd HH:mm:ss z", Locale.US).format(Date(atMs))
        return buildString {
            append("Disploy Crash Report\n")
            append("Time         : ").append(whenText).append('\n')
            append("MAC ID       : ").append(mac).append('\n')
            append("OS           : ").append(safe { DeviceUtils.getOs() } ?: "unknown").append('\n')
            append("Android      : ").append(Build.VERSION.RELEASE)
                .append(" (SDK ").append(Build.VERSION.SDK_INT).append(")\n")
            append("Manufacturer : ").append(Build.MANUFACTURER).append('\n')
            append("Brand        : ").append(Build.BRAND).append('\n')
            append("Model        : ").append(Build.MODEL).append('\n')
            append("Device       : ").append(Build.DEVICE).append('\n')
            append("Product      : ").append(Build.PRODUCT).append('\n')
            append("App Version  : ").append(safe { DeviceUtils.getAppVersion(ctx) } ?: "unknown").append('\n')
            append("Details      : ").append(safe { DeviceUtils.getScreenDetails() } ?: "unknown")
        }
    }

    /** Deletes the oldest reports beyond [CrashReportConfig.MAX_PENDING_REPORTS] so disk usage stays bounded. */
    private fun prune(reports: List<File>) {
        // For example, 23 pending with a cap of 20 gives overflow 3, so the three oldest are
        // deleted. The caller's list is not shortened, hence the exists() check in the send loop.
        val overflow = reports.size - CrashReportConfig.MAX_PENDING_REPORTS
        if (overflow <= 0) return
        reports.take(overflow).forEach { it.delete() }
    }

    /** Extracts the MAC portion back out of `crash_<mac>_<timestamp>.txt` for the email subject line. */
    private fun extractMac(fileName: String): String {
        // The greedy (.+) runs to the last '_' before the timestamp, so ids containing underscores
        // survive intact: "crash_a_b_12345678-123456.txt" -> "a_b".
        val match = Regex("""^crash_(.+)_\d{8}-\d{6}\.txt$""").find(fileName)
        return match?.groupValues?.get(1) ?: "unknown"
    }

    /**
     * Any exception from a device query becomes null, so one failing field still leaves the rest
     * of the report intact.
     */
    private inline fun <T> safe(block: () -> T): T? = runCatching(block).getOrNull()
}
