package dev.renvanex.tv.data.models

import com.google.gson.annotations.SerializedName

/**
 * The JSON key device_id maps to deviceId, which may be null.
 */
data class AuthResponse(
    @SerializedName("device_id")
    val deviceId: String?,
    @SerializedName("is_authenticated")
    val authenticated: Boolean
)
