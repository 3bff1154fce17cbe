/*
 * Keeps one Socket.IO connection to the server's display namespace and turns its events into two
 * observable states. connect() builds the socket with an identity query from generateFingerprint()
 * and getDeviceInfo(), attaches every handler, and only then opens the connection. disconnect()
 * tears the socket down so a later connect() can build a fresh one. content-update payloads are
 * parsed into DisplayContent, reload and refresh events are pushed into the same flow as
 * placeholder values, and connect, disconnect and error events drive the Boolean connection flow.
 */
package com.telvavo.cdm.data.socket

import android.content.Context
import android.os.Build
import android.provider.Settings
import android.util.Log

import com.google.gson.Gson
import com.telvavo.cdm.data.models.DisplayContent

import io.socket.client.IO
import io.socket.client.Socket

import java.net.URI
import java.net.URLEncoder

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.json.JSONObject

class SocketManager(
    private val context: Context,
    private val baseUrl: String,
    private val companySlug: String,
    private val displayName: String
) {
    /**
     * Null before connect() and after disconnect(); every use goes through a safe call, so calls
     * made while it is null are skipped.
     */
    private var socket: Socket? = null
    private val gson = Gson()

    companion object {
        private const val TAG = "SocketManager"
    }

    /**
     * Holds only the latest value and starts as null; socket callbacks replace it whenever an
     * update, reload or refresh arrives.
     */
    private val _contentUpdates = MutableStateFlow<DisplayContent?>(null)
    val contentUpdates: StateFlow<DisplayContent?> = _contentUpdates

    /**
     * True from a connect event until the next disconnect event, connect error or disconnect()
     * call.
     */
    private val _connectionState = MutableStateFlow(false)
    val connectionState: StateFlow<Boolean> = _connectionState

    fun connect() {
        try {
            Log.d(TAG, "==== Starting Socket Connection ====")
            Log.d(TAG, "Base URL: $baseUrl")
            Log.d(TAG, "Company Slug: $companySlug")
            Log.d(TAG, "Display Name: $displayName")

            // Build the full URL with namespace
            val socketUrl = "$baseUrl/display/$companySlug"

            Log.d(TAG, "Full Socket URL: $socketUrl")

            // The client takes the path after the base URL as the namespace, so a slug of shop
            // gives /display/shop; a malformed result makes URI.create throw, the outer catch logs
            // it, and socket stays null.
            val uri = URI.create(socketUrl)
            Log.d(TAG, "URI created: $uri")

            val options = IO.Options().apply {
                transports = arrayOf("websocket", "polling")
                reconnection = true
                reconnectionDelay = 1000
                // With a 1000 ms base delay and Int.MAX_VALUE attempts, the client keeps retrying
                // for as long as the process lives.
                reconnectionAttempts = Int.MAX_VALUE
                // Set query parameters on options
                val fingerprint = generateFingerprint()
                val encodedName = URLEncoder.encode(displayName, "UTF-8")
                val deviceInfo = getDeviceInfo()
                // The name and the device info are URL-encoded before being joined, so an
                // ampersand in displayName cannot split the query; the fingerprint is inserted as
                // read.
                query = "fingerprint=$fingerprint&name=$encodedName&deviceInfo=$deviceInfo"
                Log.d(TAG, "Query string: $query")
                Log.d(TAG, "Fingerprint: $fingerprint")
                Log.d(TAG, "Encoded Display Name: $encodedName")
                Log.d(TAG, "Device Info (encoded): $deviceInfo")

            }

            Log.d(TAG, "Creating socket with options...")

            // All handlers are attached below before connect() is called, so no early event is
            // missed.
            socket = IO.socket(uri, options)

            // Connection event listeners
            socket?.on(Socket.EVENT_CONNECT) {
                Log.d(TAG, "Socket connected to namespace: /display/$companySlug")
                _connectionState.value = true

            }

            socket?.on(Socket.EVENT_DISCONNECT) {
                Log.d(TAG, "Socket disconnected")
                _connectionState.value = false
            }

            socket?.on(Socket.EVENT_CONNECT_ERROR) { args ->
                Log.e(TAG, "Connection error!")
                // Error arguments can be exceptions or other objects, so only exceptions are
                // logged with a stack trace.
                args.forEachIndexed { index, error ->
                    Log.e(TAG, "Error arg[$index]: $error")
                    if (error is Exception) {
                        Log.e(TAG, "Exception details:", error)
                    }
                }
                _connectionState.value = false
            }

            // Handle content updates from server
            socket?.on("content-update") { args ->
                try {
                    Log.d(TAG, "==== Content Update Event Received ====")
                    Log.d(TAG, "Args count: ${args.size}")

                    // An event with no payload is logged and ignored, and the flow keeps its
                    // previous value.
                    if (args.isNotEmpty()) {
                        val data = args[0]
                        Log.d(TAG, "Raw arg[0]: $data")
                        Log.d(TAG, "Raw arg[0] class: ${data?.javaClass?.name}")

                        // Handle both String and JSONObject data
                        val jsonString = when (data) {
                            is JSONObject -> data.toString()
                            is String -> data
                            else -> {
                                // Any other payload type is serialised back to JSON with Gson so
                                // that the single parse below can handle it.
                                Log.w(TAG, "Unexpected data type: ${data?.javaClass?.name}, trying gson...")
                                gson.toJson(data)
                            }
                        }

                        Log.d(TAG, "JSON String: $jsonString")

                        // A payload that does not fit DisplayContent throws here; the catch below
                        // logs it, and the flow keeps its previous value.
                        val content = gson.fromJson(jsonString, DisplayContent::class.java)

                        Log.d(TAG, "Parsed content:")
                        Log.d(TAG, "  type: ${content.type}")
                        Log.d(TAG, "  advertisement: ${content.advertisement?.title}")
                        Log.d(TAG, "  playlist: ${content.playlist?.name}")

                        // Emit the content update
                        Log.d(TAG, "Emitting content update to flow...")
                        _contentUpdates.value = content
                        Log.d(TAG, "Content update emitted successfully")

                    } else {
                        Log.w(TAG, "Received empty content-update event")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error parsing content update", e)
                    Log.e(TAG, "Exception details: ${e.message}")
                    e.printStackTrace()
                }
            }

            socket?.on("display-registered") {
                Log.d(TAG, "Display registered successfully")
            }

            // Handle reload events
            socket?.on("reload") {
                Log.d(TAG, "Received reload event - notifying app to refresh content")
                // Reload and refresh reuse the content flow as signals: collectors tell them apart
                // by type, and the remaining fields are null or empty.
                _contentUpdates.value = DisplayContent("reload", null, null, emptyList())
            }

            socket?.on("refresh") {
                Log.d(TAG, "Received refresh event - notifying app to refresh content")
                _contentUpdates.value = DisplayContent("refresh", null, null, emptyList())
            }

            Log.d(TAG, "Socket object created successfully")

            Log.d(TAG, "Initiating connection...")
            // Returns without waiting; the outcome arrives later through the connect or
            // connect-error handlers above.
            socket?.connect()
            Log.d(TAG, "Connect() called on socket")

        } catch (e: Exception) {
            Log.e(TAG, "Error initializing socket", e)
            Log.e(TAG, "Exception type: ${e.javaClass.name}")
            Log.e(TAG, "Exception message: ${e.message}")
            e.printStackTrace()
        }
    }

    /**
     * Clears the flag directly, because a disconnect event that arrives after off() no longer
     * reaches the handler that would reset it.
     */
    fun disconnect() {
        socket?.disconnect()
        socket?.off()
        socket = null
        _connectionState.value = false
    }

    fun isConnected(): Boolean {
        // Asks the live socket rather than connectionState, and returns false when no socket
        // exists.
        return socket?.connected() ?: false
    }

    private fun generateFingerprint(): String {
        // Produces android_ followed by the ANDROID_ID, or android_unknown when the setting
        // returns null.
        return "android_${Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) ?: "unknown"}"
    }

    /**
     * Returns a URL-encoded JSON object with userAgent, screen and location; a display of 1920 by
     * 1080 pixels gives screen "1920x1080", and these sizes follow the current orientation.
     */
    private fun getDeviceInfo(): String {
        val displayMetrics = context.resources.displayMetrics
        val width = displayMetrics.widthPixels
        val height = displayMetrics.heightPixels

        // Get manufacturer and make it properly capitalized
        val manufacturer = Build.MANUFACTURER.replaceFirstChar { it.uppercase() }
        val model = Build.MODEL
        val androidVersion = Build.VERSION.RELEASE
        val buildNumber = Build.DEVICE

        // Browser-style user agent built from the device properties
        val userAgent = "Mozilla/5.0 (Linux; Android $androidVersion; $model Build/$buildNumber) " +
                "AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Mobile Safari/537.36"

        // location holds the manufacturer and model, not a geographic position.
        val deviceInfoMap = mapOf(
            "userAgent" to userAgent,
            "screen" to "${width}x$height",
            "location" to "$manufacturer $model"
        )
        return URLEncoder.encode(gson.toJson(deviceInfoMap), "UTF-8")
    }
}
