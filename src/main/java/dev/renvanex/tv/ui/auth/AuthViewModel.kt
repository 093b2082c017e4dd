/*
 * Runs device sign-in: with no stored device code it asks the server for a temporary token, and
 * with one it polls every three seconds to see whether the code has been linked. The init
 * collector on the stored code picks the path, and registerDevice starts the polling loop itself
 * after saving a new code. Once the code is linked, the temporary token is deleted and the device
 * id is saved; a failed delete starts registration over. All results reach the screen through one
 * AuthUiState flow.
 */
package dev.renvanex.tv.ui.auth

import android.graphics.Bitmap
import android.util.Log
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.google.zxing.BarcodeFormat
import com.google.zxing.common.BitMatrix
import com.google.zxing.qrcode.QRCodeWriter
import dev.renvanex.tv.data.api.ApiService
import dev.renvanex.tv.data.local.LocalDataManager
import dev.renvanex.tv.data.models.CreateTemporaryToken
import java.io.IOException
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import retrofit2.HttpException

class AuthViewModel(
    private val apiService: ApiService,
    private val localDataManager: LocalDataManager
) : ViewModel() {

    /**
     * Each change copies the current value, so any field not named in the copy keeps what it held
     * before.
     */
    private val _uiState = MutableStateFlow(AuthUiState())
    val uiState: StateFlow<AuthUiState> = _uiState.asStateFlow()

    /**
     * Set by startPolling and never reset to null, so it stays non-null even after its loop has
     * returned.
     */
    private var pollingJob: Job? = null

    init {
        viewModelScope.launch {
            // Runs for the ViewModel's lifetime: a non-null code means the device is registered,
            // and null means a token must be requested.
            localDataManager.deviceCode.collect { deviceCode ->
                if (deviceCode != null) {
                    _uiState.value = _uiState.value.copy(deviceCode = deviceCode)

                    // Stops a second loop from starting when the code is emitted again. Because
                    // pollingJob is not cleared when a loop ends, a later emission does not
                    // restart polling; only registerDevice does.
                    if (pollingJob == null) {
                        startPolling()
                    }
                } else {

                    registerDevice()
                }
            }
        }
    }

    private fun registerDevice() {
        viewModelScope.launch {
            _uiState.value = _uiState.value.copy(isLoading = true, error = null)
            try {
                val deviceModel = android.os.Build.MODEL
                // For example, maker "A" and model "B" give the device name "A B".
                val deviceName = "${android.os.Build.MANUFACTURER} $deviceModel"

                val response = apiService.createTemporaryToken(CreateTemporaryToken(deviceName))

                if (response.isSuccessful && response.body() != null) {
                    val temporaryToken = response.body()!!
                    // The code is stored before the state update and before polling starts, so it
                    // is kept even if the loop later fails.
                    localDataManager.saveDeviceCode(temporaryToken.device_token)
                    _uiState.value = _uiState.value.copy(
                        deviceCode = temporaryToken.device_token,
                        isAuthenticated = false,
                        isLoading = false
                    )
                    // Called here directly because the init collector skips startPolling once any
                    // loop has been assigned.
                    startPolling()
                } else {
                    _uiState.value = _uiState.value.copy(
                        isLoading = false,
                        error = "Falha ao registrar dispositivo: ${response.code()} - ${response.errorBody()?.string() ?: "Erro desconhecido"}"
                    )
                }
            } catch (e: IOException) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Erro de rede: Verifique sua conexão. ${e.message}"
                )
            } catch (e: HttpException) {
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Erro do servidor: ${e.code()} - ${e.message()}"
                )
            } catch (e: Exception) {
                Log.e("AuthScreen", "Erro ao registrar o dispositivo", e)
                _uiState.value = _uiState.value.copy(
                    isLoading = false,
                    error = "Ocorreu um erro inesperado: ${e.message}"
                )
            }
        }
    }

    private fun startPolling() {
        pollingJob?.cancel() // Cancela qualquer job anterior para evitar múltiplas execuções
        pollingJob = viewModelScope.launch {
            while (true) {
                // The code is read again on every pass so the loop always uses the latest one.
                // While it is still the "loading" default, no request is made and the loop just
                // waits.
                val deviceCode = _uiState.value.deviceCode
                if (deviceCode != "loading") {
                    try {
                        val response = apiService.checkDeviceStatus(deviceCode)
                        if (response.isSuccessful && response.body() != null) {
                            val authResponse = response.body()!!
                            _uiState.value = _uiState.value.copy(isAuthenticated = authResponse.authenticated)
                            if(authResponse.authenticated){
                                // The temporary token is deleted before the device id is stored. A
                                // null deviceId here makes !! throw, which the generic catch
                                // records, and the loop retries.
                                val tempTokenDeleteResponse = apiService.deleteTemporaryToken(authResponse.deviceId!!)
                                // The device id is saved and the loop ended only after the server
                                // drops the temporary token; the job then cancels itself and
                                // returns.
                                if(tempTokenDeleteResponse.isSuccessful) {
                                    localDataManager.saveDeviceId(authResponse.deviceId)
                                    pollingJob?.cancel()
                                    return@launch
                                } else {
                                    // registerDevice launches its own coroutine in viewModelScope,
                                    // so it outlives this cancelled job and starts a new loop if
                                    // it succeeds.
                                    pollingJob?.cancel()
                                    registerDevice()
                                    return@launch
                                }

                            }
                        } else if (response.code() == 400) {
                            localDataManager.clearAuthData()
                            return@launch
                        } else {
                            // Any other failed status shows a fixed error and stops polling for
                            // good unless registerDevice runs again.
                            _uiState.value = _uiState.value.copy(
                                isLoading = false,
                                error = "Falha ao verificar status"
                            )
                            return@launch
                        }
                    }
                    catch (e: IOException) {
                        println("Erro de rede durante o polling: ${e.message}")
                        _uiState.value = _uiState.value.copy(
                            error = "Erro de rede durante o polling: ${e.message}"
                        )
                    } catch (e: HttpException) {
                        println("Erro HTTP durante o polling: ${e.code()}")
                        _uiState.value = _uiState.value.copy(
                            error = "Erro HTTP durante o polling: ${e.code()}"
                        )
                    } catch (e: CancellationException) {
                        // The loop being replaced by startPolling is no error to show.
                        throw e
                    } catch (e: Exception) {
                        println("Erro inesperado durante o polling: ${e.message}")
                        _uiState.value = _uiState.value.copy(
                            error = "Erro inesperado durante o polling: ${e.message}"
                        )
                    }
                }
                // Passes that ended in a caught error also wait here, so the server is asked at
                // most twenty times a minute.
                delay(3000)
            }
        }
    }

    /**
     * Asks the writer for a 512 by 512 matrix and copies it into an RGB_565 bitmap, black where a
     * bit is set and white elsewhere. Any exception is printed and gives null.
     */
    fun generateQrCode(text: String): Bitmap? {
        return try {
            val qrCodeWriter = QRCodeWriter()
            val width = 512
            val height = 512
            val bitMatrix: BitMatrix = qrCodeWriter.encode(text, BarcodeFormat.QR_CODE, width, height)

            val w = bitMatrix.width
            val h = bitMatrix.height
            val bmp = Bitmap.createBitmap(w, h, Bitmap.Config.RGB_565)

            for (x in 0 until w) {
                for (y in 0 until h) {
                    // There is one setPixel call per pixel, so a 512 by 512 matrix takes 262,144
                    // calls.
                    bmp.setPixel(x, y, if (bitMatrix[x, y]) android.graphics.Color.BLACK else android.graphics.Color.WHITE)
                }
            }
            bmp
        } catch (e: Exception) {
            e.printStackTrace()
            null
        }
    }

    override fun onCleared() {
        Log.e("AUTH DESTRUIDO", "ASDFASD")
        super.onCleared()
        pollingJob?.cancel()
    }
}
