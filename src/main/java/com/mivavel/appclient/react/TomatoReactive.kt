/*
 * Hosts three sections in one activity: the manga feed, search and favourites. A button also opens
 * ProfileActivity for the signed-in user. show() makes the chosen section visible and hides the
 * other two. The feed is a MangasFragment added only on first creation. Search and favourites each
 * post a JSON request with the user token through TomatoApp's Volley queue and fill their ListView
 * from the reply. Favourites reload every time their button is pressed, while a search runs only
 * when its own button is pressed.
 */
package com.mivavel.appclient.react

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import androidx.constraintlayout.widget.ConstraintLayout
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.button.MaterialButton
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.mivavel.appclient.R
import com.mivavel.appclient.adapters.FavoriteData
import com.mivavel.appclient.adapters.FavoritesAdapter
import com.mivavel.appclient.adapters.SearchAdapter
import com.mivavel.appclient.adapters.SearchData
import com.mivavel.appclient.fragments.MangasFragment
import com.mivavel.appclient.ui.ProfileActivity
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp
import org.json.JSONObject

/** The home: the manga feed, search and the user's own favourites, and the way to the own profile. */
class TomatoReactive : AppCompatActivity() {
    private val tomatoApp = TomatoApp()
    /**
     * Holds the feed, search and favourites containers, in that order. show() walks this list, so
     * a new section has to be added here to take part in the switching.
     */
    private lateinit var sections: List<View>
    private lateinit var searchResults: ListView
    private lateinit var searchEmpty: TextView
    private lateinit var favoritesList: ListView
    private lateinit var favoritesNothingYet: ConstraintLayout
    private lateinit var favoritesLoading: LinearProgressIndicator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_home)
        searchResults = findViewById(R.id.search_results)
        searchEmpty = findViewById(R.id.search_empty)
        favoritesList = findViewById(R.id.favorites_listview)
        favoritesNothingYet = findViewById(R.id.favorites_nothing_yet)
        favoritesLoading = findViewById(R.id.favorites_loading)
        val feed = findViewById<View>(R.id.feed_container)
        val search = findViewById<View>(R.id.search_section)
        val favorites = findViewById<View>(R.id.favorites_section)
        sections = listOf(feed, search, favorites)

        // On recreation the fragment manager restores MangasFragment by itself, so the fragment is
        // only added when there is no saved state; otherwise the restored instance would be
        // replaced by a new one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.feed_container, MangasFragment()).commit()
        }
        findViewById<MaterialButton>(R.id.home_feed_button).setOnClickListener { show(feed) }
        findViewById<MaterialButton>(R.id.home_search_button).setOnClickListener { show(search) }
        // Favourites are fetched again on each press, so every tap costs one request.
        findViewById<MaterialButton>(R.id.home_favorites_button).setOnClickListener {
            show(favorites)
            loadFavorites()
        }
        findViewById<MaterialButton>(R.id.home_profile_button).setOnClickListener {
            startActivity(Intent(this, ProfileActivity::class.java).putExtra("USER_UUID", tomatoApp.userUUID(this)))
        }
        val searchField = findViewById<EditText>(R.id.search_field)
        // The query is trimmed but not checked for emptiness, so an empty query is sent as it is.
        findViewById<MaterialButton>(R.id.search_button).setOnClickListener { search(searchField.text.toString().trim()) }
    }

    private fun show(section: View) {
        // Compares the views by identity. For example, show(search) leaves only the search
        // container visible.
        sections.forEach { it.visibility = if (it == section) View.VISIBLE else View.GONE }
    }

    private fun search(query: String) {
        val requestURL = tomatoApp.apiHostSSL + ":" + tomatoApp.portSSL + "/search/"
        val requestJSON = JSONObject()
        requestJSON.put("token", tomatoApp.userToken(this))
        requestJSON.put("query", query)
        // The empty text is hidden at the start of each search and shown again only when the reply
        // has no results. On a network error it stays hidden and the previous results stay in the
        // list.
        searchEmpty.visibility = View.GONE

        val request = JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, { response ->
            val results = ArrayList<SearchData>()
            // Any code other than 4 is treated like an empty result: the list is cleared and the
            // empty text is shown, with no toast.
            if (response.getInt("status_code") == 4) {
                val array = response.getJSONArray("results")
                for (i in 0 until array.length()) {
                    val item = array.getJSONObject(i)
                    results.add(SearchData(item.getInt("id"), item.getString("name"), item.getString("date"),
                            item.getInt("episodes"), item.getString("cover"), item.getString("type")))
                }
            }
            Logging.logD(TAG, "Search results: " + results.size)
            // No results clear the list and show the empty text.
            searchResults.adapter = if (results.isEmpty()) null else SearchAdapter(this, results)
            if (results.isEmpty()) searchEmpty.visibility = View.VISIBLE
        }, { error ->
            Toast.makeText(this, R.string.anime_query_error, Toast.LENGTH_SHORT).show()
            Logging.logE(TAG, "Error when creating connection.\n$error")
        })
        tomatoApp.patchRequest(request)
        tomatoApp.requestQueue(this).add(request)
    }

    private fun loadFavorites() {
        val uuid = tomatoApp.userUUID(this)
        val token = tomatoApp.userToken(this)
        val requestURL = tomatoApp.apiHostSSL + ":" + tomatoApp.portSSL + "/favoritesquery/"
        val requestJSON = JSONObject()
        requestJSON.put("uuid", uuid)
        requestJSON.put("token", token)
        // Loading is shown and nothing-yet is hidden before the request; the loading bar is hidden
        // again on both the response and the error path.
        favoritesLoading.visibility = View.VISIBLE
        favoritesNothingYet.visibility = View.GONE

        val request = JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, { response ->
            favoritesLoading.visibility = View.GONE
            if (response.getInt("status_code") != 4) {
                Toast.makeText(this, R.string.generic_error, Toast.LENGTH_LONG).show()
                // A code other than 4 returns before the list is touched, so the previous
                // favourites stay on screen.
                return@JsonObjectRequest
            }
            val favorites = ArrayList<FavoriteData>()
            val array = response.getJSONArray("list")
            for (i in 0 until array.length()) {
                val item = array.getJSONObject(i)
                // A JSON null date becomes "0000". The other keys are read with getters that throw
                // when missing, and the server's image key fills ResultCover.
                favorites.add(FavoriteData(item.getInt("id"), item.getString("name"),
                        if (item.isNull("date")) "0000" else item.getString("date"),
                        item.getString("image"), item.getInt("episodes"), item.getString("type")))
            }
            // An empty list shows the nothing-yet layout instead of rows.
            if (favorites.isEmpty()) {
                // Clearing the adapter also removes rows left over from an earlier load.
                favoritesList.adapter = null
                favoritesNothingYet.visibility = View.VISIBLE
            } else {
                favoritesList.adapter = FavoritesAdapter(this, favorites, favoritesNothingYet, favoritesList, favoritesLoading, uuid, token, false)
            }
        }, { error ->
            favoritesLoading.visibility = View.GONE
            Toast.makeText(this, R.string.anime_query_error, Toast.LENGTH_SHORT).show()
            Logging.logE(TAG, "Error when creating connection.\n$error")
        })
        tomatoApp.patchRequest(request)
        tomatoApp.requestQueue(this).add(request)
    }

    companion object {
        private const val TAG = "TomatoReactive"
    }
}
