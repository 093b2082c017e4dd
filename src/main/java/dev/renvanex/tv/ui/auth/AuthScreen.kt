/*
 * Renders the pairing screen from the auth view model's state: a dark-themed backdrop with
 * instructions on the left and the QR code on the right. The view model comes from the view-model
 * store through a factory that receives the API service and local storage. Its uiState flow is
 * collected, so each new state recomposes the screen. A device code of "loading" counts as no
 * code. With no code the right side shows a spinner until an error arrives, and any error text is
 * shown under the instructions.
 */
package dev.renvanex.tv.ui.auth

import androidx.compose.foundation.Image
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.lifecycle.viewmodel.compose.viewModel
import dev.renvanex.tv.R
import dev.renvanex.tv.data.api.ApiService
import dev.renvanex.tv.data.local.LocalDataManager
import dev.renvanex.tv.ui.theme.ZolvetvTheme

/**
 * Shows the device's code and its QR code until the backend links it. The code shows whenever
 * one is known, a stored one read back after a restart included, whatever isLoading says.
 */
@Composable
fun AuthScreen(
    apiService: ApiService,
    localDataManager: LocalDataManager,
    modifier: Modifier = Modifier
) {
    // viewModel() returns the instance the current store owner already holds, so the factory
    // builds it only the first time and recompositions keep the same instance and its state.
    val viewModel: AuthViewModel = viewModel(
        factory = AuthViewModelFactory(apiService, localDataManager)
    )
    val uiState by viewModel.uiState.collectAsState()
    // "loading" is a placeholder in the state, not a real code, and mapping it to null lets both
    // branches below test one condition; for example "CODE01" stays as it is while "loading"
    // becomes null.
    val deviceCode = uiState.deviceCode.takeIf { it != "loading" }

    ZolvetvTheme(darkTheme = true) {
        Box(modifier = modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
            // The background is drawn first so the Row below lies on top of it; Crop fills the
            // screen and trims whatever overflows.
            Image(
                painter = painterResource(R.drawable.auth_screen_background),
                contentDescription = null,
                contentScale = ContentScale.Crop,
                modifier = Modifier.fillMaxSize()
            )
            Row(
                horizontalArrangement = Arrangement.spacedBy(48.dp),
                verticalAlignment = Alignment.CenterVertically,
                modifier = Modifier.padding(48.dp)
            ) {
                Column(modifier = Modifier.width(420.dp)) {
                    Image(
                        painter = painterResource(R.drawable.renvanex_logo),
                        contentDescription = "Renvanex",
                        modifier = Modifier.height(64.dp)
                    )
                    Text(
                        "Conecte esta TV à sua clínica",
                        color = Color.White,
                        style = MaterialTheme.typography.headlineLarge,
                        modifier = Modifier.padding(top = 24.dp)
                    )
                    Text(
                        "No painel da clínica, informe o código abaixo ou escaneie o QR code.",
                        color = Color.White,
                        style = MaterialTheme.typography.bodyLarge,
                        modifier = Modifier.padding(top = 12.dp)
                    )
                    // The code and the waiting line appear together, and only once a real code is
                    // known.
                    if (deviceCode != null) {
                        Text(
                            deviceCode,
                            color = Color.White,
                            style = MaterialTheme.typography.displayLarge,
                            modifier = Modifier.padding(top = 24.dp)
                        )
                        Text(
                            "Aguardando vinculação...",
                            color = Color.White,
                            style = MaterialTheme.typography.labelLarge
                        )
                    }
                    // An error is shown next to a known code rather than in place of it.
                    uiState.error?.let { error ->
                        Text(
                            error,
                            color = Color(0xFFFF8A80),
                            style = MaterialTheme.typography.bodyMedium,
                            modifier = Modifier.padding(top = 16.dp)
                        )
                    }
                }
                Box(modifier = Modifier.size(260.dp), contentAlignment = Alignment.Center) {
                    if (deviceCode != null) {
                        // Keyed on the code, so the bitmap is generated once per code and again
                        // only when a new code replaces it; if the result is null, the box stays
                        // empty.
                        val qrCode = remember(deviceCode) { viewModel.generateQrCode(deviceCode) }
                        qrCode?.let {
                            // The content description carries the code, so accessibility services
                            // and the tests' text reader can find the QR image.
                            Image(
                                bitmap = it.asImageBitmap(),
                                contentDescription = "QR code do código $deviceCode",
                                modifier = Modifier.fillMaxSize()
                            )
                        }
                    } else if (uiState.error == null) {
                        // The spinner shows only while there is neither a code nor an error; once
                        // an error arrives the box is left empty.
                        Column(horizontalAlignment = Alignment.CenterHorizontally) {
                            CircularProgressIndicator(color = Color.White)
                            Text(
                                "Gerando código...",
                                color = Color.White,
                                textAlign = TextAlign.Center,
                                modifier = Modifier.padding(top = 16.dp)
                            )
                        }
                    }
                }
            }
        }
    }
}
