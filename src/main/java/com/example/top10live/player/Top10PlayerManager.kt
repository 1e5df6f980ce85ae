/*
 * Wraps one Media3 ExoPlayer built on the main looper and publishes its playback state, error
 * text, playing flag, volume and mute as StateFlows. playChannel records the channel's primary,
 * backup and signing URLs, then playResolvedUrl may fetch a signed URL on a single background
 * thread and post the result back to the main thread. playStreamInternal then splits off any "|"
 * header suffix and loads either an HLS source or a default media source. After a player error it
 * switches once to the backup URL, then schedules up to three delayed reconnects, and reaching
 * READY resets that counter. stop and release bump playGeneration so signing answers that arrive
 * after them are ignored.
 */
package com.example.top10live.player

import android.content.Context
import android.net.Uri
import android.os.Handler
import android.os.Looper
import android.util.Log
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.datasource.DefaultDataSource
import androidx.media3.datasource.DefaultHttpDataSource
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.hls.HlsMediaSource
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import com.example.top10live.data.config.AppSettings
import com.example.top10live.data.model.PlayerState
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONObject
import java.net.HttpURLConnection
import java.net.URL
import java.util.concurrent.Executors

/**
 * Construction only posts player creation to the main looper, so exoPlayer stays null until that
 * post runs, unless the player getter is read on the main thread first and builds it there.
 */
class Top10PlayerManager(private val context: Context) {
    private val tag = "Top10PlayerManager"
    /**
     * Null before creation, after a failed build, and again after release.
     */
    private var exoPlayer: ExoPlayer? = null
    /**
     * Carries the deferred creation, the delayed reconnects and the hop back from the signing
     * thread.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    private val _playerState = MutableStateFlow(PlayerState.IDLE)
    val playerState: StateFlow<PlayerState> = _playerState.asStateFlow()

    private val _errorMessage = MutableStateFlow<String?>(null)
    val errorMessage: StateFlow<String?> = _errorMessage.asStateFlow()

    private val _isPlaying = MutableStateFlow(false)
    val isPlaying: StateFlow<Boolean> = _isPlaying.asStateFlow()

    // Volume and mute state.
    private val _isMuted = MutableStateFlow(false)
    val isMuted: StateFlow<Boolean> = _isMuted.asStateFlow()
    private val _volume = MutableStateFlow(1f)
    val volume: StateFlow<Float> = _volume.asStateFlow()
    /**
     * Only setVolume writes this, and only with a positive value, so toggleMute always has a
     * non-zero level to restore.
     */
    private var lastNonZeroVolume = 1f

    // Last-played stream, kept so error recovery / retry can replay it.
    private var currentUrl: String = ""
    private var currentBackupUrl: String = ""
    private var currentAuthUrl: String = ""
    /**
     * Set when an error switches to the backup URL and cleared by playChannel and retry. While it
     * is set, a second backup switch is skipped and a late signed URL for the primary is dropped.
     */
    private var isUsingBackup = false
    /**
     * Counts scheduled reconnects. Reset by playChannel and on READY, it sets the delay: 2 s, then
     * 4 s, then 6 s.
     */
    private var reconnectAttempts = 0
    // Bumped by stop and release, so a signing answer that arrives after them is dropped.
    private var playGeneration = 0

    // Background executor resolves signed stream URLs off the main thread.
    private val authExecutor = Executors.newSingleThreadExecutor()

    /**
     * The primary URL goes back through playResolvedUrl, so a fresh signature is requested when an
     * auth URL is set, while the backup is loaded directly.
     */
    private val reconnectRunnable = Runnable {
        if (currentUrl.isNotBlank()) {
            Log.i(tag, "Auto-reconnecting, attempt $reconnectAttempts")
            if (isUsingBackup) playStreamInternal(currentBackupUrl) else playResolvedUrl(currentUrl)
        }
    }

    init {
        // Settings are initialised before the posted block calls applyQuality, which reads them.
        AppSettings.init(context)
        mainHandler.post {
            try {
                initializePlayer()
                applyQuality()
            } catch (t: Throwable) {
                Log.e(tag, "Failed to initialize player on main looper", t)
                _playerState.value = PlayerState.ERROR
                _errorMessage.value = "Player initialization failed: ${t.localizedMessage}"
            }
        }
    }

