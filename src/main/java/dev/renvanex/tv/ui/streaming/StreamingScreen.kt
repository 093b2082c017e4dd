/*
 * Builds the streaming screen. It gets a StreamingViewModel through a factory, collects its UI
 * state, and keeps the display awake only while the host lifecycle is resumed. A DisposableEffect
 * registers a lifecycle observer that adds FLAG_KEEP_SCREEN_ON on resume and clears it on pause,
 * stop or destroy. When the screen leaves composition, the effect clears the flag again and
 * unregisters the observer. Title, slogan and colors come from the state's interface settings with
 * fixed fallbacks, and all of it goes to StreamingScreenContent inside a light theme.
 */
package dev.renvanex.tv.ui.streaming

import android.app.Activity
import android.util.Log
import android.view.Window
import android.view.WindowManager
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalView
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.renvanex.tv.data.api.ApiService
import dev.renvanex.tv.data.local.LocalDataManager
import dev.renvanex.tv.ui.theme.ZolvetvTheme
import dev.renvanex.tv.utils.ExoPlayerManager

@Composable
fun StreamingScreen(
    apiService: ApiService,
    localDataManager: LocalDataManager,
    exoPlayerManager: ExoPlayerManager,
    modifier: Modifier = Modifier
) {
    val context = LocalContext.current // Obtém o contexto aqui
    // viewModel() returns the instance already scoped to the current ViewModelStoreOwner when one
    // exists, so the factory and its context are used only for the first creation.
    val viewModel: StreamingViewModel = viewModel(
        factory = StreamingViewModelFactory(apiService, localDataManager, exoPlayerManager, context) // Passa o contexto para a Factory
    )
    val uiState by viewModel.uiState.collectAsState()

    val view = LocalView.current
    val lifecycleOwner = LocalLifecycleOwner.current

    // If the view's context is not itself an Activity, the safe cast yields null and every window
    // branch below only logs an error.
    val activity = remember(view) { view.context as? Activity }

    // Mantém a tela ligada enquanto a tela estiver em primeiro plano
    DisposableEffect(lifecycleOwner, activity) {
        // The window is captured once per effect run; the effect restarts only when lifecycleOwner
        // or activity change.
        val window: Window? = activity?.window

        val observer = LifecycleEventObserver { _, event ->
            if (event == Lifecycle.Event.ON_RESUME) {
                if (window != null) { // Verifica se window não é nulo
                    window.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Log.d("StreamingScreen", "FLAG_KEEP_SCREEN_ON adicionada (ON_RESUME). Window: $window")
                } else {
                    Log.e("StreamingScreen", "Erro: Window é nula em ON_RESUME. Contexto: ${view.context}")
                }
            } else if (event == Lifecycle.Event.ON_PAUSE || event == Lifecycle.Event.ON_STOP || event == Lifecycle.Event.ON_DESTROY) {
                if (window != null) { // Verifica se window não é nulo
                    window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                    Log.d("StreamingScreen", "FLAG_KEEP_SCREEN_ON removida (ON_PAUSE/ON_STOP/ON_DESTROY). Window: $window")
                } else {
                    Log.e("StreamingScreen", "Erro: Window é nula em ON_PAUSE/ON_STOP/ON_DESTROY. Contexto: ${view.context}")
                }
            }
        }
        // A newly added observer is replayed the events up to the current state, so an already
        // resumed owner sets the flag right away.
        lifecycleOwner.lifecycle.addObserver(observer)

        // Clearing here covers leaving this screen while the activity stays resumed, when no pause
        // or stop event would arrive.
        onDispose {
            if (window != null) { // Verifica se window não é nulo na hora de dispose
                window.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON)
                Log.d("StreamingScreen", "FLAG_KEEP_SCREEN_ON removida no onDispose da StreamingScreen. Window: $window")
            } else {
                Log.e("StreamingScreen", "Erro: Window é nula no onDispose. Contexto: ${view.context}")
            }
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }


    // takeIf rejects both null and empty text, so an empty title from the server shows the default
    // instead of a blank line.
    val welcomeTitle = uiState.displayInfo?.interfaceSettings?.titleText.takeIf { !it.isNullOrEmpty() } ?: "Bem-vindo(a) à nossa clínica!"
    val slogan = uiState.displayInfo?.interfaceSettings?.slogan.takeIf { !it.isNullOrEmpty() } ?: "Sorrir leve, viver bem."
    val backgroundColorHex = uiState.displayInfo?.interfaceSettings?.primaryBackgroundColor ?: "#99000000"
    val textColorHex = uiState.displayInfo?.interfaceSettings?.primaryTextColor ?: "#FFFFFF"

    // An empty or malformed color from the server falls back to the same defaults.
    val backgroundColor = Color(runCatching { android.graphics.Color.parseColor(backgroundColorHex) }.getOrDefault(0x99000000.toInt()))
    val textColor = Color(runCatching { android.graphics.Color.parseColor(textColorHex) }.getOrDefault(android.graphics.Color.WHITE))


    // darkTheme = false forces the light scheme whatever the system setting is.
    ZolvetvTheme(darkTheme = false) {
        StreamingScreenContent(
            backgroundColor = backgroundColor,
            welcomeTitle = welcomeTitle,
            textColor = textColor,
            slogan = slogan,
            uiState = uiState,
            modifier = modifier,
            viewModel = viewModel
        )
    }
}
