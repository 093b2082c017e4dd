/*
 * Drives a streaming screen: on creation it starts the player, loads the device's display
 * configuration and playlist using the stored device id, and plays the playlist in a loop. All
 * results go into one immutable state object exposed as a StateFlow. Every write copies the
 * current value, so fields set by one task survive another task's update. After the first load,
 * two loops refresh the playlist every 15 seconds and the display info every 30 seconds, and a
 * third loop rewrites the clock text every minute. A player listener moves to the next video when
 * one ends or fails, and onCleared releases the player and cancels the loops.
 */
package dev.renvanex.tv.ui.streaming

import android.content.Context
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.exoplayer.ExoPlayer
import dev.renvanex.tv.data.api.ApiService
import dev.renvanex.tv.data.local.LocalDataManager
import dev.renvanex.tv.utils.ExoPlayerManager
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.json.JSONObject
import retrofit2.HttpException

class StreamingViewModel(
    private val apiService: ApiService,
    private val localDataManager: LocalDataManager,
    private val exoPlayerManager: ExoPlayerManager,
    private val context: Context
) : ViewModel() {

    /**
     * Single source of screen state. Each writer reads the latest value and replaces only its own
     * fields through copy, so an error set by one loop stays until another write replaces or
     * clears it.
     */
    private val _uiState = MutableStateFlow(StreamingUiState())
    val uiState: StateFlow<StreamingUiState> = _uiState.asStateFlow()

    /**
     * The three loop jobs are kept so each start function can cancel an earlier run and onCleared
     * can stop them all.
     */
    private var timeUpdateJob: Job? = null
    private var playlistUpdateJob: Job? = null
    private var displayInfoUpdateJob: Job? = null
    /**
     * Position in uiState.videos of the video now playing. playNextVideo steps forward from it, so
     * playVideoAtIndex must set it before playback starts.
     */
    private var currentVideoIndex = 0

    /**
     * Read from the manager on each access rather than cached, so it reflects whatever player the
     * manager holds at that moment.
     */
    val player: ExoPlayer?
        get() = exoPlayerManager.getPlayer()

    init {
        // Runs before the first load because playVideoAtIndex only hands a URL to the manager when
        // a player exists.
        exoPlayerManager.initializePlayer()
        
        fetchDeviceConfig()
        startUpdatingTime() // Inicia a atualização do horário
    }

    private fun fetchDeviceConfig() {
        viewModelScope.launch {
            // Loading starts with any earlier error cleared. Both display-info branches below set
            // isLoading back to false.
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            val deviceId = localDataManager.getDeviceId()
            // Without a stored id, return@launch also skips the polling starts at the end, so no
            // refresh loop runs and nothing plays.
            if (deviceId == null) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Código do dispositivo não encontrado. Por favor, autentique novamente."
                )
                return@launch
            }
            try {
                val displayInfoResponse = apiService.getDeviceDisplayInfo(deviceId)
                // A display-info failure does not stop the load. The playlist is still fetched,
                // and that error stays in the state because the success branch below sets only
                // videos and isLoading.
                if (displayInfoResponse.isSuccessful && displayInfoResponse.body() != null) {
                    val body = displayInfoResponse.body()!!
                    _uiState.value = _uiState.value.copy(
                        displayInfo = body,
                        isLoading = false
                    )
                } else {
                    val errorBody = displayInfoResponse.errorBody()?.string() ?: "Erro desconhecido"
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Falha ao carregar configuração: ${displayInfoResponse.code()} - $errorBody"
                    )
                }
                val videosResponse = apiService.getDevicePlaylistVideos(deviceId)
                    if (videosResponse.isSuccessful && videosResponse.body() != null) {
                    val videos = videosResponse.body()!!

                    _uiState.value = _uiState.value.copy(
                        videos = videos,
                        isLoading = false
                    )

                    // An empty list only shows a message. The playlist loop started below can
                    // later replace it and begin playback.
                    if (videos.isEmpty()) {
                        _uiState.value = _uiState.value.copy(
                            error = "Nenhum vídeo encontrado para reprodução."
                        )
                    } else {
                        playVideoAtIndex(0)
                    }
                } else {
                    val errorBody = videosResponse.errorBody()?.string() ?: "Erro desconhecido"
                    var errorMessage = ""
                    try {
                        // The error body is expected to be JSON with a message field. Any parse
                        // failure leaves errorMessage empty, which falls through to the generic
                        // error below.
                        val error = JSONObject(errorBody)
                        errorMessage = error.getString("message")
                    } catch (e: Exception) {
                    }

                    // This case only clears the stored auth data and shows no error. The loops
                    // started below read the id again on each pass.
                    if (errorMessage == "Device not found") {
                        localDataManager.clearAuthData()
                    } else {
                        _uiState.value = _uiState.value.copy(
                            isLoading = false,
                            error = "Falha ao carregar configuração: ${videosResponse.code()} - $errorBody"
                        )
                    }
                }
            } catch (e: IOException) {
                // The specific exception types are caught before the general Exception so network
                // and HTTP failures keep their own wording.
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Erro de rede ao carregar configuração: ${e.message}")
            } catch (e: HttpException) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Erro do servidor ao carregar configuração: ${e.code()} - ${e.message()}")
            } catch (e: Exception) {
                _uiState.value = _uiState.value.copy(isLoading = false, error = "Ocorreu um erro inesperado ao carregar configuração: ${e.message}")
            }
            // The refresh jobs start whatever the first load gave, so a failed or empty one is
            // retried.
            startDisplayInfoPolling() // Inicia o polling de DisplayInfo
            startPlaylistUpdatePolling() // Inicia o polling de playlist
        }
    }

    private fun playVideoAtIndex(index: Int) {
        val videos = _uiState.value.videos
        // Guards both an empty list and an out-of-range index. For example, index 3 with a
        // three-video list sets the error and leaves playback unchanged.
        if (videos.isNullOrEmpty() || index !in videos.indices) {
            _uiState.value = _uiState.value.copy(error = "Índice de vídeo inválido ou lista de vídeos vazia.")
            return
        }
        currentVideoIndex = index
        val video = videos[index]

        // Playback is handed to the manager only when a player exists, while currentVideo below is
        // updated either way. The same listener is passed on every call.
        player?.let { exoPlayer ->
            exoPlayerManager.playVideo(video.url, playerListener)
        }

        _uiState.value = _uiState.value.copy(currentVideo = video)
    }

    private fun playNextVideo() {
        val videos = _uiState.value.videos
        if (videos.isNullOrEmpty()) return

        // The modulo wraps playback around. With three videos, index 2 becomes (2 + 1) % 3 = 0, so
        // the playlist repeats.
        currentVideoIndex = (currentVideoIndex + 1) % videos.size
        playVideoAtIndex(currentVideoIndex)
    }

    private val playerListener = object : Player.Listener {
        override fun onPlaybackStateChanged(playbackState: Int) {
            // Only the ended state advances. Buffering, ready and idle changes are ignored.
            if (playbackState == Player.STATE_ENDED) {
                playNextVideo()
            }
        }

        // An error also advances to the next video. With a one-video list, (0 + 1) % 1 = 0, so the
        // same video is tried again.
        override fun onPlayerError(error: PlaybackException) {
            println("Erro no ExoPlayer: ${error.message}")
            _uiState.value = _uiState.value.copy(error = "Erro ao reproduzir vídeo: ${error.message}")
            // Tenta o próximo vídeo em caso de erro
            playNextVideo()
        }
    }

    private fun startUpdatingTime() {
        timeUpdateJob?.cancel() // Cancela qualquer job anterior
        timeUpdateJob = viewModelScope.launch {
            while (true) {
                val currentTime = Date()
                // Formatters are built on each pass. The time is on a 24-hour clock (00–23) in the
                // device locale. The date is the day number, the literal "de", and the abbreviated
                // month in Brazilian Portuguese.
                val formattedTime = SimpleDateFormat("HH:mm", Locale.getDefault()).format(currentTime)
                val formattedDate = SimpleDateFormat("d 'de' MMM", Locale("pt", "BR")).format(currentTime)

                _uiState.value = _uiState.value.copy(
                    currentTime = formattedTime,
                    currentDate = formattedDate
                )
                // The wait is not aligned to the minute boundary, so the shown time can trail the
                // real minute by up to just under a minute.
                delay(60_000) // Atualiza a cada minuto
            }
        }
    }

    private fun startPlaylistUpdatePolling() {
        playlistUpdateJob?.cancel() // Cancela qualquer job anterior
        playlistUpdateJob = viewModelScope.launch {
            while (true) {
                // The id is read on every pass. When it is missing, the loop sets an error, clears
                // auth data and ends for good.
                val deviceId = localDataManager.getDeviceId()
                if (deviceId == null) {
                    _uiState.value = _uiState.value.copy(error = "Código do dispositivo não encontrado. Tentando registrar novamente.")
                    localDataManager.clearAuthData()
                    break
                }
                try {
                    val videosResponse = apiService.getDevicePlaylistVideos(deviceId)
                    if (videosResponse.isSuccessful && videosResponse.body() != null) {
                        val newVideos = videosResponse.body()!!
                        // A playlist with videos clears the message of an earlier failure.
                        if (newVideos.isNotEmpty()) _uiState.value = _uiState.value.copy(error = null)
                        // Only a list that differs by equality restarts playback at index 0. An
                        // unchanged list leaves the current video playing.
                        if (_uiState.value.videos != newVideos) {
                            // An empty new list is stored but starts no playback, and the error
                            // stays cleared only if the list is non-empty.
                            _uiState.value = _uiState.value.copy(videos = newVideos)
                            if (newVideos.isNotEmpty()) {
                                playVideoAtIndex(0) // Reinicia a reprodução com a nova playlist
                            }
                        }
                    } else {
                        val errorBody = videosResponse.errorBody()?.string() ?: "Erro desconhecido"
                        var errorMessage = ""
                        try {
                            val error = JSONObject(errorBody)
                            errorMessage = error.getString("message")
                        } catch (e: Exception) {
                        }

                        // Unlike the display-info loop, this branch does not break. The next pass
                        // reads the id again and stops there if it is gone.
                        if (errorMessage == "Device not found") {
                            localDataManager.clearAuthData()
                        } else {
                            _uiState.value = _uiState.value.copy(isLoading = false, error = "Falha ao pegar playlist: ${videosResponse.code()} - $errorBody")
                        }
                    }
                } catch (e: IOException) {
                    println("Erro de rede durante o polling: ${e.message}")
                    _uiState.value = _uiState.value.copy(error = "Erro de rede durante o polling: ${e.message}")
                } catch (e: HttpException) {
                    println("Erro HTTP durante o polling: ${e.code()}")
                    _uiState.value = _uiState.value.copy(error = "Erro HTTP durante o polling: ${e.code()}")
                } catch (e: Exception) {
                    println("Erro inesperado durante o polling: ${e.message}")
                    _uiState.value = _uiState.value.copy(error = "Erro inesperado durante o polling: ${e.message}")
                }
                // Aguarda 15 segundos antes da próxima verificação
                delay(15000)
            }
        }
    }

    private fun startDisplayInfoPolling() {
        displayInfoUpdateJob?.cancel() // Cancela qualquer job anterior
        displayInfoUpdateJob = viewModelScope.launch {
            while (true) {
                val deviceId = localDataManager.getDeviceId()
                if (deviceId == null) {
                    Log.w("StreamingViewModel", "Código do dispositivo não encontrado para polling de DisplayInfo. Tentando registrar novamente.")
                    localDataManager.clearAuthData()
                    break
                }
                try {
                    val displayInfoResponse = apiService.getDeviceDisplayInfo(deviceId)
                    if (displayInfoResponse.isSuccessful && displayInfoResponse.body() != null) {
                        val newDisplayInfo = displayInfoResponse.body()!!
                        // Only a changed value is written, so an identical response does not emit
                        // a new state.
                        if (_uiState.value.displayInfo != newDisplayInfo) {
                            Log.d("StreamingViewModel", "DisplayInfo atualizado.")
                            _uiState.value = _uiState.value.copy(displayInfo = newDisplayInfo)
                        }
                    } else {
                        val errorBody = displayInfoResponse.errorBody()?.string() ?: "Erro desconhecido"
                        var errorMessage = ""
                        try {
                            val error = JSONObject(errorBody)
                            errorMessage = error.getString("message")
                        } catch (e: Exception) {
                            Log.e("StreamingViewModel", "Erro ao parsear JSON de erro: ${e.message}")
                        }

                        if (errorMessage == "Device not found") {
                            Log.w("StreamingViewModel", "Dispositivo não encontrado durante o polling de DisplayInfo. Limpando dados de autenticação.")
                            localDataManager.clearAuthData()
                            // Ends this loop permanently after a device-not-found reply. The
                            // playlist loop handles the same reply without stopping.
                            break
                        }
                        Log.e("StreamingViewModel", "Falha ao pegar DisplayInfo: ${displayInfoResponse.code()} - $errorBody")
                        // A later successful pass of this loop does not clear this message. Only
                        // the playlist loop clears errors, on a non-empty result.
                        _uiState.value = _uiState.value.copy(error = "Falha ao carregar DisplayInfo: ${displayInfoResponse.code()} - $errorBody")
                    }
                } catch (e: IOException) {
                    Log.e("StreamingViewModel", "Erro de rede durante o polling de DisplayInfo: ${e.message}")
                    _uiState.value = _uiState.value.copy(error = "Erro de rede durante o polling de DisplayInfo: ${e.message}")
                } catch (e: HttpException) {
                    Log.e("StreamingViewModel", "Erro HTTP durante o polling de DisplayInfo: ${e.code()}")
                    _uiState.value = _uiState.value.copy(error = "Erro HTTP durante o polling de DisplayInfo: ${e.code()}")
                } catch (e: Exception) {
                    Log.e("StreamingViewModel", "Erro inesperado durante o polling de DisplayInfo: ${e.message}")
                    _uiState.value = _uiState.value.copy(error = "Erro inesperado durante o polling de DisplayInfo: ${e.message}")
                }
                // Aguarda 30 segundos antes da próxima verificação
                delay(30_000)
            }
        }
    }

    override fun onCleared() {
        super.onCleared()
        // The player is released first, then the loops are cancelled. viewModelScope is also
        // cancelled when the ViewModel is cleared.
        exoPlayerManager.releasePlayer()
        timeUpdateJob?.cancel()
        playlistUpdateJob?.cancel()
        displayInfoUpdateJob?.cancel()
    }
}
