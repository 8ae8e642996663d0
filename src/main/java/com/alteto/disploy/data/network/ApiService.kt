package com.alteto.disploy.data.network

import com.alteto.disploy.data.model.AppDetailsResponse
import com.alteto.disploy.data.model.AppPreviewResponse
import com.alteto.disploy.data.model.GeneratePreviewResponse
import com.alteto.disploy.data.model.PreviewHistoryRequest
import com.alteto.disploy.data.model.PreviewHistoryResponse
import com.alteto.disploy.data.model.ScreenRefreshRequest
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

/** The signage server's REST endpoints, relative to [NetworkClient.baseUrl]. */
interface ApiService {
    /** Pairing code for an unknown screen, else its playlist and operating hours. */
    @POST("api/GeneratePreview")
    suspend fun generatePreview(@Body request: ScreenRefreshRequest): GeneratePreviewResponse

    @POST("api/SavePreviewHistory")
    suspend fun savePreviewHistory(@Body request: PreviewHistoryRequest): PreviewHistoryResponse

    /** The URL of an app's preview JSON. */
    @GET("api/GetAllAppDetails")
    suspend fun getAllAppDetails(
        @Query("mediaTypeID") mediaTypeId: Int,
        @Query("mediaID") mediaId: Int,
        @Query("userID") userId: Int
    ): AppDetailsResponse

    /** Fetches the preview JSON at an absolute [url]. */
    @GET
    suspend fun getAppPreview(@Url url: String): AppPreviewResponse
}
