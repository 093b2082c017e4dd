/*
 * Builds a StreamingViewModel with the API service, local storage, player manager and context it
 * needs, for use with ViewModelProvider.
 */
package dev.renvanex.tv.ui.streaming

import android.content.Context
import androidx.lifecycle.ViewModel
import androidx.lifecycle.ViewModelProvider
import dev.renvanex.tv.data.api.ApiService
import dev.renvanex.tv.data.local.LocalDataManager
import dev.renvanex.tv.utils.ExoPlayerManager

class StreamingViewModelFactory(
    private val apiService: ApiService,
    private val localDataManager: LocalDataManager,
    private val exoPlayerManager: ExoPlayerManager,
    private val context: Context
) : ViewModelProvider.Factory {
    override fun <T : ViewModel> create(modelClass: Class<T>): T {
        // A request for any other class fails with IllegalArgumentException instead of returning
        // an object of the wrong type.
        if (modelClass.isAssignableFrom(StreamingViewModel::class.java)) {
            @Suppress("UNCHECKED_CAST")
            return StreamingViewModel(apiService, localDataManager, exoPlayerManager, context) as T
        }
        throw IllegalArgumentException("Unknown ViewModel class")
    }
}
