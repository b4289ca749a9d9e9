/*
 * Describes one manga as it passes between screens. Being Serializable lets it travel as an intent
 * extra, which works because MangaTag and the MangaSource enum are serializable too.
 */
package com.mivavel.appclient.manga.core.model

import java.io.Serializable

data class Manga(
    val id: Long,
    val title: String,
    val altTitle: String?,
    val url: String,
    val publicUrl: String,
    val rating: Float,
    val isNsfw: Boolean,
    val coverUrl: String,
    val largeCoverUrl: String?,
    val description: String?,
    val tags: Set<MangaTag>,
    val state: String?,
    val author: String?,
    val chapters: List<String>?,
    val source: MangaSource,
) : Serializable
