/*
 * Starts the app: onCreate builds one ApiService, one LocalDataManager and one ExoPlayerManager,
 * then hands those same instances to RenvanexTvApp. RenvanexTvApp picks the screen from the stored
 * login flag. The flag is a StateFlow collected as Compose state, so any change made through
 * LocalDataManager swaps AuthScreen and StreamingScreen without restarting the activity.
 */
package dev.renvanex.tv

import android.os.Bundle
import android.util.Log
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import dev.renvanex.tv.data.api.ApiService
import dev.renvanex.tv.data.local.LocalDataManager
import dev.renvanex.tv.ui.auth.AuthScreen
import dev.renvanex.tv.ui.streaming.StreamingScreen
import dev.renvanex.tv.utils.ExoPlayerManager
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The backend's address is the backend_url setting; it ends with '/', as ApiService's paths
        // have no leading one.
        val apiService = Retrofit.Builder()
            .baseUrl(getString(R.string.backend_url))
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(ApiService::class.java)
        // These objects are created in onCreate, so they are rebuilt whenever the activity itself
        // is recreated.
        val localDataManager = LocalDataManager(this)
        val exoPlayerManager = ExoPlayerManager(this)

        setContent {
            RenvanexTvApp(
                apiService = apiService,
                localDataManager = localDataManager,
                exoPlayerManager = exoPlayerManager
            )
        }
    }
}

@Composable
fun RenvanexTvApp(
    apiService: ApiService,
    localDataManager: LocalDataManager,
    exoPlayerManager: ExoPlayerManager
) {
    // Collecting the flow makes this composable recompose whenever setAuthenticated, saveDeviceId
    // or clearAuthData changes the flag. The first value is the one read from preferences at
    // construction.
    val isAuthenticated by localDataManager.isAuthenticated.collectAsState()

    Log.e("ISAUTHENTICATED", isAuthenticated.toString())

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
