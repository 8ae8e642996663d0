package com.alteto.disploy.utils

import java.io.File
import java.util.Properties
import javax.activation.DataHandler
import javax.activation.FileDataSource
import javax.mail.Authenticator
import javax.mail.Message
import javax.mail.PasswordAuthentication
import javax.mail.Session
import javax.mail.Transport
import javax.mail.internet.InternetAddress
import javax.mail.internet.MimeBodyPart
import javax.mail.internet.MimeMessage
import javax.mail.internet.MimeMultipart

/**
 * Sends a crash report (subject + body + attached .txt file) to
 * [CrashReportConfig.RECIPIENTS] over SMTP.
 *
 * This does network I/O and must be called off the main thread
 * (CrashReporter.sendPendingReportsAsync() runs it on a background thread).
 */
object CrashMailer {

    private const val TAG = "CrashMailer"

    /**
     * Attempts to send [attachment] (the crash report file) with [subject]
     * and [body].
     *
     * @return `true` if the mail server accepted the message (safe to delete
     * the local file), `false` if it was not sent (caller should keep the
     * file on disk so it can be retried later).
     */
    fun send(subject: String, body: String, attachment: File): Boolean {
        // Returning false keeps the report on disk, because the caller deletes the file only on
        // true.
        if (!CrashReportConfig.isConfigured()) {
            AppLogger.w(TAG, "Not configured — skipping send, report kept on disk")
            return false
        }
        return try {
            val props = Properties().apply {
                put("mail.smtp.host", CrashReportConfig.SMTP_HOST)
                put("mail.smtp.port", CrashReportConfig.SMTP_PORT.toString())
                put("mail.smtp.auth", "true")
                // Connect, read and write timeouts are 30 s each, in milliseconds. Without them a
                // dead network could hold the sender thread indefinitely.
                put("mail.smtp.connectiontimeout", "30000")
                put("mail.smtp.timeout", "30000")
                put("mail.smtp.writetimeout", "30000")
                // STARTTLS upgrades a plain connection (port 587). SSL opens with TLS from the
                // start (port 465). SMTP_PORT must match whichever one is enabled.
                if (CrashReportConfig.SMTP_USE_STARTTLS) {
                    put("mail.smtp.starttls.enable", "true")
                }
                if (CrashReportConfig.SMTP_USE_SSL) {
                    put("mail.smtp.ssl.enable", "true")
                    put("mail.smtp.ssl.checkserveridentity", "true")
                }
            }

            // The session calls this authenticator only because mail.smtp.auth is "true".
            val session = Session.getInstance(props, object : Authenticator() {
                override fun getPasswordAuthentication(): PasswordAuthentication =
                    PasswordAuthentication(CrashReportConfig.SENDER_EMAIL, CrashReportConfig.SENDER_PASSWORD)
            })

            val message = MimeMessage(session).apply {
                setFrom(InternetAddress(CrashReportConfig.SENDER_EMAIL, CrashReportConfig.SENDER_NAME))
                CrashReportConfig.RECIPIENTS.forEach { to ->
                    addRecipient(Message.RecipientType.TO, InternetAddress(to))
                }
                this.subject = subject
            }

            // Body part (plain text)
            val textPart = MimeBodyPart().apply { setText(body) }

            // Attachment part (the crash report file itself)
            val attachmentPart = MimeBodyPart().apply {
                dataHandler = DataHandler(FileDataSource(attachment))
                fileName = attachment.name
            }

            val multipart = MimeMultipart().apply {
                // The text part goes first so mail clients show it as the message body and the
                // file as an attachment.
                addBodyPart(textPart)
                addBodyPart(attachmentPart)
            }
            message.setContent(multipart)

            Transport.send(message)
            AppLogger.i(TAG, "Crash report emailed: ${attachment.name}")
            true
        } catch (t: Throwable) {
            AppLogger.e(TAG, "Failed to email crash report: ${t.message}", t)
            false
        }
    }
}
