/*
 * One search result as read from the /search/ reply in TomatoReactive.
 */
package com.mivavel.appclient.adapters

data class SearchData(val ResultID: Int, val ResultName: String, val ResultDate: String, val ResultEpisodes: Int, val ResultCover: String, val ResultType: String)
