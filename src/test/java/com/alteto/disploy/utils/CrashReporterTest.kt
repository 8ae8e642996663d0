/*
 * Checks the crash path that DisployApp.onCreate is expected to set up. A throwable given to the
 * default handler should be written to a report under filesDir/crash_reports and then passed on to
 * the handler that was set before. Pending reports should be pruned, and kept when sending fails.
 * Each test waits for every "crash-report-sender" thread, so none is running while the folder is
 * read.
 */
package com.alteto.disploy.utils

import com.alteto.disploy.DisployApp
import java.io.File
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class CrashReporterTest {
    /**
     * Read when each test instance is built, before onCreate replaces the default handler, so
     * restore puts back the runner's own handler.
     */
    private val original = Thread.getDefaultUncaughtExceptionHandler()
    private val app = RuntimeEnvironment.getApplication() as DisployApp
    private val dir = File(app.filesDir, "crash_reports")

    @After
    fun restore() = Thread.setDefaultUncaughtExceptionHandler(original)

    /** Waits (bounded) for every report sender to finish. */
    private fun joinSenders() = Thread.getAllStackTraces().keys.filter { it.name == "crash-report-sender" }
        .forEach { it.join(60_000); assertFalse("sender still running", it.isAlive) }

    @Test
    fun crashIsWrittenWithHeaderTraceAndLogThenHandedOn() {
        val handed = mutableListOf<Throwable>()
        // Set before onCreate so that the app's handler finds this one as the handler to pass
        // crashes on to.
        Thread.setDefaultUncaughtExceptionHandler { _, e -> handed += e }
        app.onCreate()
        joinSenders()
        AppLogger.i("CrashTest", "line before the crash")
        val boom = IllegalStateException("boom 42")
        Thread.getDefaultUncaughtExceptionHandler()!!.uncaughtException(Thread.currentThread(), boom)

        assertEquals(listOf<Throwable>(boom), handed)
        val file = dir.listFiles()!!.single()
        assertTrue(file.name, Regex("""crash_[A-Za-z0-9._-]+_\d{8}-\d{6}\.txt""").matches(file.name))
        val text = file.readText()
        for (part in listOf("MAC ID", "IllegalStateException: boom 42", "I/CrashTest: line before the crash"))
            assertTrue(part, part in text)
    }

    @Test
    fun pendingReportsArePrunedToNewest20AndKeptWhenSendingFails() {
        joinSenders()
        dir.mkdirs()
        val now = System.currentTimeMillis()
        // Name order is the reverse of age: r00 is the newest.
        (0 until 23).forEach { i ->
            File(dir, "crash_AA_20240101-0000%02d.txt".format(i)).apply { writeText("r$i"); setLastModified(now - i * 10_000L) }
        }
        app.onCreate()   // sends pending reports; the SMTP host is this machine (test hosts file), where none listens
        joinSenders()
        assertTrue("Failed to email crash report" in CrashLogBuffer.snapshot())
        // The three oldest reports, r20 to r22 (200 to 220 s old), are deleted and the 20 newest
        // remain, although none of them could be sent.
        assertEquals((0 until 20).map { "crash_AA_20240101-0000%02d.txt".format(it) }, dir.list()!!.sorted())
    }
}
