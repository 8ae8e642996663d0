package com.alteto.disploy.utils

/**
 * ── Crash-report e-mail configuration ─────────────────────────────────────────
 *
 * Used by [CrashMailer] to send the crash report files produced by
 * [CrashReporter]. Always mail through a dedicated sender account, NOT a
 * real Gmail password.
 *
 * With Gmail you CANNOT use your normal login password — generate an
 * "App Password" first (requires 2-Step Verification on that account).
 *
 * Leaving RECIPIENTS as an empty list or SENDER_PASSWORD blank disables
 * sending — crash reports are still written to disk (see CrashReporter),
 * they're just queued until a mailer is configured.
 */
object CrashReportConfig {

    val RECIPIENTS: List<String> = listOf("crash-reports@mail.example")
    const val SMTP_HOST = "smtp.gmail.com"
    const val SMTP_PORT = 587
    const val SMTP_USE_STARTTLS = true      // port 587 -> STARTTLS
    const val SMTP_USE_SSL = false          // port 465 -> SSL instead (set SMTP_PORT = 465 too)
    const val SENDER_EMAIL = "crash-sender@mail.example"
    const val SENDER_PASSWORD = "YOUR_SMTP_APP_PASSWORD"    // Google "App Password" if MFA is on

    const val SENDER_NAME = "Disploy Crash Reporter"

    /** Maximum pending (undelivered) crash reports kept on disk; oldest are pruned first. */
    const val MAX_PENDING_REPORTS = 20

    /**
     * Only blankness is checked, not the values' contents. If any check fails, CrashMailer.send
     * returns false and CrashReporter keeps reports on disk.
     */
    fun isConfigured(): Boolean =
        RECIPIENTS.isNotEmpty() &&
                SMTP_HOST.isNotBlank() &&
                SENDER_EMAIL.isNotBlank() &&
                SENDER_PASSWORD.isNotBlank()
}
