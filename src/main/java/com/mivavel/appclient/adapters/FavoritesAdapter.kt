/*
 * Binds a list of favorite anime and manga to ListView rows and handles the two actions each row
 * offers. Each row shows type, title, year and cover; tapping the delete icon POSTs a remove
 * action and, on status code 4, drops that FavoriteData from the shared arrayList and resizes the
 * list through setListViewHeightBasedOnChildren. Tapping the cover or title either opens
 * EpisodesHandler for the type "anime" or queries the manga and opens DetailsActivity. The
 * onProfile flag hides the delete icon and swaps the manga loading dialog for a toast. Both
 * network paths build a JSON payload, pass the request through patchRequest, then add it to the
 * queue.
 */
package com.mivavel.appclient.adapters

import android.app.Activity
import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.JsonParser
import com.safedk.android.utils.Logger
import com.mivavel.appclient.R
import com.mivavel.appclient.manga.core.model.Manga
import com.mivavel.appclient.manga.core.model.MangaSource
import com.mivavel.appclient.manga.details.ui.DetailsActivity
import com.mivavel.appclient.ui.EpisodesHandler
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp

import org.json.JSONException
import org.json.JSONObject

/**
 * arrayList is shared with the caller and changed in place by removeItem and by a successful
 * remove, so the caller sees the shorter list. nothing_yet_layout and loadingIndicator may be
 * null, and every use of them is guarded. mAuth is the token sent with remove actions.
 */
class FavoritesAdapter(var context: Context, var arrayList: ArrayList<FavoriteData>, private var nothing_yet_layout: ConstraintLayout?, var listView: ListView, private var loadingIndicator: LinearProgressIndicator?, var mUUID: String, private var mAuth: String, private var onProfile: Boolean) : BaseAdapter() {
    var layoutInflater: LayoutInflater

    override fun getCount(): Int {
        return arrayList.size
    }

