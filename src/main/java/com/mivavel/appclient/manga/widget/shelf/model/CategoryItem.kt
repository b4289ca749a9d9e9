/*
 * Immutable category entry holding an id, an optional name and a selection flag.
 */
package com.mivavel.appclient.manga.widget.shelf.model

data class CategoryItem(val id: Long, val name: String?, val isSelected: Boolean)
