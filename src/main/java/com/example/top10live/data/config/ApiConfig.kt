package com.example.top10live.data.config

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.example.BuildConfig
import java.util.UUID

/**
 * সার্ভার ও Firebase URL এবং ডিভাইস আইডি SharedPreferences এ রাখে।
 * URL সেট না থাকলে hard-code করা ফ্যাল্‌ব্যাক ব্যবহার হয়।
 */
object ApiConfig {
    const val DEFAULT_DATABASE_URL = ""

    private const val PREFS = "top10_api_config"
    private const val KEY_BASE_URL = "base_url"
    private const val KEY_DB_URL = "firebase_db_url"
    private const val KEY_DEVICE_ID = "device_id"

    private var prefs: SharedPreferences? = null

    /** prefs লোড করে; একাধিকবার কল করলে কিছু বদলায় না। */
    fun init(context: Context) {
        if (prefs == null) {
            prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        }
    }

    /** Firebase-ই একমাত্র ডেটা সোর্স। */
    val mode: DataSourceMode get() = DataSourceMode.FIREBASE

    /** Firebase Realtime Database URL; সেট না থাকলে ডিফল্ট। */
    fun getDatabaseUrl(): String {
        val saved = prefs?.getString(KEY_DB_URL, null)
        return if (!saved.isNullOrBlank()) saved else DEFAULT_DATABASE_URL
    }

    fun setDatabaseUrl(url: String) {
        val p = prefs ?: return
        val clean = url.trim()
        p.edit().apply {
            if (clean.isBlank()) remove(KEY_DB_URL) else putString(KEY_DB_URL, clean)
        }.apply()
    }

    /** ব্যবহারকারীর সেট করা URL, না থাকলে ফ্যাল্‌ব্যাক। */
    var baseUrl: String
        get() {
            val saved = prefs?.getString(KEY_BASE_URL, null)
            return if (!saved.isNullOrBlank()) saved else BuildConfig.API_BASE_URL
        }
        set(url) {
            val p = prefs ?: return
            val clean = url.trim()
            p.edit { if (clean.isBlank()) remove(KEY_BASE_URL) else putString(KEY_BASE_URL, clean) }
        }

    /** ডিফল্ট থেকে আলাদা URL সেট করা হয়েছে কি? */
    fun isOverridden(): Boolean {
        val saved = prefs?.getString(KEY_BASE_URL, null)
        return !saved.isNullOrBlank()
    }

    /** ডিফল্ট URL এ ফেরত যাও। */
    fun reset() {
        prefs?.edit { remove(KEY_BASE_URL) }
    }

    /**
     * স্টেবল ডিভাইস আইডি — প্রথমবার একটি র‍্যান্ডম আইডি তৈরি করে prefs-এ রাখে।
     */
    val deviceId: String get() {
        val p = prefs ?: return "unknown"
        p.getString(KEY_DEVICE_ID, null)?.takeIf { it.isNotBlank() }?.let { return it }
        val fresh = UUID.randomUUID().toString()
            .replace("-", "").take(22)
        p.edit { putString(KEY_DEVICE_ID, fresh) }
        return fresh
    }
}
