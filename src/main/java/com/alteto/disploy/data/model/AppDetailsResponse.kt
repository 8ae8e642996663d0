package com.alteto.disploy.data.model

import com.google.gson.annotations.SerializedName

/**
 * data holds the URL of the app's preview JSON, or null when the server has none.
 */
data class AppDetailsResponse(
    @SerializedName("data") val data: String? = null
)
