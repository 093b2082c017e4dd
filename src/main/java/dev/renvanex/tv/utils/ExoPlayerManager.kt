/*
 * Wraps one ExoPlayer that streams HLS URLs through a 100 MB least-recently-used disk cache in the
 * app's cache folder, fetching anything not cached over HTTP. initializePlayer must run before
 * playVideo or playVideos, which otherwise do nothing. releasePlayer drops the player, so a later
 * initializePlayer builds a new one. Both play methods build sources from the same cache-backed
 * factory, then prepare and start playback. The SimpleCache lives in a process-wide map, so every
 * manager using that folder reuses it.
 */
package dev.renvanex.tv.utils

import android.content.Context
import androidx.media3.common.MediaItem
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.datasource.HttpDataSource
import androidx.media3.datasource.cache.CacheDataSource
import androidx.media3.datasource.cache.LeastRecentlyUsedCacheEvictor
import androidx.media3.datasource.cache.SimpleCache
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import java.io.File

class ExoPlayerManager(private val context: Context) {
    private var player: ExoPlayer? = null
    /**
     * 100 × 1024 × 1024 = 104,857,600 bytes; the evictor drops the least recently used cached data
     * once the total passes this.
     */
    private val cacheSize = 100L * 1024L * 1024L // 100MB cache size
    private val cacheDirectory = File(context.cacheDir, "media_cache")
    private val cacheEvictor = LeastRecentlyUsedCacheEvictor(cacheSize)
    // SimpleCache allows one instance per folder in a process, so a reopened activity's manager
    // shares the one made first.
    private val simpleCache = caches.getOrPut(cacheDirectory.absolutePath) { SimpleCache(cacheDirectory, cacheEvictor) }

    private val httpDataSourceFactory: HttpDataSource.Factory = DefaultHttpDataSource.Factory()
    /**
     * Reads come from simpleCache when the data is there, and otherwise are fetched over HTTP and
     * written into it; on a cache error, reading skips the cache and goes upstream.
     */
    private val cacheDataSourceFactory = CacheDataSource.Factory()
        .setCache(simpleCache)
        .setUpstreamDataSourceFactory(httpDataSourceFactory)
        .setFlags(CacheDataSource.FLAG_IGNORE_CACHE_ON_ERROR)

    fun initializePlayer() {
        // Repeated calls keep the existing player until releasePlayer clears it.
        if (player == null) {
            player = ExoPlayer.Builder(context)
                .setMediaSourceFactory(DefaultMediaSourceFactory(cacheDataSourceFactory))
                .build()
                .apply {
                    repeatMode = Player.REPEAT_MODE_OFF
                }
        }
    }

    fun playVideos(videoUrls: List<String>, listener: Player.Listener) {
        player?.apply {
            clearMediaItems()
            // Sources are appended in list order, so the playlist follows videoUrls; an empty list
            // leaves nothing to play.
            videoUrls.forEach { videoUrl ->
                val mediaItem = MediaItem.fromUri(videoUrl)
                val mediaSource = HlsMediaSource.Factory(cacheDataSourceFactory)
                    .createMediaSource(mediaItem)
                addMediaSource(mediaSource)
            }
            addListener(listener)
            prepare()
            playWhenReady = true
        }
    }

    fun playVideo(videoUrl: String, listener: Player.Listener) {
        player?.apply {
            clearMediaItems()

            val mediaItem = MediaItem.fromUri(videoUrl)
            val mediaSource = HlsMediaSource.Factory(cacheDataSourceFactory)
                .createMediaSource(mediaItem)
            // setMediaSource replaces the whole playlist with this single item.
            setMediaSource(mediaSource)

            addListener(listener)
            prepare()
            playWhenReady = true
        }
    }

    fun getPlayer(): ExoPlayer? {
        return player
    }

    fun releasePlayer() {
        player?.release()
        // Setting this to null lets initializePlayer build a fresh player.
        player = null
    }

    fun pause() {
        player?.playWhenReady = false
    }

    fun resume() {
        player?.playWhenReady = true
    }

    private companion object {
        /**
         * Keyed by absolute folder path; nothing removes entries, so a cache outlives released
         * players.
         */
        val caches = mutableMapOf<String, SimpleCache>()
    }
}
