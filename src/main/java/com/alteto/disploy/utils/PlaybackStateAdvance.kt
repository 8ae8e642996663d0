/*
 * Advances the section only if the scope is active, the controller unreleased, and the token
 * current.
 */
package com.alteto.disploy.utils

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.isActive
import kotlinx.coroutines.delay

internal suspend fun SectionController.advanceOnPlaybackStateChanged(scope: CoroutineScope, token: Int) {
    delay(0)
    if (scope.isActive && !released && token == playToken) advance()
}
