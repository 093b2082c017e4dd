package dev.renvanex.tv.ui.streaming

import dev.renvanex.tv.data.models.DisplayInfo
import dev.renvanex.tv.data.models.Video

/**
 * videos stays null until the first playlist answer arrives; the clock fields stay empty until
 * the first tick.
 */
data class StreamingUiState(
    val isLoading: Boolean = true,
    val error: String? = null,
    val displayInfo: DisplayInfo? = null,
    val videos: List<Video>? = null,
    val currentVideo: Video? = null,
    val currentTime: String = "",
    val currentDate: String = ""
)
