/*
 * Gson reply to a preview-history post; status stays null when the JSON has no status key.
 */
package com.alteto.disploy.data.model

import com.google.gson.annotations.SerializedName

data class PreviewHistoryResponse(
    @SerializedName("status") val status: Boolean? = null
)