    /** Applies the user's stream-quality cap to the player. */
    fun applyQuality() {
        val player = exoPlayer ?: return
        try {
            // For example, 720 gives setMaxVideoSize(Int.MAX_VALUE, 720), while 0 or -1 lift the
            // limit in both dimensions.
            val maxHeight = AppSettings.effectiveMaxHeight // non-positive = no cap
            val params = player.trackSelectionParameters
                .buildUpon()
                .setMaxVideoSize(Int.MAX_VALUE, if (maxHeight > 0) maxHeight else Int.MAX_VALUE)
                .build()
            player.trackSelectionParameters = params
        } catch (t: Throwable) {
            Log.w(tag, "Unable to apply stream quality cap", t)
        }
    }

    private fun initializePlayer() {
        // Both init and the player getter call this, so the guard keeps a single instance.
        if (exoPlayer != null) return
        try {
            exoPlayer = ExoPlayer.Builder(context)
                .setLooper(Looper.getMainLooper())
                .setSeekBackIncrementMs(10_000)
                .setSeekForwardIncrementMs(10_000)
                .build().apply {
                    addListener(object : Player.Listener {
                        override fun onPlaybackStateChanged(playbackState: Int) {
                            when (playbackState) {
                                Player.STATE_BUFFERING -> _playerState.value = PlayerState.BUFFERING
                                // A pending reconnect is cancelled here so that a stream which
                                // recovered on its own is not reloaded.
                                Player.STATE_READY -> {
                                    _playerState.value = PlayerState.READY
                                    _errorMessage.value = null
                                    reconnectAttempts = 0
                                    mainHandler.removeCallbacks(reconnectRunnable)
                                }
                                Player.STATE_ENDED -> _playerState.value = PlayerState.ENDED
                                Player.STATE_IDLE -> _playerState.value = PlayerState.IDLE
                            }
                        }

                        override fun onIsPlayingChanged(playing: Boolean) {
                            _isPlaying.value = playing
                        }

                        // Recovery runs in a fixed order: one switch to the backup, then timed
                        // reconnects of the current source, then a manual-retry message.
                        override fun onPlayerError(error: PlaybackException) {
                            _playerState.value = PlayerState.ERROR
                            val detailedMsg = error.localizedMessage ?: "Playback error"
                            Log.w(tag, "Playback error: $detailedMsg", error)
                            // First try the channel's backup/alternate URL.
                            if (!isUsingBackup && currentBackupUrl.isNotBlank()) {
                                // The flag is set before the backup is loaded, so a failing backup
                                // falls through to the reconnect branch instead of looping.
                                isUsingBackup = true
                                playStreamInternal(currentBackupUrl)
                                return
                            }
                            // Then auto-reconnect with backoff.
                            if (AppSettings.autoReconnect &&
                                reconnectAttempts < MAX_RECONNECT_ATTEMPTS &&
                                currentUrl.isNotBlank()
                            ) {
                                // With autoReconnect on, errors 1, 2 and 3 schedule retries after
                                // 2000, 4000 and 6000 ms, and a fourth error shows the retry
                                // prompt.
                                reconnectAttempts++
                                _errorMessage.value =
                                    "সংযোগ বিচ্ছিন্ন — আবার চেষ্টা করা হচ্ছে ($reconnectAttempts/$MAX_RECONNECT_ATTEMPTS)"
                                // Removing first keeps at most one reconnect pending.
                                mainHandler.removeCallbacks(reconnectRunnable)
                                mainHandler.postDelayed(reconnectRunnable, 2_000L * reconnectAttempts)
                            } else {
                                _errorMessage.value = "Stream error. Tap retry to reconnect."
                            }
                        }
                    })
                    playWhenReady = true
                    // setVolume calls made before creation only update the flow, and this line
                    // carries that level into the new player.
                    volume = _volume.value
                }
        } catch (t: Throwable) {
            Log.e(tag, "Error creating ExoPlayer", t)
            _playerState.value = PlayerState.ERROR
            _errorMessage.value = "Unable to create media player."
        }
    }

