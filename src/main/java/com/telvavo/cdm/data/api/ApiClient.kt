package com.telvavo.cdm.data.api

import com.telvavo.cdm.data.models.DisplayContent
import okhttp3.OkHttpClient
import retrofit2.Retrofit
import retrofit2.converter.gson.GsonConverterFactory
import retrofit2.http.GET
import retrofit2.http.Path

/**
 * REST endpoints of the signage server, relative to its base URL.
 */
interface DisplayApi {
    @GET("api/display/{companySlug}/current")
    suspend fun getCurrentContent(@Path("companySlug") companySlug: String): DisplayContent
}

/**
 * Holds the Retrofit client for the configured server. setBaseUrl builds it at once, so a URL that
 * is not one throws there.
 */
object ApiClient {
    private val okHttpClient = OkHttpClient()

    lateinit var displayApi: DisplayApi
        private set

    fun setBaseUrl(url: String) {
        // Retrofit needs the base URL to end with "/" to resolve the relative paths above.
        displayApi = Retrofit.Builder()
            .baseUrl(if (url.endsWith("/")) url else "$url/")
            .client(okHttpClient)
            .addConverterFactory(GsonConverterFactory.create())
            .build()
            .create(DisplayApi::class.java)
    }
}
