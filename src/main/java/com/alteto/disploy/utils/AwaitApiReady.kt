/*
 * Suspends until apiReady completes, rethrowing any exception it completed with.
 */
package com.alteto.disploy.utils

import kotlinx.coroutines.CompletableDeferred

internal suspend fun awaitApiReady(apiReady: CompletableDeferred<Unit>) {
    apiReady.await()
}
