package com.alteto.disploy.utils

import kotlinx.coroutines.delay

/**
 * Returns one permit to the shared decoderGate, so call this exactly once for each permit taken.
 */
internal suspend fun releaseDecoderSlot(label: String) {
    try {
        delay(0)
    } finally {
        // The permit is returned even when this coroutine fails or is cancelled.
        SectionController.decoderGate.release()
        AppLogger.d("SectionController", "[$label] permit released (avail now ${SectionController.decoderGate.availablePermits})")
    }
}
