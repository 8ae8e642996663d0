package com.alteto.disploy

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.os.SystemClock
import android.view.View
import android.view.WindowManager
import com.alteto.disploy.data.model.GeneratePreviewResponse
import com.alteto.disploy.data.model.ScreenRefreshRequest
import com.alteto.disploy.data.network.NetworkClient
import com.alteto.disploy.databinding.ActivityMainBinding
import com.alteto.disploy.utils.AppLogger
import com.alteto.disploy.utils.DeviceUtils
import com.alteto.disploy.utils.DotsLoader
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * Launcher screen. Asks the server for this screen's content every [POLL_MS]: shows the pairing
 * code while the screen is unpaired and hands a paired screen's content to [PreviewActivity].
 * A failed request shows the error overlay and is retried after [RETRY_DELAY_MS].
 */
class MainActivity : Activity() {

    private lateinit var binding: ActivityMainBinding
    private lateinit var macId: String

    /** Main-thread scope; all state below is touched on the main thread only. */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private var dots: DotsLoader.Handle? = null
    private var pollJob: Job? = null
    private var countdownJob: Job? = null

    /** The code on screen and when (elapsedRealtime) its validity window began. */
    private var shownCode: String? = null
    private var codeShownAt = 0L

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
        binding = ActivityMainBinding.inflate(layoutInflater)
        setContentView(binding.root)
        dots = DotsLoader.start(arrayOf(binding.dot1, binding.dot2, binding.dot3))
        macId = DeviceUtils.getDeviceId(this)
        binding.btnRetry.setOnClickListener {
            binding.tvRetryStatus.setText(R.string.retrying)
            poll()
        }
        binding.btnDismiss.setOnClickListener { binding.layoutErrorOverlay.visibility = View.GONE }
        poll()
    }

    /**
     * (Re)starts the ask / handle / wait loop. The previous loop, with any request in flight, is
     * cancelled first, so requests never overlap.
     */
    private fun poll() {
        pollJob?.cancel()
        pollJob = scope.launch {
            while (true) {
                val response = try {
                    NetworkClient.apiService.generatePreview(ScreenRefreshRequest(macId))
                } catch (e: Exception) {
                    if (e is CancellationException) throw e
                    showError(e)
                    waitToRetry()
                    continue
                }
                binding.layoutErrorOverlay.visibility = View.GONE
                if (!handle(response)) return@launch
                delay(POLL_MS)
            }
        }
    }

    /** Applies one answer; false once the screen has moved on to [PreviewActivity]. */
    private fun handle(response: GeneratePreviewResponse): Boolean {
        val code = response.extractPairingCode()
        when {
            response.isPaired() && response.hasMedia() -> {
                AppLogger.i(TAG, "Paired — ${response.data?.size} item(s), opening preview")
                startActivity(
                    Intent(this, PreviewActivity::class.java)
                        .putExtra(PreviewActivity.EXTRA_RESPONSE, response)
                )
                finish()
                return false
            }
            response.isPaired() -> showCard(null, getString(R.string.no_content))
            code != null -> showCode(code)
            else -> AppLogger.w(TAG, "Neither paired nor a pairing code (status=${response.status})")
        }
        return true
    }

    /** Shows [code], (re)starting its validity window when it is new or the window has run out. */
    private fun showCode(code: String) {
        val now = SystemClock.elapsedRealtime()
        if (code != shownCode || now - codeShownAt >= CODE_VALIDITY_MS) {
            AppLogger.i(TAG, "Pairing code $code shown")
            shownCode = code
            codeShownAt = now
            showCard(code, "")
            countdownJob = scope.launch {
                while (true) {
                    val left = (CODE_VALIDITY_MS - (SystemClock.elapsedRealtime() - codeShownAt)).coerceAtLeast(0L)
                    val s = (left + 999) / 1000
                    binding.tvExpiry.text = getString(R.string.valid_for, s / 60, s % 60)
                    if (left == 0L) break
                    // Wake on the next whole-second boundary of the window.
                    delay((left - 1) % 1000 + 1)
                }
            }
        }
    }

    /** Replaces the loading dots with the code card; a null [code] hides the code line. */
    private fun showCard(code: String?, expiry: String) {
        countdownJob?.cancel()
        if (code == null) shownCode = null
        dots?.cancel(); dots = null
        binding.layoutLoading.visibility = View.GONE
        binding.layoutOtpContainer.visibility = View.VISIBLE
        binding.tvOtp.visibility = if (code == null) View.GONE else View.VISIBLE
        binding.tvOtp.text = code.orEmpty()
        binding.tvExpiry.text = expiry
    }

    private fun showError(e: Exception) {
        AppLogger.w(TAG, "GeneratePreview failed: ${e.message}", e)
        binding.tvErrorTitle.setText(R.string.error_title)
        binding.tvErrorMessage.text = e.message ?: e.javaClass.simpleName
        binding.layoutErrorOverlay.visibility = View.VISIBLE
        binding.btnRetry.requestFocus()
    }

    /** Counts down to the automatic retry, one status line a second. */
    private suspend fun waitToRetry() {
        for (s in RETRY_DELAY_MS / 1000 downTo 1) {
            binding.tvRetryStatus.text = "Retrying in $s s…"
            delay(1000)
        }
        binding.tvRetryStatus.setText(R.string.retrying)
    }

    override fun onDestroy() {
        scope.cancel()
        dots?.cancel(); dots = null
        super.onDestroy()
    }

    companion object {
        private const val TAG = "MainActivity"
        const val POLL_MS = 5_000L
        const val RETRY_DELAY_MS = 10_000L

        /** The pairing code's validity window; the server keeps a code for as long. */
        const val CODE_VALIDITY_MS = 10 * 60_000L
    }
}