    /**
     * Builds lazily, but only when read on the main thread. Off-main reads return whatever exists,
     * possibly null.
     */
    val player: ExoPlayer? get() {
        if (exoPlayer == null && Looper.myLooper() == Looper.getMainLooper()) {
            try { initializePlayer() } catch (t: Throwable) { Log.e(tag, "Error in getPlayer", t) }
        }
        return exoPlayer
    }

    /**
     * Plays a channel. When [authUrl] is provided, the stream URL is first
     * exchanged for a signed URL off the main thread — if that
     * fails, it plays [url] unchanged.
     */
    fun playChannel(url: String, backupUrl: String = "", authUrl: String = "") {
        // Replacing the stored URLs and resetting the recovery state makes later errors and
        // retries refer to this channel.
        currentUrl = url
        currentBackupUrl = backupUrl
        currentAuthUrl = authUrl
        isUsingBackup = false
        reconnectAttempts = 0
        // Stops a reconnect that is still queued from the previous channel from replaying the old
        // stream.
        mainHandler.removeCallbacks(reconnectRunnable)
        _errorMessage.value = null
        if (Looper.myLooper() == Looper.getMainLooper()) playResolvedUrl(url)
        else mainHandler.post { playResolvedUrl(url) }
    }

    /** Resolves a signed URL (if configured), then starts playback on the main thread. */
    private fun playResolvedUrl(url: String) {
        // Without an auth URL the stream is loaded as given, and its type comes from the URL text.
        if (url.isBlank() || currentAuthUrl.isBlank()) {
            playStreamInternal(url)
            return
        }
        // The generation is captured now and compared when the answer arrives.
        val generation = playGeneration
        // The callback runs on the signing thread, so it posts back. Whether signing succeeded or
        // fell back to the original, the result is loaded as HLS.
        resolveSignedUrl(url, currentAuthUrl) { resolved ->
            mainHandler.post {
                // Skip if the user moved to another channel, or playback was stopped, while we signed.
                if (url == currentUrl && !isUsingBackup && generation == playGeneration) playStreamInternal(resolved, forceHls = true)
            }
        }
    }

    /**
     * Any exception from the request is swallowed, and onReady receives the original URL in its
     * place.
     */
    private fun resolveSignedUrl(original: String, authUrl: String, onReady: (String) -> Unit) {
        authExecutor.execute {
            val signed = try {
                requestSignedUrl(original, authUrl)
            } catch (t: Throwable) {
                Log.w(tag, "Stream signing failed, using the original URL", t)
                null
            }
            onReady(signed ?: original)
        }
    }

    /**
     * Returns null for a non-2xx status, a missing or false "ok", a blank "sig", an "exp" of zero
     * or less, or no id. Network and JSON exceptions propagate to resolveSignedUrl.
     */
    private fun requestSignedUrl(original: String, authUrl: String): String? {
        val conn = (URL(authUrl).openConnection() as HttpURLConnection).apply {
            connectTimeout = 8_000
            readTimeout = 8_000
            requestMethod = "GET"
            instanceFollowRedirects = true
            setRequestProperty("Accept", "application/json")
        }
        return try {
            // An early return inside try still runs the finally block, so the connection is always
            // disconnected.
            if (conn.responseCode !in 200..299) return null
            val body = conn.inputStream.bufferedReader().use { it.readText() }
            val json = JSONObject(body)
            if (!json.optBoolean("ok", false)) return null
            val sig = json.optString("sig")
            val exp = json.optLong("exp", 0L)
            if (sig.isBlank() || exp <= 0L) return null

            // The header suffix is removed before parsing so it is not read as part of the URI.
            val baseUrl = original.substringBefore('|') // headers are re-added below
            val uri = Uri.parse(baseUrl)
            // An id from the JSON takes precedence; otherwise the original's id query parameter is
            // used.
            val id = json.optString("id").ifBlank { uri.getQueryParameter("id").orEmpty() }
            if (id.isBlank()) return null
            // clearQuery drops every other parameter. For example, "base?id=7&t=x|Referer=r" with
            // sig "s" and exp 100 becomes "base?id=7&exp=100&sig=s|Referer=r".
            val signed = uri.buildUpon()
                .clearQuery()
                .appendQueryParameter("id", id)
                .appendQueryParameter("exp", exp.toString())
                .appendQueryParameter("sig", sig)
                .build()
                .toString()
            // Re-attach any header suffix the original carried.
            val headerSuffix = original.substringAfter('|', "")
            if (headerSuffix.isBlank()) signed else "$signed|$headerSuffix"
        } finally {
            conn.disconnect()
        }
    }

