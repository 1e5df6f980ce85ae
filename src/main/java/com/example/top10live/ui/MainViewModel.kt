/*
 * Holds the screen state for a live-channel player and links it to a channel repository, a
 * playback manager and an interstitial ad helper. The repository's flows are re-exposed as they
 * are. Local state flows for category, search, route and active channel are combined with them
 * into a derived category list and a filtered channel list. On creation, the view model loads
 * configuration, detects TV hardware, starts either Firebase sync or a cache-then-network sync,
 * and launches loops for auto-play, periodic refresh and presence pings. Channel selection drives
 * playback and ad pacing. Routing to web screens pauses playback and restores it afterwards.
 */
package com.example.top10live.ui

import android.app.Activity
import android.app.Application
import android.app.UiModeManager
import android.content.Context
import android.content.pm.PackageManager
import android.content.res.Configuration
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.example.top10live.data.config.ApiConfig
import com.example.top10live.data.config.DataSourceMode
import com.example.top10live.data.model.AdConfig
import com.example.top10live.data.model.Announcement
import com.example.top10live.data.model.BannerAd
import com.example.top10live.data.model.Category
import com.example.top10live.data.model.Channel
import com.example.top10live.data.model.ExternalLink
import com.example.top10live.data.model.ScreenRoute
import com.example.top10live.data.repository.ChannelRepository
import com.example.top10live.player.Top10PlayerManager
import com.example.top10live.ui.components.InterstitialController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch

/**
 * Central app state: wires the streaming feed (refresh + periodic sync + cache) to playback,
 * category/search filtering, TV-mode detection, and active-screen navigation.
 */
class MainViewModel(application: Application) : AndroidViewModel(application) {

    init {
        // Make sure the feed configuration is loaded before the repository is created.
        ApiConfig.init(application)
    }

    /**
     * Counts channel changes only when ads are enabled and an activity is passed, so auto-play and
     * other selections without an activity never advance it.
     */
    private var channelChangeCounter = 0

    private val repository = ChannelRepository(application.applicationContext)

    /** Playback engine. */
    val playerManager = Top10PlayerManager(application.applicationContext)

    /** Currently configured API endpoint. */
    var apiBaseUrl: String = ApiConfig.baseUrl
        /**
         * Writers set ApiConfig first and then read the value back, so this mirrors whatever
         * ApiConfig holds afterwards.
         */
        private set

    // --- Streaming feed (from repository) ---
    val channels: StateFlow<List<Channel>> = repository.channels
    val categoriesFromApi: StateFlow<List<Category>> = repository.categories
    val announcement: StateFlow<Announcement> = repository.announcement
    val tickerEnabled: StateFlow<Boolean> = repository.tickerEnabled
    val onlineUsers: StateFlow<Int> = repository.onlineUsers
    val banners: StateFlow<List<BannerAd>> = repository.banners
    val adConfig: StateFlow<AdConfig> = repository.adConfig
    val links: StateFlow<List<ExternalLink>> = repository.links
    val isLoading: StateFlow<Boolean> = repository.isLoading
    val loadError: StateFlow<String?> = repository.loadError

    // --- UI state ---
    private val _selectedCategory = MutableStateFlow("all")
    val selectedCategory: StateFlow<String> = _selectedCategory.asStateFlow()

    private val _searchQuery = MutableStateFlow("")
    val searchQuery: StateFlow<String> = _searchQuery.asStateFlow()

    private val _isSearchOpen = MutableStateFlow(false)
    val isSearchOpen: StateFlow<Boolean> = _isSearchOpen.asStateFlow()

    private val _activeChannel = MutableStateFlow<Channel?>(null)
    val activeChannel: StateFlow<Channel?> = _activeChannel.asStateFlow()

    private val _currentRoute = MutableStateFlow(ScreenRoute.HOME)
    val currentRoute: StateFlow<ScreenRoute> = _currentRoute.asStateFlow()

    private val _activeLink = MutableStateFlow<ExternalLink?>(null)
    val activeLink: StateFlow<ExternalLink?> = _activeLink.asStateFlow()

    private val _isTvDevice = MutableStateFlow(false)
    val isTvDevice: StateFlow<Boolean> = _isTvDevice.asStateFlow()

