/*
 * Immutable six-field record whose equality, hashing and copy come from the data class.
 */
package com.mivavel.appclient.adapters

data class FavoriteData(val ResultID: Int, val ResultName: String, val ResultDate: String, val ResultCover: String, val ResultEpisodes: Int, val ResultType: String)
