/*
 * Builds an AuthViewModel from the API service and local data manager it was given, for a
 * ViewModelProvider to use.
 */
package dev.renvanex.tv.ui.auth

import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dev.renvanex.tv.data.api.ApiService
import dev.renvanex.tv.data.local.LocalDataManager

class AuthViewModelFactory(
    private val apiService: ApiService,
    private val localDataManager: LocalDataManager
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // Matches AuthViewModel or any supertype of it; any other class throws.
        if (modelClass.isAssignableFrom(AuthViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return AuthViewModel(apiService, localDataManager) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
