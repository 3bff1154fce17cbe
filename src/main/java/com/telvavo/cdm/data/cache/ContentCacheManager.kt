/*
 * Keeps one DisplayContent snapshot as Gson JSON in a single fixed file under the app cache
 * directory, and each save overwrites the last. Load, clear and age checks all read that same
 * file. Save, load and clear catch exceptions and only log them, so a failure reaches callers as
 * null or as no effect.
 */
package com.telvavo.cdm.data.cache

import android.content.Context
import android.util.Log
import com.google.gson.Gson
import com.telvavo.cdm.data.models.DisplayContent
import java.io.File

class ContentCacheManager(private val context: Context) {
    
    companion object {
        private const val TAG = "ContentCacheManager"
        private const val CACHE_FILE_NAME = "display_content_cache.json"
    }
    
    private val gson = Gson()
    private val cacheFile = File(context.cacheDir, CACHE_FILE_NAME)

    fun saveContent(content: DisplayContent) {
        try {
            val jsonString = gson.toJson(content)
            cacheFile.writeText(jsonString)
            Log.d(TAG, "Content saved to cache successfully")
        } catch (e: Exception) {
            Log.e(TAG, "Error saving content to cache", e)
        }
    }

    /**
     * Returns null when the file is missing or when reading or parsing throws.
     */
    fun loadContent(): DisplayContent? {
        return try {
            if (!cacheFile.exists()) {
                Log.d(TAG, "Cache file does not exist")
                return null
            }
            
            val jsonString = cacheFile.readText()
            val content = gson.fromJson(jsonString, DisplayContent::class.java)
            
            Log.d(TAG, "Content loaded from cache successfully")
            content
        } catch (e: Exception) {
            Log.e(TAG, "Error loading content from cache", e)
            null
        }
    }
    
    /**
     * True only for a non-empty file; it does not parse the JSON, so loadContent can still return
     * null.
     */
    fun hasCachedContent(): Boolean {
        return cacheFile.exists() && cacheFile.length() > 0
    }
    
    fun clearCache() {
        try {
            if (cacheFile.exists()) {
                cacheFile.delete()
                Log.d(TAG, "Content cache cleared")
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing content cache", e)
        }
    }
    
    /**
     * Milliseconds since the last write, or null with no file; saved at 1,000 and read at 61,000
     * gives 60,000.
     */
    fun getCacheAge(): Long? {
        return if (cacheFile.exists()) {
            System.currentTimeMillis() - cacheFile.lastModified()
        } else {
            null
        }
    }
}