    /**
     * Every failure, including a blank URL, ends in the ERROR state with a message rather than an
     * exception.
     */
    private fun playStreamInternal(streamUrl: String, forceHls: Boolean = false) {
        try {
            // Reading the getter may build the player when called on the main thread. If no player
            // exists, the call quietly does nothing.
            val player = this.player ?: return
            if (streamUrl.isBlank()) {
                _playerState.value = PlayerState.ERROR
                _errorMessage.value = "No stream URL available."
                return
            }
            _playerState.value = PlayerState.BUFFERING
            _errorMessage.value = null

            val parsedUrl = parsePlaybackHeaders(streamUrl)
            // Parsed headers become default request properties. The built-in user agent is added
            // only when no header is named User-Agent in any letter case.
            val dataSourceFactory = DefaultHttpDataSource.Factory().apply {
                setAllowCrossProtocolRedirects(true)
                setConnectTimeoutMs(15_000)
                setReadTimeoutMs(15_000)
                if (parsedUrl.headers.isNotEmpty()) {
                    setDefaultRequestProperties(parsedUrl.headers)
                }
                if (parsedUrl.headers.keys.none { it.equals("User-Agent", ignoreCase = true) }) {
                    setUserAgent(DEFAULT_USER_AGENT)
                }
            }

            val uri = Uri.parse(parsedUrl.url)
            // HLS is chosen when forced or when ".m3u8" appears anywhere in the URL, query
            // included. Chunkless preparation lets it start from the playlist alone.
            val mediaSource = if (forceHls ||
                parsedUrl.url.contains(".m3u8", ignoreCase = true) ||
                parsedUrl.url.contains("extension=.m3u8", ignoreCase = true)
            ) {
                HlsMediaSource.Factory(
                    DefaultDataSource.Factory(context, dataSourceFactory)
                ).setAllowChunklessPreparation(true)
                    .createMediaSource(
                        MediaItem.Builder()
                            .setUri(uri)
                            .setMimeType("application/x-mpegURL")
                            .build()
                    )
            } else {
                // Other URLs let the default factory infer the container from the URI.
                DefaultMediaSourceFactory(
                    DefaultDataSource.Factory(context, dataSourceFactory)
                ).createMediaSource(MediaItem.fromUri(uri))
            }
            // Setting a new source replaces whatever was loaded, including a failed stream.
            player.setMediaSource(mediaSource)
            player.prepare()
            player.play()
        } catch (t: Throwable) {
            Log.e(tag, "Error setting media source", t)
            _playerState.value = PlayerState.ERROR
            _errorMessage.value = "Failed to load channel stream."
        }
    }

    /** Retries playback of the last-played stream. */
    fun retry() {
        // Goes through playChannel, so the attempt counter resets and both signing and the backup
        // fallback are available again.
        if (currentUrl.isNotBlank()) {
            isUsingBackup = false
            playChannel(currentUrl, currentBackupUrl, currentAuthUrl)
        }
    }

    fun togglePlayPause() {
        try {
            exoPlayer?.let { p -> if (p.isPlaying) p.pause() else p.play() }
        } catch (t: Throwable) { Log.e(tag, "Error toggling play/pause", t) }
    }

    // ---- Volume / mute ----

    fun toggleMute() {
        // Unmuting restores at least 0.3, so a remembered 0.1 comes back as 0.3.
        if (_isMuted.value || _volume.value <= 0f) {
            setVolume(lastNonZeroVolume.coerceAtLeast(0.3f))
        } else {
            setVolume(0f)
        }
    }

