package com.alteto.disploy

import android.app.Activity
import android.os.Bundle
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import com.alteto.disploy.data.model.GeneratePreviewResponse
import com.alteto.disploy.data.model.ScreenOperatingHours
import com.alteto.disploy.databinding.ActivityPreviewBinding
import com.alteto.disploy.utils.AppLogger
import com.alteto.disploy.utils.DeviceUtils
import com.alteto.disploy.utils.SectionController
import java.time.DateTimeException
import java.time.LocalTime
import java.time.ZoneId
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Plays the paired screen's content, handed over by [MainActivity] in [EXTRA_RESPONSE], full
 * screen in one [SectionController], and blanks it outside the screen's operating hours.
 */
class PreviewActivity : Activity() {

    private lateinit var binding: ActivityPreviewBinding
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var section: SectionController? = null

    @Suppress("DEPRECATION")
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityPreviewBinding.inflate(layoutInflater)
        setContentView(binding.root)
        val response = intent.getSerializableExtra(EXTRA_RESPONSE) as? GeneratePreviewResponse
        if (response == null || !response.hasMedia()) {
            AppLogger.w(TAG, "No media to play")
            binding.layoutError.visibility = View.VISIBLE
            binding.tvErrorMsg.setText(R.string.no_content)
            return
        }
        // Posted so the section is sized from the laid-out composition root.
        binding.compositionRoot.post { if (!isDestroyed) start(response) }
    }

    private fun start(response: GeneratePreviewResponse) {
        val root = binding.compositionRoot
        val w = root.width.takeIf { it > 0 } ?: resources.displayMetrics.widthPixels
        val h = root.height.takeIf { it > 0 } ?: resources.displayMetrics.heightPixels
        val s = SectionController(
            this, root, w.toFloat(), h.toFloat(), label = "S1", userId = response.userId ?: 0,
            macId = DeviceUtils.getDeviceId(this), previewType = "Asset"
        )
        section = s
        s.setPlaylist(response.data.orEmpty())
        // Before start: the one section opens on a web-YouTube item or not.
        val first = s.playlist.firstOrNull()
        val webYouTube = first != null &&
                SectionController.detectKind(first) == SectionController.MediaKind.YOUTUBE
        SectionController.expectWebYouTubeSections(if (webYouTube) 1 else 0)
        val hours = response.myScreenOperatingHours.orEmpty()
        if (hours.isEmpty()) s.start() else scope.launch {
            val zone = zoneOf(response.screenTimeZoneName())
            // Outside the hours nothing starts; the first item plays once they begin.
            var started = false
            while (true) {
                val on = isWithinHours(hours, LocalTime.now(zone))
                setScreenOn(on)
                if (on && !started) { started = true; s.start() }
                delay(HOURS_CHECK_MS)
            }
        }
    }

    /** Shows or blanks the content; acts only on a change. */
    private fun setScreenOn(on: Boolean) {
        val off = binding.screenOffOverlay.visibility == View.VISIBLE
        if (on && off) {
            AppLogger.i(TAG, "Inside operating hours — screen on")
            binding.screenOffOverlay.visibility = View.GONE
            section?.resume()
        } else if (!on && !off) {
            AppLogger.i(TAG, "Outside operating hours — screen off")
            binding.screenOffOverlay.visibility = View.VISIBLE
            section?.pause()
        }
    }

    /** Mouse wheel scrolls a web item. */
    override fun onGenericMotionEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_SCROLL &&
            section?.scrollWeb(event.getAxisValue(MotionEvent.AXIS_VSCROLL)) == true
        ) return true
        return super.onGenericMotionEvent(event)
    }

    /** Remote up / down scroll a web item; up is +1 tick, the wheel's sign. */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val ticks = when (keyCode) {
            KeyEvent.KEYCODE_DPAD_UP, KeyEvent.KEYCODE_PAGE_UP -> 1f
            KeyEvent.KEYCODE_DPAD_DOWN, KeyEvent.KEYCODE_PAGE_DOWN -> -1f
            else -> 0f
        }
        if (ticks != 0f && section?.scrollWeb(ticks) == true) return true
        return super.onKeyDown(keyCode, event)
    }

    override fun onPause() {
        super.onPause()
        section?.pause()
    }

    override fun onResume() {
        super.onResume()
        if (binding.screenOffOverlay.visibility != View.VISIBLE) section?.resume()
    }

    override fun onDestroy() {
        scope.cancel()
        section?.release()
        section = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "PreviewActivity"
        const val EXTRA_RESPONSE = "response"
        private const val HOURS_CHECK_MS = 60_000L

        private fun zoneOf(name: String?): ZoneId = try {
            name?.let { ZoneId.of(it) } ?: ZoneId.systemDefault()
        } catch (e: DateTimeException) {
            AppLogger.w(TAG, "Invalid time zone '$name' — using ${ZoneId.systemDefault()}")
            ZoneId.systemDefault()
        }

        /**
         * True when [now] falls inside any row, start inclusive and end exclusive. An end at or
         * before the start runs overnight (equal = all day). Rows that can't be parsed are skipped.
         */
        internal fun isWithinHours(hours: List<ScreenOperatingHours>, now: LocalTime): Boolean =
            hours.any { row ->
                val start = timeOfDay(row.startTime)
                val end = timeOfDay(row.endTime)
                when {
                    start == null || end == null -> {
                        AppLogger.w(TAG, "Skipping unreadable operating hours ${row.startTime}–${row.endTime}")
                        false
                    }
                    end > start -> now >= start && now < end
                    else -> now >= start || now < end
                }
            }

        /** "HH:mm", "HH:mm:ss" or an ISO date-time, of which only the time of day counts. */
        private fun timeOfDay(s: String?): LocalTime? = try {
            s?.trim()?.substringAfter('T')?.let { LocalTime.parse(it) }
        } catch (e: DateTimeException) {
            null
        }
    }
}
