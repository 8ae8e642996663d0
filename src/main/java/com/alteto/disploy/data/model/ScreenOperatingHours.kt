/*
 * Gson model of a screen's operating hours; cStartDate and cEndDate map to startTime and endTime,
 * and every field may be null.
 */
package com.alteto.disploy.data.model

import com.google.gson.annotations.SerializedName

import java.io.Serializable

data class ScreenOperatingHours(
    @SerializedName("cStartDate") val startTime: String? = null,
    @SerializedName("cEndDate") val endTime: String? = null,
    @SerializedName("screenID") val screenId: Int? = null,
    @SerializedName("timeZoneName") val timeZoneName: String? = null
) : Serializable
