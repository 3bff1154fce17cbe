/*
 * Describes a news category by id, name and colour string.
 */
package com.telvavo.cdm.data.models

data class NewsCategory(
    val id: String,
    val name: String,
    val color: String
)
