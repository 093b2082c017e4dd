/*
 * Describes the backend's HTTP endpoints for Retrofit: the temporary-token endpoints are keyed by
 * a token string and the others by a device id. Each call is a suspend function returning
 * Response, so a non-2xx status comes back as an unsuccessful Response rather than an exception,
 * and callers must check it.
 */
package dev.renvanex.tv.data.api

import dev.renvanex.tv.data.models.AuthResponse
import dev.renvanex.tv.data.models.CreateTemporaryToken
import dev.renvanex.tv.data.models.CreateTemporaryTokenResponse
import dev.renvanex.tv.data.models.DisplayInfo
import dev.renvanex.tv.data.models.Video
import retrofit2.Response
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Path

interface ApiService {
    @POST("temporary-device-tokens")
    suspend fun createTemporaryToken(@Body request: CreateTemporaryToken): Response<CreateTemporaryTokenResponse>


    @GET("temporary-device-tokens/{token}/check-status")
    suspend fun checkDeviceStatus(@Path("token") token: String): Response<AuthResponse>

    @GET("devices/{device_id}/playlists/videos")
    suspend fun getDevicePlaylistVideos(
        @Path("device_id") deviceId: String
    ): Response<List<Video>>


    @GET("devices/{device_id}/display-info")
    suspend fun getDeviceDisplayInfo(
        @Path("device_id") deviceId: String
    ): Response<DisplayInfo>

    /**
     * Response<Void> carries no body, so only the status tells whether the deletion worked.
     */
    @DELETE("temporary-device-tokens/devices/{device_id}")
    suspend fun deleteTemporaryToken(@Path("device_id") deviceId: String): Response<Void>
}
