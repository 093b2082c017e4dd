package dev.renvanex.tv.data.models

import com.google.gson.annotations.SerializedName

/**
 * One entry of the device's playlist. A data class, so a refreshed playlist is compared by value.
 */
data class Video(
    @SerializedName("url")
    val url: String
)
