/*
 * Gson request body that carries only macId, under the JSON key macid.
 */
package com.alteto.disploy.data.model

import com.google.gson.annotations.SerializedName

data class ScreenRefreshRequest(
    @SerializedName("macid") val macId: String
)
