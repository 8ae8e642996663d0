package com.alteto.disploy.utils

import kotlinx.coroutines.CompletableDeferred

/**
 * Suspends until [playing] has been completed.
 */
internal suspend fun awaitPlaying(playing: CompletableDeferred<Unit>) {
    // If playing completed exceptionally, await rethrows that exception to the caller.
    playing.await()
}
