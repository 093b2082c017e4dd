/*
 * Holds the backend's display settings for a device. Gson skips Kotlin null checks, so city and
 * state are non-null only if the JSON sends them.
 */
package dev.renvanex.tv.data.models

import com.google.gson.annotations.SerializedName

data class DisplayInfo(
    @SerializedName("city")
    val city: String,

    @SerializedName("state")
    val state: String,

    @SerializedName("temperature")
    val temperature: Double?,

    @SerializedName("logo")
    val logo: String?,

    @SerializedName("background_color")
    val backgroundColor: String?,

    @SerializedName("text_color")
    val textColor: String?,

    @SerializedName("interface_settings")
    val interfaceSettings: InterfaceSettings?
)
