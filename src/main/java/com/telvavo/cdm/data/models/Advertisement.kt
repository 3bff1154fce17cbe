/*
 * One advertisement's media details; duration and updatedAt may be absent.
 */
package com.telvavo.cdm.data.models

data class Advertisement(
    val id: String,
    val title: String,
    val mediaType: String,
    val mediaPath: String,
    val duration: Int? = null,
    val updatedAt: String? = null
)