    override fun getItem(position: Int): Any {
        return arrayList[position]
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    /**
     * position must lie in 0 until arrayList.size, or removeAt throws IndexOutOfBoundsException.
     */
    fun removeItem(position: Int) {
        arrayList.removeAt(position)
        notifyDataSetChanged()
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // A new row is inflated on each call and its listeners are bound again, so every row's
        // click handlers close over that row's own obj and position.
        val view = (context.getSystemService(Context.LAYOUT_INFLATER_SERVICE) as LayoutInflater).inflate(R.layout.listview_favorites_design, parent, false)
        val obj = arrayList[position]
        val ResultID = obj.ResultID
        val ResultName = obj.ResultName
        val ResultCover = obj.ResultCover
        val ResultEpisodes = obj.ResultEpisodes
        val ResultDate = obj.ResultDate
        val ResultType = obj.ResultType
        val title = view.findViewById<TextView>(R.id.title)
        val episodes = view.findViewById<TextView>(R.id.episodes)
        val year = view.findViewById<TextView>(R.id.year)
        val thumb = view.findViewById<ImageView>(R.id.anime_thumbnail)
        val deleteIcon = view.findViewById<LinearLayout>(R.id.delete_icon)
        val text_result_Type = view.findViewById<TextView>(R.id.content_type)

        //Check if it's a Manga
        if (ResultType.equals("manga", ignoreCase = true)) {
            episodes.visibility = View.GONE
            text_result_Type.text = context.getString(R.string.search_type_manga)
            text_result_Type.backgroundTintList = context.resources.getColorStateList(R.color.ResultManga, context.theme)
        } else {
            //Its an Anime
            text_result_Type.text = context.getString(R.string.search_type_anime)
            text_result_Type.backgroundTintList = context.resources.getColorStateList(R.color.ResultAnime, context.theme)
            // For example, 12 episodes gives "12 " followed by the localized episodes string.
            episodes.text = ResultEpisodes.toString() + " " + context.resources.getString(R.string.episodes)
        }
        title.text = ResultName
        // "0000" and "0" both mean no known year and hide the field; any other value, such as
        // "2019", is shown as it is.
        if (ResultDate.equals("0000") || ResultDate.equals("0")) {
            year.visibility = View.GONE
        } else {
            year.text = ResultDate
        }
        try { //for images on caches
            thumb.visibility = View.VISIBLE
            // A second load of the same cover is passed to error(), so a failed load is tried once
            // more. DATA keeps the downloaded source bytes on disk, and the crossfade lasts 200
            // ms.
            val errorRequest = Glide.with(context).load(ResultCover)
            Glide.with(context).load(ResultCover).error(errorRequest).diskCacheStrategy(DiskCacheStrategy.DATA).transition(DrawableTransitionOptions.withCrossFade(200)).centerCrop().into(thumb)
        } catch (e: Exception) {
            Logging.logE("FavoritesAdapter", "Couldn't apply Thumbnail, Glide returned error.\n$e")
        }

        //This icon is useless on the profile page
        if (onProfile) {
            // The icon is only hidden; its click listener below is still attached.
            deleteIcon.visibility = View.GONE
        }
        deleteIcon.setOnClickListener { //Start the remove action
            // The safe call skips the indicator when none was supplied; both response paths hide
            // it again.
            loadingIndicator?.visibility = View.VISIBLE

            //Variables for the connection
            val app = TomatoApp()
            // The URL is host, a colon, the port, then the path.
            val requestURL = app.apiHostSSL + ":" + app.portSSL + "/favoritesaction/"
            val queue = app.requestQueue(context)
            val payload = JSONObject()
            try {
                payload.put("action", "remove")
                // Unlike the label check above, this test is exact, so only the lowercase "manga"
                // sends mangaid and every other type sends animeid. For example, "Manga" is sent
                // as animeid.
                if (ResultType == "manga") {
                    payload.put("mangaid", ResultID)
                } else {
                    payload.put("animeid", ResultID)
                }
                payload.put("type", ResultType)
                // The remove action uses the mAuth given to the constructor, while startContent
                // reads a token from app.userToken.
                payload.put("token", mAuth)
            } catch (e: JSONException) {
                e.printStackTrace()
            }

            //Jsonrequest object
            val jsonObjectRequest = JsonObjectRequest(
                    Request.Method.POST,
                    requestURL,
                    payload,
                    Response.Listener { response: JSONObject ->
                        val jsonObject = JsonParser.parseString(response.toString()).asJsonObject //Convert to Json and print it
                        Logging.logD("FavoritesAdapter", "Received response from server: $response")
                        // status_code comes back as a string, such as "4", and is parsed to 4. A
                        // missing field or non-numeric text throws here, before the indicator is
                        // hidden.
                        val statusCode = jsonObject["status_code"].asString
                        val code = statusCode.toInt() //Get the status code from the Json
                        Logging.logD("FavoritesAdapter", "Received code: $code")

                        //Check for code
                        when (code) {
                            // Code 4 is the only success; any other code takes the else branch.
                            4 -> {
                                Toast.makeText(context, context.resources.getString(R.string.you_removed) + " " + ResultName, Toast.LENGTH_SHORT).show() //Print to the user
                                Logging.logD("FavoritesAdapter", "Removido item " + position + " nome: " + ResultName)
                                Logging.logD("FavoritesAdapter", "size: " + arrayList.size)

                                //And finally delete it
                                arrayList.remove(obj) //Delete this row's favorite, wherever the list has moved it
                                // notifyDataSetChanged must follow the removal so the ListView
                                // asks for the new count before its height is measured again.
                                notifyDataSetChanged() //Update the listview, remove the item to the user
                                Logging.logD("FavoritesAdapter", "size after: " + arrayList.size)
                                // If this removal empties the list, the height becomes 0 and
                                // nothing_yet_layout is made visible.
                                setListViewHeightBasedOnChildren(listView, nothing_yet_layout)
                            }
                            else -> {
                                // Every non-4 code is handled as an invalid token. finishAffinity
                                // requires context to be an Activity, or the cast throws
                                // ClassCastException.
                                Logging.logE("FavoritesAdapter", """
     Token inválido, provavelmente logou em outro dispositivo!
     Fechando app...
     """.trimIndent())
                                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show()
                                (context as Activity).finishAffinity()
                            }
                        }
                        loadingIndicator?.visibility = View.GONE
                    },
                    Response.ErrorListener {
                        loadingIndicator?.visibility = View.GONE
                        // A network or HTTP failure leaves arrayList unchanged, so the row stays
                        // in place.
                        Toast.makeText(context, R.string.anime_query_error, Toast.LENGTH_SHORT).show() //Pop up msg
                        it.printStackTrace()
                        Logging.logD("FavoritesAdapter", "Error when creating connection.")
                    })
            // patchRequest runs before add, so whatever it sets on the request is in place when
            // the queue dispatches it.
            app.patchRequest(jsonObjectRequest) //request patch method
            queue.add(jsonObjectRequest) //Sends the request
        }
        // Cover and title open the same content, and both use the id and type captured for this
        // row.
        thumb.setOnClickListener { startContent(ResultID, ResultType) }
        title.setOnClickListener { startContent(ResultID, ResultType) }
        return view
    }

    private fun startContent(contentID: Int, contentType: String) {
        // Only the exact string "anime" opens the episodes. Every other type, including "manga",
        // is queried as a manga.
        if (contentType == "anime") {
            Logging.logD("FavoritesAdapter", "Opening EpisodesHandler with animeID $contentID")
            // FLAG_ACTIVITY_NEW_TASK is needed to start an activity from a Context that is not an
            // Activity.
            val intent = Intent(context, EpisodesHandler::class.java).putExtra("ANIMEID", contentID).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            startActivity(context, intent, null)
        } else {
            Logging.logD("FavoritesAdapter", "Opening Manga with contentID $contentID")
            val view = LayoutInflater.from(context).inflate(R.layout.card_loading_search, null)
            val dialog = AlertDialog.Builder(context).create()
            dialog.setView(view)
            // requestWindowFeature only works before the dialog's content is shown, so it has to
            // come before show().
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
            // The transparent window background leaves only the loading card visible.
            dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
            // On the profile page a toast is shown instead of the dialog, which is why every later
            // dismiss is guarded by onProfile.
            if (!onProfile) {
                dialog.show()
            } else {
                Toast.makeText(context, R.string.search_loading_manga, Toast.LENGTH_SHORT).show()
            }
            val app = TomatoApp()
            val requestURL = app.apiHostSSL + ":" + app.portSSL + "/manga/query/"
            val queue = app.requestQueue(context)
            val payload = JSONObject()
            try {
                // The id sent is the favorite's ResultID, given to this method as contentID.
                payload.put("token", app.userToken(context))
                payload.put("id", contentID)
            } catch (e: JSONException) {
                e.printStackTrace()
            }
            Logging.logD("FavoritesAdapter", "Querying manga data...")
            val jsonObjectRequest = JsonObjectRequest(
                    Request.Method.POST,
                    requestURL,
                    payload,
                    Response.Listener { response: JSONObject ->
                        dialog.dismiss()
                        val jsonObject = JsonParser.parseString(response.toString()).asJsonObject //Convert to Json
                        val statusCode = jsonObject["status_code"].asString
                        val code = statusCode.toInt() //Get the status code from the Json
                        Logging.logD("FavoritesAdapter", "Received code: $code")
                        when (code) {
                            4 -> { //Code 4 means ok
                                Logging.logD("FavoritesAdapter", "Action made.")

                                //Receive data
                                val details = jsonObject["details"].asJsonObject
                                // The numeric source maps to MangaSource one to one; for example,
                                // 2 gives MANGADEX.
                                val sourceInt = details["source"].asInt
                                // An unknown source id leaves Unit here, which fails the cast below
                                val source: Any = when (sourceInt) {
                                    1 -> MangaSource.NINEMANGA_BR
                                    2 -> MangaSource.MANGADEX
                                    3 -> MangaSource.MANGALIVRE
                                    4 -> MangaSource.TOMATOANIMES
                                    else -> Unit
                                }
                                // Only the id, name, url, source_url, cover and author fields come
                                // from details. Each must be present in the response, or reading
                                // it fails before the activity starts.
                                val selectedManga = Manga(
                                        details["id"].asLong,
                                        details["name"].asString,
                                        null,
                                        details["url"].asString,
                                        details["source_url"].asString,
                                        -1.0f,
                                        false,
                                        details["cover"].asString,
                                        null,
                                        "",
                                        setOf(),
                                        null,
                                        details["author"].asString,
                                        null,
                                        source as MangaSource
                                )

                                //Start the mangadetails activity
                                val intent = DetailsActivity.newIntent(
                                        context,
                                        selectedManga
                                ).apply {
                                    // flags is assigned rather than added, so the new-task flag is
                                    // the only one set on this intent.
                                    flags = Intent.FLAG_ACTIVITY_NEW_TASK
                                }
                                startActivity(context, intent, null)
                                //Stop the loading screen
                                if (!onProfile) {
                                    dialog.dismiss()
                                }
                            }
                            else -> {
                                // Any non-4 status opens nothing and only shows the generic error.
                                Logging.logE("FavoritesAdapter", "Error with request, status code wasn't 4!")
                                Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show()
                                if (!onProfile) {
                                    dialog.dismiss()
                                }
                            }
                        }
                    },
                    Response.ErrorListener {
                        // On a network or HTTP error the manga screen is not opened.
                        Logging.logD("FavoritesAdapter", "Error when creating connection.")
                        Toast.makeText(context, R.string.generic_error, Toast.LENGTH_SHORT).show()
                        if (!onProfile) {
                            dialog.dismiss()
                        }
                    })
            app.patchRequest(jsonObjectRequest)
            queue.add(jsonObjectRequest)
        }
    }

    /**
     * Each position is its own view type, so ListView never passes a row built for another
     * position as convertView. For example, three items use types 0, 1 and 2.
     */
    override fun getItemViewType(position: Int): Int {
        return position
    }

    /**
     * A type returned by getItemViewType must be below this count, which the size meets for every
     * position.
     */
    override fun getViewTypeCount(): Int {
        // ListView needs at least one view type, also for an empty list.
        return arrayList.size.coerceAtLeast(1)
    }

    /**
     * Ids are positions, and they shift when an item is removed, so they cannot be stable.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Always false, so ListView never shows its own empty view; the placeholder is shown through
     * setListViewHeightBasedOnChildren instead.
     */
    override fun isEmpty(): Boolean {
        return false
    }

    /**
     * ListView therefore asks isEnabled for each position, and that returns true for every row.
     */
    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    companion object {
        private const val TAG = "FavoritesAdapter"

        /**
         * Sizes the ListView to fit every row, so the list does not scroll on its own. The
         * placeholder is only made visible here and is never hidden again.
         */
        fun setListViewHeightBasedOnChildren(listView: ListView, nothing_lay: ConstraintLayout?) {
            val listAdapter = listView.adapter
                    ?: // pre-condition
                    return
            if (listAdapter.count == 0) {
                if (nothing_lay != null) {
                    nothing_lay.visibility = View.VISIBLE
                }
            }
            var totalHeight = 0
            var i = 0
            val len = listAdapter.count
            while (i < len) {
                // Passing null as convertView makes this adapter inflate and bind a new row only
                // to measure it.
                val listItem = listAdapter.getView(i, null, listView)
                // measure(0, 0) passes UNSPECIFIED specs, so each row reports its natural height
                // without a width constraint.
                listItem.measure(0, 0)
                totalHeight += listItem.measuredHeight
                i++
            }
            val params = listView.layoutParams
            // Total height is the sum of the row heights plus one divider between each pair of
            // rows. For example, three rows of 120 px with a 2 px divider give 360 + 2 × 2 = 364
            // px, and no rows give 0.
            params.height = totalHeight + listView.dividerHeight * (listAdapter.count - 1).coerceAtLeast(0)
            listView.layoutParams = params
        }

        // Logs the call, then starts the activity unless the intent is null
        @JvmStatic
        fun startActivity(context: Context, intent: Intent?, options: Bundle?) {
            // The call is logged even when the intent turns out to be null.
            Logger.d("SafeDK-Special|SafeDK: Call> Landroidx/core/content/ContextCompat;->startActivity(Landroid/content/Context;Landroid/content/Intent;Landroid/os/Bundle;)V")
            if (intent == null) {
                return
            }
            ContextCompat.startActivity(context, intent, options)
        }
    }

    init {
        // layoutInflater is assigned here, after the constructor parameters are stored, so context
        // is already available.
        layoutInflater = LayoutInflater.from(context)
    }
}
