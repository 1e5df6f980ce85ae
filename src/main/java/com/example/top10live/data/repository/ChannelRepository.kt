/*
 * Keeps the app's content (channels, categories, announcement, ticker flag, banners, ad config,
 * links and online-user count) in StateFlows that the UI observes. The content comes from one of
 * two sources, chosen by ApiConfig.mode. In Firebase mode, startFirebaseSync attaches a value
 * listener per node, and each snapshot is parsed into JSONObjects and written to a flow. In HTTP
 * mode, sync fetches one combined payload, applies it through applyJson and saves the raw body as
 * a cache file. Both modes share the loading and error flows and lastSyncedAt. release ends the
 * repository for good, because it cancels the coroutine scope.
 */
package com.example.top10live.data.repository

import android.content.Context
import com.example.BuildConfig
import com.example.top10live.data.config.ApiConfig
import com.example.top10live.data.config.DataSourceMode
import com.example.top10live.data.model.AdConfig
import com.example.top10live.data.model.Announcement
import com.example.top10live.data.model.BannerAd
import com.example.top10live.data.model.Category
import com.example.top10live.data.model.Channel
import com.example.top10live.data.model.ExternalLink
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import com.google.firebase.database.ServerValue
import com.google.firebase.database.ValueEventListener
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * Content store for channels, categories, announcement, ticker, banners,
 * ad config and external links.
 *
 * - Data comes either from Firebase realtime listeners or from the HTTP API
 *   (`?action=all`), depending on the configured data source mode.
 * - A local JSON cache is kept so the app stays populated when offline.
 */
