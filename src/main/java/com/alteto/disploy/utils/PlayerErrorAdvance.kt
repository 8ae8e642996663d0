package com.alteto.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun SectionController.advanceOnPlayerError(scope: CoroutineScope, token: Int) {
    // Wait 3s after a player error, then move on to the next media.
    delay(3_000)
    // Check again after the wait, since a newer play or a release may have happened during it.
    if (!scope.isActive || released || token != playToken) return
    advance()
}
