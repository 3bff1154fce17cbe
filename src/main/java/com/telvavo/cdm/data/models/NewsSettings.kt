/*
 * Holds display settings for a scrolling news feed; every field has a default, so NewsSettings()
 * alone gives a complete configuration.
 */
package com.telvavo.cdm.data.models

data class NewsSettings(
    val enabled: Boolean = true,
    val scrollSpeed: Int = 50,
    val fontSize: String = "18px",
    val textColor: String = "#ffffff",
    val backgroundColor: String = "rgba(0, 0, 0, 0.8)",
    val position: String = "bottom",
    val maxItems: Int = 10
)