class ChannelRepository(
    private val context: Context? = null,
) {
    /**
     * Null when no Context was supplied, which turns loadCache and saveCache into no-ops.
     */
    private val cacheFile = context?.let { File(it.applicationContext.filesDir, "content_cache.json") }
    private val _channels = MutableStateFlow<List<Channel>>(emptyList())
    val channels: StateFlow<List<Channel>> = _channels.asStateFlow()

    private val _categories = MutableStateFlow<List<Category>>(emptyList())
    val categories: StateFlow<List<Category>> = _categories.asStateFlow()

    private val _announcement = MutableStateFlow(Announcement())
    val announcement: StateFlow<Announcement> = _announcement.asStateFlow()

    private val _tickerEnabled = MutableStateFlow(true)
    val tickerEnabled: StateFlow<Boolean> = _tickerEnabled.asStateFlow()

    private val _onlineUsers = MutableStateFlow(0)
    val onlineUsers: StateFlow<Int> = _onlineUsers.asStateFlow()

    private val _banners = MutableStateFlow<List<BannerAd>>(emptyList())
    val banners: StateFlow<List<BannerAd>> = _banners.asStateFlow()

    private val _adConfig = MutableStateFlow(AdConfig())
    val adConfig: StateFlow<AdConfig> = _adConfig.asStateFlow()

    private val _links = MutableStateFlow<List<ExternalLink>>(emptyList())
    val links: StateFlow<List<ExternalLink>> = _links.asStateFlow()

    /**
     * Starts true and is cleared by the first Firebase update, the watchdog, a listener
     * cancellation, a finished sync or a non-blank cache load.
     */
    internal val _isLoading = MutableStateFlow(true)
    val isLoading: StateFlow<Boolean> = _isLoading.asStateFlow()

    internal val _loadError = MutableStateFlow<String?>(null)
    val loadError: StateFlow<String?> = _loadError.asStateFlow()

    /**
     * Written by both a successful sync and each Firebase update; sync reads it for its cooldown,
     * and 0 means nothing has synced yet.
     */
    private var lastSyncedAt = 0L
    /**
     * Fallback for the HTTP ping and for applyJson when the server omits or fails to give a count.
     */
    private var lastOnlineUsers = 0

    /**
     * A getter, so every request reads the current ApiConfig value instead of one captured at
     * construction.
     */
    private val apiBaseUrl: String get() = ApiConfig.baseUrl

    // ── Firebase realtime mode ──────────────────────────────────────────────
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Every content and presence listener added by listen, kept so stopFirebaseSync can detach
     * them; the .info/connected listener is tracked separately.
     */
    private val listeners = mutableListOf<Pair<DatabaseReference, ValueEventListener>>()
    private var presenceJob: Job? = null
    private var presenceRef: DatabaseReference? = null
    private var connectedRef: DatabaseReference? = null
    private var connectedListener: ValueEventListener? = null
    private var firebaseStarted = false
    /**
     * Stays true after stopFirebaseSync, so a restart does not call setPersistenceEnabled a second
     * time.
     */
    private var persistenceConfigured = false

    val isFirebaseMode: Boolean get() = ApiConfig.mode == DataSourceMode.FIREBASE

    /**
     * Repeated calls return at once until stopFirebaseSync clears firebaseStarted.
     */
    fun startFirebaseSync() {
        if (firebaseStarted) return
        // Set before the getInstance attempt, so after a configuration failure later calls also
        // return early until stopFirebaseSync is called.
        firebaseStarted = true

        val database: FirebaseDatabase
        try {
            database = FirebaseDatabase.getInstance()
        } catch (t: Throwable) {
            // google-services.json missing / Firebase not configured
            _isLoading.value = false
            _loadError.value = "Firebase \u0995\u09a8\u09ab\u09bf\u0997\u09be\u09b0\u09c7\u09b6\u09a8 (google-services.json) \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf"
            return
        }
        if (!persistenceConfigured) {
            persistenceConfigured = true
            // Wrapped in runCatching so a failure to enable the offline cache does not stop the
            // listeners from being attached.
            runCatching { database.setPersistenceEnabled(true) } // offline cache
        }
        val root = database.reference

        val channelsRef = root.child(FB_CHANNELS)
        // Only active channels are published, ordered by channelNumber, and the listener replaces
        // the whole list on every change.
        listen(channelsRef) { snap ->
            _channels.value = snap.toDocuments().map(::parseChannel)
                .filter { it.isActive }
                .sortedBy { it.channelNumber }
            // Each content listener calls this, so whichever node answers first ends the loading
            // state.
            markLoadedFromFirebase()
        }

        val categoriesRef = root.child(FB_CATEGORIES)
        listen(categoriesRef) { snap ->
            _categories.value = snap.toDocuments().mapIndexed { i, o -> parseCategory(o, i) }
            markLoadedFromFirebase()
        }

        val announcementsRef = root.child(FB_ANNOUNCEMENTS)
        listen(announcementsRef) { snap ->
            val active = snap.toDocuments().firstOrNull { it.optString("status", "active") == "active" }
            _announcement.value = active?.let(::parseAnnouncement) ?: Announcement()
            markLoadedFromFirebase()
        }

        val settingsRef = root.child(FB_APP_SETTINGS)
        listen(settingsRef) { snap ->
            val global = snap.child("global").toDocument() ?: snap.toDocuments().firstOrNull()
            _tickerEnabled.value = global?.optBoolean("tickerEnabled", true) ?: true
            markLoadedFromFirebase()
        }

        val bannersRef = root.child(FB_BANNERS)
        listen(bannersRef) { snap ->
            _banners.value = snap.toDocuments().map(::parseBanner)
                .filter { it.status.equals("active", ignoreCase = true) }
            markLoadedFromFirebase()
        }

        val linksRef = root.child(FB_LINKS)
        listen(linksRef) { snap ->
            _links.value = snap.toDocuments().map(::parseLink)
                .filter { it.status.equals("active", ignoreCase = true) }
                .sortedBy { it.sortOrder }
            markLoadedFromFirebase()
        }

        val adSettingsRef = root.child(FB_AD_SETTINGS)
        listen(adSettingsRef) { snap ->
            val global = snap.child("global").toDocument() ?: snap.toDocuments().firstOrNull()
            // When no settings document exists, the previous ad config is kept.
            global?.let { _adConfig.value = parseAdConfig(it) }
            markLoadedFromFirebase()
        }

        val presenceRef = root.child(FB_PRESENCE)
        listen(presenceRef) { snap ->
            _onlineUsers.value = snap.countOnline()
        }

        startPresence(root)

        // Watchdog: if nothing arrives in time, stop the loading state
        scope.launch {
            // After 12 seconds with no content update, loading is stopped, and the timeout message
            // is set only when no other error is already shown.
            delay(12000)
            if (_isLoading.value) {
                _isLoading.value = false
                if (_loadError.value == null) _loadError.value = "Firebase \u09a5\u09c7\u0995\u09c7 \u09a1\u09c7\u099f\u09be \u09aa\u09be\u0993\u09af\u09bc\u09be \u09af\u09be\u09af\u09bc\u09a8\u09bf"
            }
        }
    }

    /**
     * Undoes startFirebaseSync and deletes this device's presence entry at once instead of waiting
     * for onDisconnect, then allows a later restart.
     */
    fun stopFirebaseSync() {
        firebaseStarted = false
        listeners.forEach { (ref, l) -> runCatching { ref.removeEventListener(l) } }
        listeners.clear()
        connectedListener?.let { runCatching { connectedRef?.removeEventListener(it) } }
        connectedListener = null
        connectedRef = null
        presenceJob?.cancel()
        presenceJob = null
        runCatching { presenceRef?.removeValue() }
        presenceRef = null
    }

    private fun listen(ref: DatabaseReference, onChange: (DataSnapshot) -> Unit) {
        val l = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // Parse failures inside a snapshot are swallowed, so one malformed node leaves
                // that flow at its previous value without tearing down the listener.
                runCatching { onChange(snapshot) }
            }

            // A cancelled listener, such as one denied by database rules, ends loading and shows
            // the database message.
            override fun onCancelled(error: DatabaseError) {
                _isLoading.value = false
                _loadError.value = error.message
            }
        }
        ref.addValueEventListener(l)
        listeners += ref to l
    }

    /**
     * Presence: writes /presence/{deviceId} each time the connection comes up,
     * after arming onDisconnect().removeValue() so the entry is removed on close/crash.
     * A periodic heartbeat keeps long-open sessions fresh within the online window.
     */
    private fun startPresence(root: DatabaseReference) {
        val mine = root.child(FB_PRESENCE).child(ApiConfig.deviceId)
        presenceRef = mine
        val connected = root.child(".info/connected")
        connectedRef = connected
        val l = object : ValueEventListener {
            override fun onDataChange(snapshot: DataSnapshot) {
                // The .info/connected value is a Boolean; a false or null value means no
                // connection, so nothing is written.
                if (snapshot.value != true) return
                // Armed before every write because an onDisconnect operation is consumed when the
                // connection drops, and each reconnect must set it again.
                mine.onDisconnect().removeValue()
                runCatching { mine.setValue(presencePayload()) }
            }

            override fun onCancelled(error: DatabaseError) {}
        }
        connectedListener = l
        connected.addValueEventListener(l)

        // Refreshes every 60 s, half of the 120 s online window, so one late heartbeat does not
        // drop the device from the count.
        presenceJob = scope.launch {
            while (isActive) {
                delay(PRESENCE_REFRESH_MS)
                runCatching { mine.setValue(presencePayload()) }
            }
        }
    }

    /**
     * ServerValue.TIMESTAMP is filled in by the database server, so last_seen follows the server
     * clock, while countOnline compares it with the device clock.
     */
    internal fun presencePayload(): Map<String, Any> = mapOf(
        KEY_LAST_SEEN to ServerValue.TIMESTAMP,
        "platform" to "android",
        "version" to BuildConfig.VERSION_NAME,
    )

    /** Counts presence entries whose last_seen is within the online window. */
    private fun DataSnapshot.countOnline(): Int {
        val now = System.currentTimeMillis()
        var count = 0
        for (child in children) {
            // A missing or non-numeric last_seen becomes 0, and the seen > 0 check then excludes
            // it.
            val seen = (child.child(KEY_LAST_SEEN).value as? Number)?.toLong() ?: 0L
            // With now = 1,000,000 and a window of 120,000, a seen value of 900,000 (100,000 ago)
            // counts, while 870,000 (130,000 ago) does not.
            if (seen > 0 && now - seen < ONLINE_WINDOW_MS) count++
        }
        return count
    }

    private fun markLoadedFromFirebase() {
        _isLoading.value = false
        _loadError.value = null
        lastSyncedAt = System.currentTimeMillis()
    }

    /**
     * Ends the repository for good: once the scope is cancelled, coroutines launched later on it
     * never run, including the watchdog and heartbeat of a new startFirebaseSync.
     */
    fun release() {
        stopFirebaseSync()
        scope.cancel()
    }

    /** Fetch everything in ONE request. Skips when data is fresh (unless forced). */
    suspend fun sync(force: Boolean = false) {
        if (isFirebaseMode) return // data is pushed by Firebase realtime listeners
        // For example, with lastSyncedAt = 10,000 and now = 50,000, 40,000 ms is under the 60,000
        // cooldown, so the call returns unless force is true.
        if (!force && lastSyncedAt > 0 && System.currentTimeMillis() - lastSyncedAt < SYNC_COOLDOWN_MS) return
        withContext(Dispatchers.IO) {
            try {
                val body = fetch("$apiBaseUrl?action=all")
                val json = JSONObject(body)
                applyJson(json)
                // Runs only after the body parsed and was applied, so a body that fails JSONObject
                // parsing is never written to the cache.
                saveCache(body)
                lastSyncedAt = System.currentTimeMillis()
                _loadError.value = null
            } catch (t: Throwable) {
                // Offline / server error → keep whatever is cached / previously loaded.
                _loadError.value = t.message ?: "Could not reach the content server"
            } finally {
                // In the finally block, so loading ends on both success and failure.
                _isLoading.value = false
            }
        }
    }

    /** Load the cached payload from disk so the app renders instantly / offline. */
    suspend fun loadCache() {
        if (isFirebaseMode) return
        val file = cacheFile ?: return
        withContext(Dispatchers.IO) {
            try {
                if (file.exists()) {
                    val body = file.readText()
                    if (body.isNotBlank()) {
                        // The cache holds the exact body of the last successful sync, so it goes
                        // through the same applyJson as live data. A missing or blank file leaves
                        // isLoading unchanged.
                        applyJson(JSONObject(body))
                        _isLoading.value = false
                    }
                }
            } catch (_: Throwable) {
                // ignore a corrupt cache — the next sync rewrites it
            }
        }
    }

    private fun saveCache(body: String) {
        val file = cacheFile ?: return
        try {
            file.writeText(body)
        } catch (_: Throwable) {
            // cache is best-effort
        }
    }

    /** Heart-beat ping → returns live online user count. */
    suspend fun sendPresencePing(): Int {
        // Firebase mode sends no ping and reports the count kept by the presence listener.
        if (isFirebaseMode) return _onlineUsers.value
        val id = ApiConfig.deviceId
        return withContext(Dispatchers.IO) {
            try {
                val url = "$apiBaseUrl?action=ping" +
                    "&id=$id&platform=android&v=${BuildConfig.VERSION_NAME}"
                val json = JSONObject(fetch(url))
                val online = json.optInt("online", lastOnlineUsers)
                // A negative count is returned to the caller but is not stored in lastOnlineUsers
                // or the flow.
                if (online >= 0) {
                    lastOnlineUsers = online
                    _onlineUsers.value = online
                }
                online
            } catch (_: Throwable) {
                lastOnlineUsers
            }
        }
    }

    private fun fetch(url: String): String {
        val conn = (URL(url).openConnection() as HttpURLConnection).apply {
            connectTimeout = 5000
            readTimeout = 5000
            requestMethod = "GET"
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // On an error status the error stream is still read and closed before the exception is
            // thrown; a null stream gives an empty body.
            val stream = if (code in 200..299) conn.inputStream else conn.errorStream
            val body = stream?.bufferedReader()?.use { it.readText() }.orEmpty()
            if (code !in 200..299) throw IllegalStateException("Server error $code")
            return body
        } finally {
            // Runs on both the return and the throw path, so the connection is always released.
            conn.disconnect()
        }
    }

    // ── Parsing ─────────────────────────────────────────────────────────────

    internal fun applyJson(json: JSONObject) {
        // Channels and categories are replaced only when the array has at least one object, so an
        // empty or missing array keeps the current list. Unlike the Firebase path, no isActive
        // filter or sorting is applied.
        json.optJSONArray("channels")?.toObjectList()?.map(::parseChannel)
            ?.takeIf { it.isNotEmpty() }?.let { _channels.value = it }

        json.optJSONArray("categories")?.toObjectList()
            ?.mapIndexed { i, o -> parseCategory(o, i) }
            ?.takeIf { it.isNotEmpty() }?.let { _categories.value = it }

        // Takes the first announcement as it is, with no status check, and leaves the current one
        // when the array is empty or missing.
        json.optJSONArray("announcements")?.toObjectList()?.firstOrNull()
            ?.let { _announcement.value = parseAnnouncement(it) }

        // toObjectList accepts a null array, so a payload without "banners" clears the banner
        // list, and no status filter is applied here.
        _banners.value = json.optJSONArray("banners").toObjectList().map(::parseBanner)

        json.optJSONObject("adConfig")?.let { _adConfig.value = parseAdConfig(it) }

        // Links change only when the key is present; a present value that is not an array gives an
        // empty list.
        if (json.has("links")) {
            _links.value = json.optJSONArray("links").toObjectList().map(::parseLink)
        }

        if (json.has("online")) {
            // A non-numeric "online" value falls back to the previous count.
            val online = json.optInt("online", lastOnlineUsers)
            lastOnlineUsers = online
            _onlineUsers.value = online
        }
    }

    private fun parseChannel(o: JSONObject): Channel = Channel(
        id = o.optString("id"),
        channelNumber = o.optInt("channelNumber", 0),
        name = o.optString("name"),
        logoUrl = o.optString("logoUrl"),
        streamUrl = o.optString("streamUrl"),
        backupStreamUrl = o.optString("backupStreamUrl"),
        authUrl = o.optString("authUrl"),
        category = o.optString("categoryName", o.optString("category")),
        isActive = o.optBoolean("isActive", true),
        isFeatured = o.optBoolean("isFeatured", false),
        streamType = o.optString("streamType"),
        currentProgram = o.optString("currentProgram"),
        nextProgram = o.optString("nextProgram"),
        epgTime = o.optString("epgTime"),
    )

    private fun parseCategory(o: JSONObject, index: Int): Category = Category(
        id = o.optString("id", o.optString("slug", "cat_$index")),
        name = o.optString("name"),
        nameBn = o.optString("nameBn"),
        slug = o.optString("slug"),
        sortOrder = o.optInt("sortOrder", index),
    )

    private fun parseAnnouncement(o: JSONObject): Announcement = Announcement(
        id = o.optString("id"),
        title = o.optString("title"),
        // accept either "message" or "text".
        text = o.optString("message", o.optString("text")),
        badgeText = o.optString("badgeText"),
        isLive = true,
    )

    // Accept both camelCase and snake_case field names (and several aliases).
    private fun parseBanner(o: JSONObject): BannerAd {
        val imageUrl = o.optString("imageUrl", o.optString("image_url", o.optString("image")))
        // An explicit adType wins; otherwise the presence of an image URL decides between "image"
        // and "script".
        val adType = o.optString("adType", if (imageUrl.isNotBlank()) "image" else "script")
        return BannerAd(
            id = o.optString("id"),
            title = o.optString("title"),
            adType = adType,
            imageUrl = imageUrl,
            clickUrl = o.optString("clickUrl", o.optString("click_url", o.optString("url", o.optString("link")))),
            admobFormat = o.optString("admobFormat"),
            adUnitId = o.optString("adUnitId", o.optString("bannerAdUnit", o.optString("ad_unit_id", o.optString("unitId")))),
            adCode = o.optString("adCode", o.optString("ad_code", o.optString("htmlScript", o.optString("html_script", o.optString("script", o.optString("code")))))),
            placement = o.optString("placement"),
            status = parseActiveStatus(o),
        )
    }

    // Payloads mix string + boolean + number for status/isActive:
    //   status: "active" | "enabled" | "inactive" | true | false | 1,  isActive: bool
    // Normalise EVERYTHING to the canonical "active"/"inactive" the app filters on.
    private fun parseActiveStatus(o: JSONObject): String {
        // opt returns the raw value, so a JSON null or a nested object falls through every branch
        // to the isActive fallback.
        val raw = o.opt("status")
        when (raw) {
            is Boolean -> return if (raw) "active" else "inactive"
            is Number -> return if (raw.toInt() == 1) "active" else "inactive"
            is String -> {
                // " Enabled " becomes "enabled" and maps to "active", while "off" maps to
                // "inactive"; an empty string falls through to the isActive fallback.
                val s = raw.trim().lowercase()
                if (s.isNotEmpty()) {
                    return when (s) {
                        "active", "enabled", "1", "true" -> "active"
                        else -> "inactive"
                    }
                }
            }
        }
        // No usable status field → fall back to the isActive boolean (default active).
        return if (o.has("isActive") && !o.optBoolean("isActive", true)) "inactive" else "active"
    }

    private fun parseLink(o: JSONObject): ExternalLink = ExternalLink(
        id = o.optString("id"),
        title = o.optString("title"),
        subtitle = o.optString("subtitle"),
        url = o.optString("url"),
        logoUrl = o.optString("logoUrl"),
        sortOrder = o.optInt("sortOrder", 0),
        status = o.optString("status", "active"),
    )

    private fun parseAdConfig(o: JSONObject): AdConfig = AdConfig(
        admobEnabled = o.optBoolean("admobEnabled", true),
        scriptAdsEnabled = o.optBoolean("scriptAdsEnabled", true),
        testMode = o.optBoolean("testMode", false),
        androidAppId = o.optString("androidAppId"),
        iosAppId = o.optString("iosAppId"),
        bannerAdUnit = o.optString("bannerAdUnit"),
        interstitialAdUnit = o.optString("interstitialAdUnit"),
        rewardedAdUnit = o.optString("rewardedAdUnit"),
        nativeAdUnit = o.optString("nativeAdUnit"),
        appOpenAdUnit = o.optString("appOpenAdUnit"),
        interstitialFrequency = o.optInt("interstitialFrequency", 3),
    )

    // ── Local (non-server) state ────────────────────────────────────────────

    fun toggleFavorite(channelId: String) {
        // Local only. parseChannel never sets isFavorite, so the next Firebase update or sync
        // replaces the toggled value with Channel's default.
        _channels.value = _channels.value.map {
            if (it.id == channelId) it.copy(isFavorite = !it.isFavorite) else it
        }
    }

    companion object {
        /**
         * Minimum time between unforced HTTP syncs.
         */
        private const val SYNC_COOLDOWN_MS = 60_000L

        // Firebase node names
        private const val FB_CHANNELS = "channels"
        private const val FB_CATEGORIES = "categories"
        private const val FB_ANNOUNCEMENTS = "announcements"
        private const val FB_APP_SETTINGS = "appSettings"
        private const val FB_BANNERS = "banners"
        private const val FB_LINKS = "links"
        /**
         * The only node name in snake_case; it must match the database path exactly.
         */
        private const val FB_AD_SETTINGS = "ad_settings"
        private const val FB_PRESENCE = "presence"

        // Presence contract
        private const val KEY_LAST_SEEN = "last_seen"
        /**
         * Presence entries older than this are not counted as online.
         */
        private const val ONLINE_WINDOW_MS = 120_000L
        /**
         * Kept below ONLINE_WINDOW_MS so a live device is always refreshed before it expires.
         */
        private const val PRESENCE_REFRESH_MS = 60_000L
    }
}

/**
 * Skips elements that are not objects, so [ {..}, 5, null ] gives a one-item list, and a null
 * array gives an empty list.
 */
fun JSONArray?.toObjectList(): List<JSONObject> {
    if (this == null) return emptyList()
    val result = mutableListOf<JSONObject>()
    for (i in 0 until length()) {
        optJSONObject(i)?.let { result.add(it) }
    }
    return result
}

fun DataSnapshot.toDocuments(): List<JSONObject> {
    if (!exists()) return emptyList()
    val result = mutableListOf<JSONObject>()
    for (child in children) {
        // Children whose value is not a map, such as plain strings or numbers, are skipped.
        val map = child.value as? Map<*, *> ?: continue
        val json = JSONObject(map)
        // The child key is stored as "id", overriding any "id" field inside the node, so Firebase
        // documents are identified by their key.
        json.put("id", child.key ?: "")
        result.add(json)
    }
    return result
}

fun DataSnapshot.toDocument(): JSONObject? {
    // Returns null when the node is missing or holds a primitive, which lets callers fall back
    // with the elvis operator.
    val map = value as? Map<*, *> ?: return null
    return JSONObject(map)
}
