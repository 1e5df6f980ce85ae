/*
 * Keeps user preferences in SharedPreferences and mirrors each one in Compose state, so UI that
 * reads them recomposes on change. init must run first: it opens the prefs once, loads every value
 * with its default and derives isDarkNow from the theme mode and the system night flag. Each
 * update function sets the state first, then writes the key. Before init the write is skipped, so
 * the change lives only in memory.
 */
package com.example.top10live.data.config

import android.content.Context
import android.content.SharedPreferences
import android.content.res.Configuration
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import java.util.Locale

/**
 * ইউজারের সেটিংস (থিম, কোয়ালিটি, Auto Reconnect, Data Saver ইত্যাদি) —
 * SharedPreferences এ সংরক্ষিত + Compose এ রিঅ্যাক্টিভ।
 */
object AppSettings {

    private const val PREFS = "top10_app_settings"
    private const val KEY_THEME = "theme_mode"
    private const val KEY_QUALITY = "stream_quality"
    private const val KEY_AUTO_RECONNECT = "auto_reconnect"
    private const val KEY_DATA_SAVER = "data_saver"
    private const val KEY_NOTIFICATIONS = "notifications"
    private const val KEY_LANGUAGE = "language"

    private var prefs: SharedPreferences? = null

    /**
     * Setters are private so that changes go through the update functions, which also persist
     * them.
     */
    var themeMode by mutableStateOf(AppThemeMode.DARK); private set
    var quality by mutableStateOf(StreamQuality.AUTO); private set
    var autoReconnect by mutableStateOf(true); private set
    var dataSaver by mutableStateOf(false); private set
    var notifications by mutableStateOf(true); private set
    var language by mutableStateOf(AppLanguage.BENGALI); private set

    /** তাৎক্ষণিক থিম অবস্থা (light/dark)। */
    var isDarkNow by mutableStateOf(true)

    /** কোন কোয়ালিটি ক্যাপ আসলে প্রয়োগ হবে — Data Saver থাকলে 480p চাপা হয়। */
    val effectiveMaxHeight: Int
        get() = if (dataSaver) StreamQuality.P480.maxHeight else quality.maxHeight

    /** prefs থেকে সেটিংস লোড করে; দ্বিতীয়বার কল করলে কিছু হয় না। */
    fun init(context: Context) {
        // Repeated calls return here, so values already changed in memory are not reloaded from
        // disk.
        if (prefs != null) return
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        // prefs was assigned on the line above, so this assertion holds.
        val p = prefs!!
        themeMode = readEnum(KEY_THEME, AppThemeMode.DARK)
        // readEnum returns the fallback when the key is absent or holds a name not in the enum;
        // for example, a stored "P360" gives AUTO.
        quality = readEnum(KEY_QUALITY, StreamQuality.AUTO)
        autoReconnect = p.getBoolean(KEY_AUTO_RECONNECT, true)
        dataSaver = p.getBoolean(KEY_DATA_SAVER, false)
        notifications = p.getBoolean(KEY_NOTIFICATIONS, true)
        language = readEnum(KEY_LANGUAGE, AppLanguage.BENGALI)
        // থিম মোড ও সিস্টেমের night mode থেকে `isDarkNow` হিসেব।
        val systemDark = (context.resources.configuration.uiMode and
                Configuration.UI_MODE_NIGHT_MASK) ==
                Configuration.UI_MODE_NIGHT_YES
        // SYSTEM follows the night flag read at this moment, while DARK and LIGHT ignore it.
        isDarkNow = when (themeMode) {
            AppThemeMode.DARK -> true
            AppThemeMode.LIGHT -> false
            AppThemeMode.SYSTEM -> systemDark
        }
    }

    fun updateThemeMode(mode: AppThemeMode) { themeMode = mode; save(KEY_THEME, mode.name) }
    fun updateQuality(value: StreamQuality) { quality = value; save(KEY_QUALITY, value.name) }
    fun updateAutoReconnect(value: Boolean) { autoReconnect = value; save(KEY_AUTO_RECONNECT, value) }
    fun updateDataSaver(value: Boolean) { dataSaver = value; save(KEY_DATA_SAVER, value) }
    fun updateNotifications(value: Boolean) { notifications = value; save(KEY_NOTIFICATIONS, value) }
    fun updateLanguage(value: AppLanguage) { language = value; save(KEY_LANGUAGE, value.name) }

    /**
     * Builds a Locale from the selected language's tag.
     */
    fun getLocale(): Locale = Locale(language.tag)

    /**
     * Both overloads do nothing while prefs is still null.
     */
    private fun save(key: String, value: String) { prefs?.edit { putString(key, value) } }
    private fun save(key: String, value: Boolean) { prefs?.edit { putBoolean(key, value) } }

    /**
     * reified lets enumValues list T's constants at runtime, and names are matched exactly, case
     * included.
     */
    private inline fun <reified T : Enum<T>> readEnum(key: String, fallback: T): T {
        val raw = prefs?.getString(key, null) ?: return fallback
        return enumValues<T>().firstOrNull { it.name == raw } ?: fallback
    }
}
