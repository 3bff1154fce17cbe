/*
 * One news entry; priority, breaking flag, category and creation time are optional.
 */
package com.telvavo.cdm.data.models

data class NewsItem(
    val id: String,
    val title: String,
    val content: String,
    val priority: Int? = null,
    val isBreaking: Boolean? = null,
    val category: NewsCategory? = null,
    val createdAt: String? = null
)
