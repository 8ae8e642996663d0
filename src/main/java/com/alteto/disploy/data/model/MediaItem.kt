package com.alteto.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * One playlist entry. fileType carries the file URL (a text item's text) and apps the app URL; a
 * null orientation means landscape and a null resolutionName means Fit. JSON keys come from
 * SerializedName.
 */
data class MediaItem(
    @SerializedName("mediaID") val mediaId: Int? = null,
    @SerializedName("mediaTypeID") val mediaTypeId: Int? = null,
    @SerializedName("mediaType") val mediaType: String? = null,
    @SerializedName("fileType") val fileType: String? = null,
    @SerializedName("apps") val apps: String? = null,
    @SerializedName("durationInSecond") val durationInSecond: Double? = null,
    @SerializedName("isMute") val isMute: Boolean = false,
    @SerializedName("isScroll") val isScroll: Boolean = false,
    @SerializedName("orientation") val orientation: String? = null,
    @SerializedName("resolutionName") val resolutionName: String? = null,
    @SerializedName("timeZoneName") val timeZoneName: String? = null,
    @SerializedName("isDirectYouTubeApp") val isDirectYouTubeApp: Boolean = false
) : Serializable
