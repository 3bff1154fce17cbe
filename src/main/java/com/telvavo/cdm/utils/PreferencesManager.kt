/*
 * Stores the display's setup values and switches in one private SharedPreferences file. Every
 * getter reads its key from prefs on each call and every setter writes it back through apply, so
 * this class holds no copy of its own. Plain get/set pairs and Kotlin properties all map onto the
 * key names in the companion. A missing key gives null for Strings, or a fixed default for
 * Booleans.
 */
package com.telvavo.cdm.utils

import android.content.Context

/**
 * The display's setup and settings, kept in SharedPreferences so they survive restarts.
 */
class PreferencesManager(context: Context) {

    companion object {
        private const val PREFS_NAME = "cdm_prefs"
        private const val KEY_SERVER_URL = "server_url"
        private const val KEY_COMPANY_SLUG = "company_slug"
        private const val KEY_DISPLAY_NAME = "display_name"
        private const val KEY_SETUP_COMPLETE = "setup_complete"
        private const val KEY_FIRST_LAUNCH = "first_launch"
        private const val KEY_AUTOSTART = "autostart_enabled"
        private const val KEY_VIDEO_VIEW_MODE = "video_view_mode"
        private const val KEY_IMAGE_VIEW_MODE = "image_view_mode"
        private const val KEY_ORIENTATION = "display_orientation"
        private const val KEY_NEWS_TICKER = "news_ticker_enabled"
    }

    /**
     * Instances built with the same context all open the same named file, so separate
     * PreferencesManager objects see each other's writes.
     */
    private val prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE)

    // Same value as getServerUrl(); the JVM name keeps the two from clashing.
    val serverUrl: String?
        @JvmName("serverUrlProperty") get() = getServerUrl()

    fun getServerUrl(): String? = prefs.getString(KEY_SERVER_URL, null)
    /**
     * apply updates the in-memory values at once and writes to disk in the background, so a read
     * right after a set already sees the new value.
     */
    fun setServerUrl(url: String) = prefs.edit().putString(KEY_SERVER_URL, url).apply()

    fun getCompanySlug(): String? = prefs.getString(KEY_COMPANY_SLUG, null)
    fun setCompanySlug(slug: String) = prefs.edit().putString(KEY_COMPANY_SLUG, slug).apply()

    fun getDisplayName(): String? = prefs.getString(KEY_DISPLAY_NAME, null)
    fun setDisplayName(name: String) = prefs.edit().putString(KEY_DISPLAY_NAME, name).apply()

    fun isSetupComplete(): Boolean = prefs.getBoolean(KEY_SETUP_COMPLETE, false)
    fun setSetupComplete(complete: Boolean) = prefs.edit().putBoolean(KEY_SETUP_COMPLETE, complete).apply()

    /**
     * Defaults to true when never written, so a fresh install counts as a first launch until false
     * is stored. newsTickerEnabled also defaults to true, while autostart and setup-complete
     * default to false.
     */
    var isFirstLaunch: Boolean
        get() = prefs.getBoolean(KEY_FIRST_LAUNCH, true)
        set(value) = prefs.edit().putBoolean(KEY_FIRST_LAUNCH, value).apply()

    var autostartEnabled: Boolean
        get() = prefs.getBoolean(KEY_AUTOSTART, false)
        set(value) = prefs.edit().putBoolean(KEY_AUTOSTART, value).apply()

    var videoViewMode: String?
        get() = prefs.getString(KEY_VIDEO_VIEW_MODE, null)
        set(value) = prefs.edit().putString(KEY_VIDEO_VIEW_MODE, value).apply()

    var imageViewMode: String?
        get() = prefs.getString(KEY_IMAGE_VIEW_MODE, null)
        set(value) = prefs.edit().putString(KEY_IMAGE_VIEW_MODE, value).apply()

    var displayOrientation: String?
        get() = prefs.getString(KEY_ORIENTATION, null)
        set(value) = prefs.edit().putString(KEY_ORIENTATION, value).apply()

    var newsTickerEnabled: Boolean
        get() = prefs.getBoolean(KEY_NEWS_TICKER, true)
        set(value) = prefs.edit().putBoolean(KEY_NEWS_TICKER, value).apply()
}
