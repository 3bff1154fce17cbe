/*
 * Payload with a type string beside optional advertisement, playlist and news parts.
 */
package com.telvavo.cdm.data.models

data class DisplayContent(
    val type: String,
    val advertisement: Advertisement? = null,
    val playlist: Playlist? = null,
    val news: List<NewsItem>? = null,
    val newsSettings: NewsSettings? = null
)
