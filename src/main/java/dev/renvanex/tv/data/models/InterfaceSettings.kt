/*
 * Sits under interface_settings in DisplayInfo; any field may be absent, so each one is nullable.
 */
package dev.renvanex.tv.data.models

import com.google.gson.annotations.SerializedName

data class InterfaceSettings(
    @SerializedName("primary_background_color")
    val primaryBackgroundColor: String?,

    @SerializedName("primary_text_color")
    val primaryTextColor: String?,

    @SerializedName("title_text")
    val titleText: String?,

    @SerializedName("slogan")
    val slogan: String?
)
