/*
 * Gson body for one preview-history record: the media, the device macId and the preview and start
 * times. The ids default to 0 and isDefaultAsset to false when a caller leaves them out.
 */
package com.alteto.disploy.data.model

import com.google.gson.annotations.SerializedName

data class PreviewHistoryRequest(
    @SerializedName("mediaTypeID") val mediaTypeId: Int = 0,
    @SerializedName("mediaID") val mediaId: Int = 0,
    @SerializedName("isDefaultAsset") val isDefaultAsset: Boolean = false,
    @SerializedName("currentSystemDateTime") val currentSystemDateTime: String,
    @SerializedName("macid") val macId: String,
    @SerializedName("previewType") val previewType: String,
    @SerializedName("systemStartTime") val systemStartTime: String,
    @SerializedName("mainID") val mainId: Int = 0,
    @SerializedName("sectionID") val sectionId: Int = 0
)
