package dev.renvanex.tv

import android.util.Log
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import dev.renvanex.tv.data.api.ApiService
import dev.renvanex.tv.data.local.LocalDataManager
import dev.renvanex.tv.ui.auth.AuthScreen
import dev.renvanex.tv.ui.streaming.StreamingScreen
import dev.renvanex.tv.utils.ExoPlayerManager

@Composable
fun RenvanexTvApp(
    apiService: ApiService,
    localDataManager: LocalDataManager,
    exoPlayerManager: ExoPlayerManager
) {
    // Collecting the flow recomposes this whenever setAuthenticated, saveDeviceId or clearAuthData
    // changes it, which swaps between the two screens.
    val isAuthenticated by localDataManager.isAuthenticated.collectAsState()

    Log.e("ISAUTHENTICATED", isAuthenticated.toString())

    // Only this flag picks the screen. The stored device id and code are not checked here.
    if (isAuthenticated) {
        StreamingScreen(
            apiService = apiService,
            localDataManager = localDataManager,
            exoPlayerManager = exoPlayerManager
        )
    } else {
        AuthScreen(
            apiService = apiService,
            localDataManager = localDataManager
        )
    }
}
