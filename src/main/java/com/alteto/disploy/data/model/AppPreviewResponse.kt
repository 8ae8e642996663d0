package com.alteto.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * The app preview JSON; apps is null when the JSON omits it.
 */
data class AppPreviewResponse(
    @SerializedName("apps") val apps: AppPreviewDetails? = null
)

/**
 * url is the bare YouTube URL and hlsUrl an optional HLS stream; a null isMute leaves the item's
 * own setting in force.
 */
data class AppPreviewDetails(
    @SerializedName("url") val url: String? = null,
    @SerializedName("hlsUrl") val hlsUrl: String? = null,
    @SerializedName("isMute") val isMute: Boolean? = null
)