    fun setVolume(value: Float) {
        // The value is clamped, so volumeUp at 0.95 gives 1.0 and volumeDown at 0.05 gives 0,
        // which also sets muted.
        val v = value.coerceIn(0f, 1f)
        _volume.value = v
        _isMuted.value = v <= 0f
        if (v > 0f) lastNonZeroVolume = v
        try { exoPlayer?.volume = v } catch (t: Throwable) {
            Log.w(tag, "Error setting volume", t)
        }
    }

    /**
     * Steps are added as floats, so repeated presses can land slightly off exact tenths before
     * clamping.
     */
    fun volumeUp() = setVolume(_volume.value + VOLUME_STEP)
    fun volumeDown() = setVolume(_volume.value - VOLUME_STEP)

    fun pause() {
        try {
            exoPlayer?.pause()
        } catch (t: Throwable) {
            Log.w(tag, "Error pausing player", t)
        }
    }

    fun resume() {
        try {
            exoPlayer?.play()
        } catch (t: Throwable) {
            Log.w(tag, "Error resuming player", t)
        }
    }

    fun stop() {
        try {
            // Incremented first, so a signing answer that is already in flight fails the
            // generation check.
            playGeneration++
            mainHandler.removeCallbacks(reconnectRunnable)
            exoPlayer?.stop()
            // Clearing the items leaves nothing to resume if play is called later.
            exoPlayer?.clearMediaItems()
            _isPlaying.value = false
            _playerState.value = PlayerState.IDLE
        } catch (t: Throwable) { Log.e(tag, "Error stopping player", t) }
    }

    fun release() {
        try {
            // shutdown lets a running signing task finish, and its posted result is then dropped
            // by the generation check.
            playGeneration++
            authExecutor.shutdown()
            mainHandler.removeCallbacks(reconnectRunnable)
            exoPlayer?.release()
            // Clearing the field lets a later read of player on the main thread build a new
            // player.
            exoPlayer = null
            _isPlaying.value = false
            _playerState.value = PlayerState.IDLE
        } catch (t: Throwable) { Log.e(tag, "Error releasing player", t) }
    }

    // Splits "url|Header=value&Header2=value" into the URL and its request headers.
    private fun parsePlaybackHeaders(raw: String): ParsedStreamUrl {
        // No '|', or one at index 0, returns the raw string unchanged with no headers.
        val separatorIndex = raw.indexOf('|')
        if (separatorIndex <= 0) return ParsedStreamUrl(url = raw, headers = emptyMap())

        val baseUrl = raw.substring(0, separatorIndex).trim()
        // A base that is blank after trimming is treated the same way.
        if (baseUrl.isEmpty()) return ParsedStreamUrl(url = raw, headers = emptyMap())

        val headers = linkedMapOf<String, String>()
        // Segments split on every '&' and then on their first '=', so values may contain '=' but
        // not '&'. For example, "u|Referer=a&X=" yields url "u" and headers {Referer=a}.
        raw.substring(separatorIndex + 1).split('&').forEach { segment ->
            val equalsIndex = segment.indexOf('=')
            if (equalsIndex <= 0) return@forEach
            val key = segment.substring(0, equalsIndex).trim()
            val value = segment.substring(equalsIndex + 1).trim()
            if (key.isEmpty() || value.isEmpty()) return@forEach
            // For a repeated key the last value wins. The linked map keeps first-seen order.
            headers[key] = value
        }
        return ParsedStreamUrl(url = baseUrl, headers = headers)
    }

    private data class ParsedStreamUrl(
        val url: String,
        val headers: Map<String, String>
    )

    companion object {
        private const val DEFAULT_USER_AGENT =
            "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/124.0.0.0 Safari/537.36"
        /**
         * Serves as both the retry cap in onPlayerError and the denominator in its progress
         * message.
         */
        private const val MAX_RECONNECT_ATTEMPTS = 3
        private const val VOLUME_STEP = 0.1f
    }
}