    /**
     * Categories derived from the API when present, otherwise synthesized from the channels'
     * declared categories.
     */
    val categories: StateFlow<List<Category>> = combine(
        categoriesFromApi, channels, _selectedCategory
    ) { apiCats, list, _ ->
        if (apiCats.isEmpty()) {
            // Grouping by name is case-sensitive, but the counts below compare ignoring case. For
            // channel categories "Sports", "news", "Sports" and "", this gives "Sports" and
            // "news", in that order, because uppercase letters sort before lowercase.
            val derived = list.map { it.category }
                .filter { it.isNotBlank() }
                .distinct()
                .sorted()
            buildList {
                // The "all" entry counts every channel, including those with a blank category.
                add(Category(id = "all", name = "All", count = list.size))
                derived.forEach { name ->
                    add(
                        Category(
                            id = name.lowercase(),
                            name = name,
                            count = list.count { it.category.equals(name, true) }
                        )
                    )
                }
            }
        } else {
            buildList {
                add(Category(id = "all", name = "All", count = list.size))
                apiCats
                    .sortedBy { it.sortOrder }
                    .forEach { c ->
                        add(
                            c.copy(
                                id = c.slug.ifBlank { c.name.lowercase() },
                                count = list.count {
                                    it.category.equals(c.name, true)
                                }
                            )
                        )
                    }
            }
        }
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    /**
     * Channels visible on the current screen: favorites, category and free-text search applied to
     * the live feed.
     */
    val filteredChannels: StateFlow<List<Channel>> = combine(
        channels, _selectedCategory, _searchQuery, _currentRoute, categories
    ) { list, cat, query, route, cats ->
        var result = list
        // The favorites route narrows the list first, so category and search filters apply only
        // within favorites there.
        if (route == ScreenRoute.FAVORITES) {
            result = result.filter { it.isFavorite }
        }
        if (cat.isNotBlank() && !cat.equals("all", ignoreCase = true)) {
            // The selection may be a category id or a name. It is resolved to the category's
            // display name, and the raw value is used if nothing matches.
            val selectedName = cats.firstOrNull {
                it.id.equals(cat, ignoreCase = true) || it.name.equals(cat, ignoreCase = true)
            }?.name ?: cat
            result = result.filter {
                // Three forms match. For example, a channel category "Live Sports" matches the
                // selection "live-sports" through the third clause, because it becomes
                // "live-sports".
                it.category.equals(selectedName.trim(), ignoreCase = true) ||
                    it.category.equals(cat, ignoreCase = true) ||
                    it.category.lowercase().replace(" ", "-").equals(cat.lowercase(), ignoreCase = true)
            }
        }
        if (query.isNotBlank()) {
            // Matching is a substring test on the name, the category or the channel number's
            // digits, so "12" also matches channel 112.
            val q = query.trim().lowercase()
            result = result.filter {
                it.name.lowercase().contains(q) ||
                    it.category.lowercase().contains(q) ||
                    it.channelNumber.toString().contains(q)
            }
        }
        result
    }.stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), emptyList())

    init {
        // Runs before any sync, so TV hardware starts on the TV interface route.
        detectTvEnvironment(application)

        if (repository.isFirebaseMode) {
            // Firebase mode: the repository keeps the feed in sync itself.
            repository.startFirebaseSync()
        } else {
            // The cache load and the forced sync run in sequence in one coroutine, so cached data
            // can show before the network result.
            viewModelScope.launch {
                repository.loadCache()
                repository.sync(force = true)
            }
        }

        // Auto-play the first channel as soon as one is available.
        viewModelScope.launch {
            // Selects a channel only while none is active. Later feed updates never replace the
            // current choice.
            channels.collect { list ->
                val playable = list.filter { it.isActive && it.streamUrl.isNotBlank() }
                if (_activeChannel.value == null && playable.isNotEmpty()) {
                    selectChannel(playable.first())
                }
            }
        }

        // Periodic sync of the feed.
        viewModelScope.launch {
            while (isActive) {
                // Waits before the first call, so this loop's first sync comes one interval after
                // start. This loop runs in both data-source modes.
                delay(REFRESH_INTERVAL_MS)
                repository.sync()
            }
        }
        viewModelScope.launch {
            while (isActive) {
                // Sends a ping at once, then again after each interval.
                repository.sendPresencePing()
                delay(PRESENCE_PING_INTERVAL_MS)
            }
        }
    }

    /**
     * Each call launches its own coroutine, and earlier ones are not cancelled, so syncs can
     * overlap.
     */
    fun refresh(force: Boolean = true) {
        viewModelScope.launch { repository.sync(force = force) }
    }

    fun updateApiBaseUrl(url: String) {
        ApiConfig.baseUrl = url
        apiBaseUrl = ApiConfig.baseUrl
        refresh(force = true)
    }

    fun resetApiBaseUrl() {
        ApiConfig.reset()
        apiBaseUrl = ApiConfig.baseUrl
        refresh(force = true)
    }

    /** REST/Firebase mode control. Switching mode restarts the active data sync. */
    fun setDataSourceMode(mode: DataSourceMode) {
        // Stopping first means each mode switch begins with no sync from this repository still
        // running before a new one starts.
        repository.stopFirebaseSync()
        // Firebase sync restarts if either the requested mode or ApiConfig's current mode is
        // Firebase. Only when neither is Firebase does a forced REST refresh run.
        if (mode == DataSourceMode.FIREBASE || ApiConfig.mode == DataSourceMode.FIREBASE) {
            repository.startFirebaseSync()
        } else {
            refresh(force = true)
        }
    }

    /** The first active banner for a given placement. */
    fun bannerFor(placement: String): BannerAd? =
        banners.value.firstOrNull {
            // Placement and status compare ignoring case. The first match in list order wins.
            it.placement.equals(placement, ignoreCase = true) && it.status.equals("active", ignoreCase = true)
        }

    private fun detectTvEnvironment(context: Context) {
        val uiModeManager = context.getSystemService(Context.UI_MODE_SERVICE) as? UiModeManager
        // Either signal is enough: the television UI mode or the leanback system feature.
        val isTv = (uiModeManager?.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION) ||
            context.packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
        _isTvDevice.value = isTv
        if (isTv) _currentRoute.value = ScreenRoute.TV_INTERFACE
    }

    /** Select a channel and start playback. Optionally triggers an interstitial ad on change. */
    fun selectChannel(channel: Channel, activity: Activity? = null) {
        // The channel becomes active even with a blank stream URL, and in that case playback is
        // stopped instead.
        _activeChannel.value = channel
        if (channel.streamUrl.isNotBlank()) {
            playerManager.playChannel(
                url = channel.streamUrl,
                backupUrl = channel.backupStreamUrl,
                authUrl = channel.authUrl
            )
        } else {
            playerManager.stop()
        }

        // Interstitial frequency control: every Nth channel change.
        val ads = adConfig.value
        // With a frequency of 0, the default of 3 applies. Changes 1 and 2 only preload an ad.
        // Change 3 shows it if one is ready and passes a preload as the callback. If no ad unit is
        // set in the config or on any interstitial banner, nothing happens.
        if (ads.admobEnabled && activity != null) {
            channelChangeCounter++
            val freq = if (ads.interstitialFrequency > 0) ads.interstitialFrequency else 3
            val adUnit = ads.interstitialAdUnit.ifBlank {
                banners.value.firstOrNull { it.admobFormat.equals("interstitial", true) }?.adUnitId ?: ""
            }
            if (adUnit.isNotBlank() && channelChangeCounter % freq == 0) {
                InterstitialController.showIfReady(activity) { InterstitialController.preload(activity, adUnit) }
            } else if (adUnit.isNotBlank()) {
                InterstitialController.preload(activity, adUnit)
            }
        }
    }

    fun selectCategory(categoryId: String) { _selectedCategory.value = categoryId }
    fun setSearchQuery(query: String) { _searchQuery.value = query }
    fun toggleSearchOpen() {
        _isSearchOpen.value = !_isSearchOpen.value
        // Closing search clears the query, so the filtered list returns to the unsearched results.
        if (!_isSearchOpen.value) _searchQuery.value = ""
    }

    /**
     * Route to a screen. Entering web content pauses playback; leaving it resumes playback if it
     * was playing before.
     */
    fun navigateTo(route: ScreenRoute) {
        // Must run before the route is assigned, because the policy compares the target with the
        // current route.
        applyWebAudioPolicy(route)
        _currentRoute.value = route
    }

    /** Open a link on the in-app web screen. */
    fun openLink(link: ExternalLink) {
        applyWebAudioPolicy(ScreenRoute.WEB_LINK)
        _activeLink.value = link
        _currentRoute.value = ScreenRoute.WEB_LINK
    }

    /**
     * Records whether playback was running when web content was entered. It is reset to false on
     * leaving.
     */
    private var resumeAfterWeb = false
    private fun applyWebAudioPolicy(target: ScreenRoute) {
        val isWeb = target == ScreenRoute.LINKS || target == ScreenRoute.WEB_LINK
        val wasWeb = _currentRoute.value == ScreenRoute.LINKS || _currentRoute.value == ScreenRoute.WEB_LINK
        when {
            // For example, going from HOME to LINKS while playing stores true and pauses playback.
            // Going from LINKS to WEB_LINK changes nothing. Returning to HOME then resumes
            // playback.
            isWeb && !wasWeb -> { resumeAfterWeb = playerManager.isPlaying.value; playerManager.pause() }
            !isWeb && wasWeb -> { if (resumeAfterWeb) playerManager.resume(); resumeAfterWeb = false }
        }
    }

    fun toggleFavorite(channelId: String) { repository.toggleFavorite(channelId) }

    fun nextChannel() = stepChannel(+1)
    fun previousChannel() = stepChannel(-1)

    private fun stepChannel(delta: Int) {
        val playable = channels.value.filter { it.isActive && it.streamUrl.isNotBlank() }
        // Steps only among active channels with a stream URL. With none, nothing happens.
        if (playable.isEmpty()) return
        val current = _activeChannel.value
        if (current == null) {
            selectChannel(playable.first())
            return
        }
        // If the current channel is no longer playable, stepping counts from the first entry.
        val index = playable.indexOfFirst { it.id == current.id }.let { if (it == -1) 0 else it }
        // Adding the size before the second modulo keeps the index non-negative. For example, with
        // size 5, index 0 and delta -1, this gives (-1 % 5 + 5) % 5 = 4, wrapping to the last
        // channel.
        val next = ((index + delta) % playable.size + playable.size) % playable.size
        selectChannel(playable[next])
    }

    override fun onCleared() {
        super.onCleared()
        // Releases the repository and the player. The viewModelScope loops above are cancelled
        // when the view model is cleared.
        repository.release()
        playerManager.release()
    }

    companion object {
        /**
         * Time between periodic feed syncs, in milliseconds.
         */
        private const val REFRESH_INTERVAL_MS = 60_000L

        /** Interval between presence pings. */
        private const val PRESENCE_PING_INTERVAL_MS = 40_000L
    }
}
