/*
 * Holds a server response mapped from JSON by Gson: a status, a one-time code, and lists of media,
 * compositions, operating hours, apps and event customers. Its helpers derive pairing state and a
 * time zone from those fields.
 */
package com.alteto.disploy.data.model

import com.google.gson.annotations.SerializedName
import java.io.Serializable

/**
 * Every field is nullable, so each helper guards its reads.
 */
data class GeneratePreviewResponse(
    @SerializedName("status")
    val status: Int? = null,

    @SerializedName("otp")
    val otp: String? = null,

    @SerializedName("tempId")
    val tempId: Int? = null,

    @SerializedName("data")
    val data: List<MediaItem>? = null,

    @SerializedName("myComposition")
    val myComposition: List<Composition>? = null,

    @SerializedName("myScreenOperatingHours")
    val myScreenOperatingHours: List<ScreenOperatingHours>? = null,

    @SerializedName("apps")
    val apps: List<AppItem>? = null,

    @SerializedName("eventCustomers")
    val eventCustomers: List<EventCustomer>? = null,

    @SerializedName("userID")
    val userId: Int? = null
) : Serializable {

    /**
     * Null, empty or whitespace-only otp values all yield null.
     */
    fun extractPairingCode(): String? = otp?.takeIf { it.isNotBlank() }

    /**
     * A status of 200 with otp "1234" still counts as unpaired.
     */
    fun isPaired(): Boolean = otp.isNullOrBlank() && status == 200

    fun hasMedia(): Boolean = !data.isNullOrEmpty()

    // Prefers the operating hours' time zone, falling back to the first media item that has one.
    fun screenTimeZoneName(): String? {
        // Blank names are skipped, so an entry with "" falls through to the next.
        return myScreenOperatingHours?.firstOrNull { !it.timeZoneName.isNullOrBlank() }?.timeZoneName
            ?: data?.firstOrNull { !it.timeZoneName.isNullOrBlank() }?.timeZoneName
    }
}
