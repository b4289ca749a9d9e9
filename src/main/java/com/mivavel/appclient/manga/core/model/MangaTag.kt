/*
 * A single tag title, Serializable so that Manga can carry its tags inside an intent extra.
 */
package com.mivavel.appclient.manga.core.model

import java.io.Serializable

data class MangaTag(val title: String) : Serializable
