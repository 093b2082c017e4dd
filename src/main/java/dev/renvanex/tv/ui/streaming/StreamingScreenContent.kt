/*
 * Lays out the streaming screen as a PlayerView showing the view model's player, with a bottom
 * panel drawn over it. The panel holds the welcome title, the slogan and any error, then the time
 * and date from uiState, then the city, state and temperature once display info is known. Colours
 * and texts arrive as parameters, so the caller decides their defaults.
 */
package dev.renvanex.tv.ui.streaming

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.viewinterop.AndroidView
import androidx.media3.ui.PlayerView
import dev.renvanex.tv.R
import kotlin.math.roundToInt

/**
 * The playlist's video fills the screen; the panel with the clinic's texts, the clock and the
 * weather lies over its lower edge.
 */
@Composable
fun StreamingScreenContent(
    backgroundColor: Color,
    welcomeTitle: String,
    textColor: Color,
    slogan: String,
    uiState: StreamingUiState,
    modifier: Modifier = Modifier,
    viewModel: StreamingViewModel
) {
    Box(modifier = modifier.fillMaxSize().background(Color.Black)) {
        // The factory runs once to create the view, and update runs after it and on later
        // recompositions, pointing the view at whatever player the view model holds at that
        // moment. With the controller off, the video shows without playback buttons.
        AndroidView(
            factory = { context -> PlayerView(context).apply { useController = false } },
            update = { playerView -> playerView.player = viewModel.player },
            modifier = Modifier.fillMaxSize()
        )
        // Aligned to the bottom of the Box and drawn after the player, so it covers the video's
        // lower edge with the given background colour.
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(backgroundColor)
                .padding(horizontal = 32.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(32.dp),
            verticalAlignment = Alignment.CenterVertically
        ) {
            // A weight of 1 gives this column all the width left over, which pushes the clock and
            // weather columns to the right edge.
            Column(modifier = Modifier.weight(1f)) {
                Text(welcomeTitle, color = textColor, style = MaterialTheme.typography.headlineMedium)
                Text(slogan, color = textColor, style = MaterialTheme.typography.titleLarge)
                uiState.error?.let { error ->
                    Text(error, color = Color(0xFFFF8A80), style = MaterialTheme.typography.bodyMedium)
                }
            }
            Column(horizontalAlignment = Alignment.End) {
                Text(uiState.currentTime, color = textColor, style = MaterialTheme.typography.displayMedium)
                Text(uiState.currentDate, color = textColor, style = MaterialTheme.typography.titleLarge)
            }
            // With no display info yet, the weather column is left out entirely rather than shown
            // empty.
            uiState.displayInfo?.let { info ->
                Column(horizontalAlignment = Alignment.End) {
                    Text("${info.city} - ${info.state}", color = textColor, style = MaterialTheme.typography.titleLarge)
                    Row(verticalAlignment = Alignment.CenterVertically) {
                        Image(
                            painter = painterResource(R.drawable.sun_icon),
                            contentDescription = null,
                            modifier = Modifier.size(36.dp).padding(end = 8.dp)
                        )
                        // Rounds to the nearest whole degree, so 27.4 becomes "27°C"; a null
                        // temperature shows "--°C".
                        Text(
                            info.temperature?.let { "${it.roundToInt()}°C" } ?: "--°C",
                            color = textColor,
                            style = MaterialTheme.typography.headlineLarge
                        )
                    }
                }
            }
        }
    }
}
