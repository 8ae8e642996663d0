/*
 * Builds one PreviewHistoryRequest per played item on the caller's thread and posts it on an
 * IO-dispatcher scope. Missing media ids are sent as 0. Each record carries two timestamps: the
 * call time and the process start time. The start time is computed once and reused for every
 * record.
 */
package com.alteto.disploy.data.network

import android.os.Process
import android.os.SystemClock
import com.alteto.disploy.data.model.MediaItem
import com.alteto.disploy.data.model.PreviewHistoryRequest
import com.alteto.disploy.utils.AppLogger
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/** Reports each played item to the server in the background; a failure is logged, never thrown. */
object PreviewHistory {
    private const val TAG = "PreviewHistory"
    /**
     * There is no zone in this pattern, so times are written in the formatter's default time zone.
     */
    private const val DATE_PATTERN = "yyyy-MM-dd'T'HH:mm:ss"

    /**
     * With a SupervisorJob, one failed post does not cancel the scope or the other posts.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** The app's (process's) start time, as sent to the server. */
    private val systemStartTime: String =
        format(Date(System.currentTimeMillis() - (SystemClock.elapsedRealtime() - Process.getStartElapsedRealtime())))

    /** Posts a history record for [item] without blocking the caller. */
    fun recordItem(macId: String, item: MediaItem, previewType: String, sectionId: Int = 0) {
        // The request is built before launching, so currentSystemDateTime is the time of the call
        // rather than the time of sending.
        val request = PreviewHistoryRequest(
            mediaTypeId = item.mediaTypeId ?: 0,
            mediaId = item.mediaId ?: 0,
            currentSystemDateTime = format(Date()),
            macId = macId,
            previewType = previewType,
            systemStartTime = systemStartTime,
            sectionId = sectionId
        )
        scope.launch {
            try {
                val response = NetworkClient.apiService.savePreviewHistory(request)
                // A null status is logged the same way as a false one.
                if (response.status != true) {
                    AppLogger.w(TAG, "history for media ${request.mediaId} not saved (status=${response.status})")
                }
            } catch (e: Exception) {
                AppLogger.w(TAG, "history for media ${request.mediaId} failed: ${e.message}", e)
            }
        }
    }

    /**
     * SimpleDateFormat is not thread-safe, so each call creates its own formatter instead of
     * sharing one.
     */
    private fun format(date: Date): String = SimpleDateFormat(DATE_PATTERN, Locale.US).format(date)
}
