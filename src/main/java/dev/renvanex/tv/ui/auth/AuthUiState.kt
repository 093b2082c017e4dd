/*
 * Holds what the sign-in screen shows; "loading" marks that no device code is known yet.
 */
package dev.renvanex.tv.ui.auth

data class AuthUiState(
    val deviceCode: String = "loading",
    val isAuthenticated: Boolean = false,
    val isLoading: Boolean = true,
    val error: String? = null
)
