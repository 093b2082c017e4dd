/*
 * Gson fills device_token from the identically named JSON key.
 */
package dev.renvanex.tv.data.models

data class CreateTemporaryTokenResponse(
    val device_token: String
)
