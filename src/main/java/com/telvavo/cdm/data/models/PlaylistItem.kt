/*
 * Pairs one advertisement with a duration as a single entry within a playlist.
 */
package com.telvavo.cdm.data.models

data class PlaylistItem(
    val id: String,
    val duration: Int,
    val advertisement: Advertisement
)
