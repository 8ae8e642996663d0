package com.alteto.disploy.utils

import com.alteto.disploy.data.model.MediaItem
import com.alteto.disploy.data.network.NetworkClient

/**
 * URLs of embedded app pages served by the signage server.
 */
object EmbeddedApp {

    /** The server's embed page for [item], or null when its ids or [userId] are missing. */
    fun urlFor(item: MediaItem, userId: Int): String? {
        val typeId = item.mediaTypeId?.takeIf { it > 0 } ?: return null
        val mediaId = item.mediaId?.takeIf { it > 0 } ?: return null
        if (userId <= 0) return null
        return NetworkClient.baseUrl + "apps/embed?mediaTypeID=$typeId&mediaID=$mediaId&userID=$userId"
    }

    /** [url] with a "_ts=<millis>" query parameter so every load bypasses caches. */
    fun freshDocumentUrl(url: String): String {
        // The parameter goes before any #fragment.
        val base = url.substringBefore('#')
        val fragment = url.substring(base.length)
        val sep = if ('?' in base) "&" else "?"
        return base + sep + "_ts=" + System.currentTimeMillis() + fragment
    }
}
