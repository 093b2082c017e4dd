/*
 * Gson sends the property name device_identifier as the JSON key.
 */
package dev.renvanex.tv.data.models

data class CreateTemporaryToken(
    val device_identifier: String
)
