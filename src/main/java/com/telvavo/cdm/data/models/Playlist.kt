/*
 * Describes a named playlist whose ordered items Gson reads from the JSON key playlistItems.
 */
package com.telvavo.cdm.data.models

import com.google.gson.annotations.SerializedName

data class Playlist(
    val id: String,
    val name: String,
    @SerializedName("playlistItems") val playlistItems: List<PlaylistItem>
)
