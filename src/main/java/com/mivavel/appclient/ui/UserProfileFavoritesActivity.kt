/*
 * Shows a user's favorites in a list: onCreate reads a uuid extra from the launching intent and
 * hands it to favoriteWorker. favoriteWorker POSTs that uuid and the stored token as JSON to the
 * favoritesquery endpoint through a Volley queue, showing a loading indicator until a callback
 * hides it. The success callback reads status_code, turns each element of the response's list
 * array into a FavoriteData and binds a FavoritesAdapter to the ListView. The companion helper
 * then sets the ListView's height to the summed measured heights of its rows plus dividers, so the
 * list is laid out at its full content height.
 */
package com.mivavel.appclient.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.JsonParser
import com.mivavel.appclient.R
import com.mivavel.appclient.adapters.FavoriteData
import com.mivavel.appclient.adapters.FavoritesAdapter
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class UserProfileFavoritesActivity
    : AppCompatActivity() {
    private lateinit var mContext: Context
    private lateinit var favoritesListView: ListView
    private lateinit var backButton: ImageView
    private lateinit var favoriteIntent: Intent
    private lateinit var loadingIndicator: LinearProgressIndicator
    // A TomatoApp instance is created for each activity and supplies the token, host, port and
    // request queue used by favoriteWorker.
    private var tomatoApp = TomatoApp()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userfavorites)

        // The application context, not the activity, is kept and later passed to the token lookup,
        // the request queue and the toasts.
        mContext = applicationContext
        favoriteIntent = intent
        favoritesListView = findViewById(R.id.favorites_list)
        backButton = findViewById(R.id.back_arrow)

        backButton.setOnClickListener {finish()}

        // Without a uuid extra no request is made and the activity closes at once.
        val mUUID = favoriteIntent.getStringExtra("uuid")
        if (mUUID != null) {
            favoriteWorker(mContext, mUUID)
        }
        else {
            Logging.logE(TAG, "Favorite request wasn't created due null UUID.")
            finish()
        }
    }

    fun favoriteWorker(context: Context, mUUID: String) {
        // loadingIndicator is first assigned here, so both Volley callbacks, which read it, rely
        // on this method having run.
        loadingIndicator = findViewById(R.id.loading_indicator)
        loadingIndicator.visibility = View.VISIBLE

        val favoriteList = ArrayList<FavoriteData>()
        val jsonObject = JSONObject()
        val token = tomatoApp.userToken(context)
        // Built as host + ":" + port + "/favoritesquery/"; no scheme is added here, so it must
        // come from the host string.
        val requestURL = tomatoApp.getAPIHostSSL() + ":" + tomatoApp.getPortSSL() + "/favoritesquery/"
        val queue = tomatoApp.requestQueue(context)

        // If putting either field fails, the exception is only printed and the request is still
        // sent with whatever the body holds.
        try {
            jsonObject.put("uuid", mUUID)
            jsonObject.put("token", token)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Logging.logD(TAG, "Sending Favorites query request as: \n" + "UUID: " + mUUID)
        val jsonRequest = JsonObjectRequest(
            Request.Method.POST, requestURL, jsonObject,
            { response ->
                val data = JsonParser.parseString(response.toString()).asJsonObject
                Logging.logD(TAG, "[FAVORITE] Received response from server: $response")

                // status_code is read as a string and then parsed to an int; a missing field or a
                // non-numeric value throws inside the callback.
                val statusCode = data["status_code"].asString

                val statusCodeRes = Integer.parseInt(statusCode)
                Logging.logD(TAG, "Received code: $statusCodeRes")


                // Only status code 4 leads to reading the list; any other code shows a generic
                // error toast and finishes the activity.
                if (statusCodeRes == 4) {
                    // App will only will have to parse a simple json and add to the array
                    try {
                        val jArray: JSONArray = response.getJSONArray("list")

                        Logging.logI(TAG, "Array:\n$jArray")

                        // Each element is re-parsed with Gson so its fields can be read with asInt
                        // and asString; a JSONException stops the loop but keeps the items already
                        // added.
                        val n = jArray.length()
                        for (i in 0 until n) {

                            val inp = jArray.getJSONObject(i)

                            val json = JsonParser.parseString(inp.toString()).asJsonObject
                            val animeID: Int = json["id"].asInt
                            val animeName: String = json["name"].asString
                            val animeCoverURL: String = json["image"].asString
                            val animeEpisodesToLoad: Int = json["episodes"].asInt
                            // A JSON null date becomes the literal "0000", while the other fields
                            // are read without null checks.
                            val animeDate: String = if (!json["date"].isJsonNull) {
                                json["date"].asString
                            } else {
                                "0000"
                            }
                            val animeType: String = json["type"].asString

                            favoriteList.add(
                                FavoriteData(
                                    animeID,
                                    animeName,
                                    animeDate,
                                    animeCoverURL,
                                    animeEpisodesToLoad,
                                    animeType
                                )
                            )
                        }
                    } catch (err: JSONException) {
                        err.printStackTrace()
                    }

                } else {
                    Logging.logE(TAG, "Ocorreu um erro ao procurar pela lista de favoritos.")
                    Toast.makeText(context, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                    finish()
                }



                Logging.logD(TAG, "Adicionando adapter - Tamanho da lista: " + favoriteList.size)

                // The adapter is built in both branches but attached only when the list has items.
                val adapter = FavoritesAdapter(applicationContext, favoriteList, null, favoritesListView, null, mUUID, tomatoApp.userToken(context), true)
                favoritesListView.isFocusable = false


                // With an empty list no adapter is set, so the height helper returns without
                // changing the ListView's height.
                if (favoriteList.isEmpty()) {
                    Logging.logD(TAG, "favoriteList is empty!")
                    loadingIndicator.visibility = View.GONE

                    setListViewHeightBasedOnChildren(favoritesListView)
                } else {
                    Logging.logD(TAG, "Criando adapter...")
                    loadingIndicator.visibility = View.GONE
                    favoritesListView.visibility = View.VISIBLE
                    favoritesListView.adapter = adapter

                    setListViewHeightBasedOnChildren(favoritesListView)
                }
            },
            { error ->
                loadingIndicator.visibility = View.GONE
                // On a network or HTTP failure the indicator is hidden and a short toast shown;
                // the activity stays open with no list items.
                Toast.makeText(context, R.string.anime_query_error, Toast.LENGTH_SHORT).show()
                error.printStackTrace()
                Logging.logD(TAG, "Error when creating connection.")
            })

        // patchRequest is applied before the request is queued, so whatever it changes is in place
        // when Volley sends it.
        tomatoApp.patchRequest(jsonRequest)
        queue.add(jsonRequest)

    }

    companion object {
        private const val TAG = "UserProfileActivity"

        /**** Method for Setting the Height of the ListView dynamically,
         **** based on the measured heights of its items.  */
        fun setListViewHeightBasedOnChildren(listView: ListView?) {
            // A null listView throws on the !!, and a ListView with no adapter is left unchanged.
            val listAdapter = listView!!.adapter ?: return
            // Rows are measured at most as wide as the ListView and with unconstrained height, so
            // each one reports its natural height.
            val desiredWidth = View.MeasureSpec.makeMeasureSpec(
                listView.width,
                View.MeasureSpec.AT_MOST
            )
            var totalHeight = 0
            // view is passed back as convertView, letting the adapter reuse one row view across
            // measurements.
            var view: View? = null
            for (i in 0 until listAdapter.count) {
                view = listAdapter.getView(i, view, listView)
                // Layout params are set only on the first pass, built from the width spec value
                // and a wrap-content height.
                if (i == 0) view.layoutParams = ViewGroup.LayoutParams(
                    desiredWidth,
                    ViewGroup.LayoutParams.WRAP_CONTENT
                )
                view.measure(desiredWidth, View.MeasureSpec.UNSPECIFIED)
                totalHeight += view.measuredHeight
            }
            val params = listView.layoutParams
            // Row heights plus one divider between each pair: three 100px rows with 2px dividers
            // give 300 + 2 * 2 = 304.
            params.height =
                totalHeight + listView.dividerHeight * (listAdapter.count - 1)
            listView.layoutParams = params
            // requestLayout makes the new height take effect on the next layout pass.
            listView.requestLayout()
        }
    }

    // Height helper that inflates a fresh row for every position instead of reusing a convertView.
    object UtilityOld {
        fun setListViewHeightBasedOnChildren(listView: ListView) {
            // With no adapter it logs an error and returns without changing the height.
            val listAdapter: ListAdapter =
                listView.adapter ?: return Logging.logE(
                    "UserProfileFavoritesActivity",
                    "listAdapter é null, voltando..."
                )
            var totalHeight = 0
            for (i in 0 until listAdapter.count) {
                val listitem = listAdapter.getView(i, null, listView)
                // measure(0, 0) passes UNSPECIFIED specs of size 0, so rows are measured with no
                // width limit from the ListView.
                listitem.measure(0, 0)
                totalHeight += listitem.measuredHeight
            }
            val params = listView.layoutParams
            // Same formula as the companion helper: the summed row heights plus dividerHeight
            // times count minus one.
            params.height =
                totalHeight + listView.dividerHeight * (listAdapter.count - 1)
            Logging.logD(
                "UserProfileFavoritesActivity",
                "Ótimo! setando parametros de layout."
            )
            listView.layoutParams = params
        }
    }
}
