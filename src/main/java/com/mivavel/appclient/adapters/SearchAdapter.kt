/*
 * Turns a list of SearchData results into list rows, each showing a title, a year, an episode
 * count, a type badge and a thumbnail. getView inflates a row or reuses one, fills it from the
 * entry at that position and sets a click handler on it. For an anime result the handler opens an
 * episodes screen with the result id. For any other result it shows a loading dialog, POSTs the id
 * and a user token to a manga query endpoint, builds a Manga from the reply and opens its details
 * screen. The adapter keeps the same list object the caller passed in, so clearAdapter empties the
 * caller's list too.
 */
package com.mivavel.appclient.adapters

import android.app.AlertDialog
import android.content.Context
import android.content.Intent
import android.database.DataSetObserver
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat

import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.bumptech.glide.load.engine.DiskCacheStrategy
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions
import com.google.gson.JsonParser
import com.mivavel.appclient.R
import com.mivavel.appclient.manga.core.model.Manga
import com.mivavel.appclient.manga.core.model.MangaSource
import com.mivavel.appclient.manga.core.model.MangaTag
import com.mivavel.appclient.manga.details.ui.DetailsActivity
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp

import org.json.JSONException
import org.json.JSONObject

/**
 * The list is kept by reference and not copied, so getCount and getView always read its current
 * contents.
 */
class SearchAdapter(context : Context, arrayList : ArrayList<SearchData>) : BaseAdapter() {

    var context : Context
    var arrayList : ArrayList<SearchData>
    var layoutInflater : LayoutInflater
    /**
     * Used as the tag for every Logging call in this adapter, including those inside the network
     * callbacks.
     */
    var TAG = "SearchAdapter"

    init {
        this.context = context
        this.arrayList = arrayList
        layoutInflater = LayoutInflater.from(context)
    }

    override fun registerDataSetObserver(observer: DataSetObserver) {
        super.registerDataSetObserver(observer)
    }

    override fun unregisterDataSetObserver(observer: DataSetObserver) {
        super.unregisterDataSetObserver(observer)
    }

    /**
     * Together with isEnabled, which returns true for every position, this reports that every row
     * is enabled, even though this method returns false.
     */
    override fun areAllItemsEnabled(): Boolean {
        return false
    }

    override fun isEnabled(position: Int): Boolean {
        return true
    }

    fun clearAdapter(){
        arrayList.clear()
    }

    override fun getCount(): Int {
        return arrayList.size
    }

    /**
     * One view type for every row, paired with getItemViewType below, so the list may be empty or
     * grow after it is attached; a recycled row is bound again in getView.
     */
    override fun getViewTypeCount(): Int {
        return 1
    }

    /**
     * Ids are positions, so they are not stable: an id points at a different result once the list
     * changes.
     */
    override fun hasStableIds(): Boolean {
        return false
    }

    /**
     * Returns the position itself, boxed, not the SearchData at that position; getItemId also
     * returns the position.
     */
    override fun getItem(position: Int): Any {
        return position
    }

    override fun getItemId(position: Int): Long {
        return position.toLong()
    }

    override fun getItemViewType(position: Int): Int {
        return 0
    }

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        var convertView = convertView

        // A recycled view may hold another result's content, so every row is bound here.
        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.listview_search_design, parent, false)
        }
        run {
            // The cast assumes the root of listview_search_design is a ConstraintLayout. A reused
            // convertView always comes from the same layout, because there is only one view type.
            val searchDesign: ConstraintLayout = convertView as ConstraintLayout

            val currentResult : SearchData= arrayList.get(position)

            val id = currentResult.ResultID
            val name = currentResult.ResultName
            val year = currentResult.ResultDate
            val episodes = currentResult.ResultEpisodes
            val thumbnailUrl = currentResult.ResultCover

            val title = searchDesign.findViewById(R.id.result_title) as TextView
            val date = searchDesign.findViewById(R.id.result_year) as TextView
            val episode = searchDesign.findViewById(R.id.result_episodes) as TextView
            val type = searchDesign.findViewById(R.id.search_result_type) as TextView
            val thumbnail = searchDesign.findViewById(R.id.result_thumbnail) as ImageView
            val box = searchDesign.findViewById(R.id.resultItem) as LinearLayout

            // An empty year hides the date view; a year such as "2004" shows it.
            date.visibility = if (year.isEmpty()) View.GONE else View.VISIBLE

            title.text = name
            date.text = ""+year
            // With 12 episodes the text becomes "12 " followed by the localized episodes string.
            // This text is shown only for results that are not manga.
            episode.text = ""+episodes+" "+context.getString(R.string.episodes)

            // The case-insensitive check means any type other than "manga", including an unknown
            // one, gets the anime badge.
            if(currentResult.ResultType.equals("manga", ignoreCase = true)){
                episode.visibility = View.GONE
                type.text = context.getString(R.string.search_type_manga)
                type.backgroundTintList = context.getResources().getColorStateList(R.color.ResultManga, context.theme)
            }else{
                episode.visibility = View.VISIBLE
                type.text = context.getString(R.string.search_type_anime)
                type.backgroundTintList = context.getResources().getColorStateList(R.color.ResultAnime, context.theme)
            }

            // The listener captures this binding's currentResult and id, and binding the row again
            // replaces it. The check here is for "anime", so a type that is neither "manga" nor
            // "anime" takes the manga query branch.
            box.setOnClickListener{
                if(currentResult.ResultType.equals("anime", ignoreCase = true)) {
                    val episodesIntent = Intent(context, com.mivavel.appclient.ui.EpisodesHandler::class.java)
                    episodesIntent.putExtra("ANIMEID", id)
                    context.startActivity(episodesIntent)
                }
                else{
                    val inflater = LayoutInflater.from(context)
                    var view = inflater.inflate(R.layout.card_loading_search, null)
                    val alert = AlertDialog.Builder(context)
                    val dialog: AlertDialog = alert.create()
                    dialog.setView(view)
                    dialog.requestWindowFeature(Window.FEATURE_NO_TITLE)
                    // A transparent window background leaves only the inflated loading card
                    // visible.
                    dialog.window!!.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
                    dialog.show()
                    // A new TomatoApp instance is made on each click to get the host, port,
                    // request queue and token.
                    val tmtApp = TomatoApp()
                    val connectionURL = tmtApp.getAPIHostSSL() + ":" + tmtApp.getPortSSL() + "/manga/query/"

                    val queue = tmtApp.requestQueue(context)
                    val json_object = JSONObject()
                    // If put throws, the error is only printed, and the request is still sent with
                    // whatever fields were added.
                    try {
                        json_object.put("token", tmtApp.userToken(context))
                        json_object.put("id", id)
                    } catch (e: JSONException) {
                        e.printStackTrace()
                    }

                    Logging.logD(TAG, "Querying manga data...")
                    var toSendData = JsonObjectRequest(Request.Method.POST, connectionURL, json_object, { response ->
                        dialog.dismiss()
                        // The reply is parsed again with Gson. status_code is read as a string and
                        // then parsed, so a non-numeric value throws inside this callback.
                        val jsonObject = JsonParser.parseString(response.toString()).asJsonObject
                        val statusCode = Integer.parseInt(jsonObject["status_code"].asString)
                        Logging.logD(TAG, "Received code: $statusCode")
                        // Only status 4 builds the Manga and opens details. Every other code logs
                        // an error and closes the dialog.
                        if (statusCode == 4) {
                            Logging.logD(TAG, "Action made.")

                            val details = jsonObject["details"].asJsonObject

                            // Map the server's numeric source id to a MangaSource
                            val source = when (details["source"].asInt) {
                                1 -> MangaSource.NINEMANGA_BR
                                2 -> MangaSource.MANGADEX
                                3 -> MangaSource.MANGALIVRE
                                4 -> MangaSource.TOMATOANIMES
                                else -> Unit
                            }
                            // This id is the one in the reply's details and shadows the row's id.
                            val id = details["id"].asLong
                            val title = details["name"].asString
                            val internalUrl = details["url"].asString
                            val url = details["source_url"].asString
                            val thumb = details["cover"].asString
                            val genres = setOf<MangaTag>()
                            val author = details["author"].asString
                            // The arguments go by position: fields read from details come with
                            // fixed literals (-1F, false, "", nulls) and an empty tag set.
                            val manga = Manga(
                                    id,
                                    title,
                                    null,
                                    internalUrl,
                                    url,
                                    -1F,
                                    false,
                                    thumb,
                                    null,
                                    "",
                                    genres,
                                    null,
                                    author,
                                    null,
                                    source as MangaSource
                            )
                            // Details are started from the adapter's context, and the dialog is
                            // dismissed afterward.
                            ContextCompat.startActivity(context, DetailsActivity.newIntent(context, manga), null)
                            dialog.dismiss()
                        } else {
                            Logging.logE(TAG, "Error with request, status code wasn't 4!")
                            dialog.dismiss()
                        }
                    }
                    ) { Logging.logD(TAG, "Error when creating connection.")
                            dialog.dismiss()}
                    // The request goes through patchRequest before add, because once it is on the
                    // queue Volley may dispatch it.
                    tmtApp.patchRequest(toSendData)
                    queue.add(toSendData)
                    }}

            // Any URL with the substring "null" in it, not only the literal "null", hides the
            // thumbnail.
            if (!thumbnailUrl.contains("null")) {
                try {
                    thumbnail.visibility = View.VISIBLE
                    // If the load fails, Glide tries the same URL once more through the error
                    // request. DATA caching keeps the downloaded source on disk, and the image
                    // fades in over 400 ms, center-cropped.
                    Glide.with(context)
                            .load(thumbnailUrl)
                            .error(Glide.with(context).load(thumbnailUrl))
                            .diskCacheStrategy(DiskCacheStrategy.DATA)
                            .transition(DrawableTransitionOptions.withCrossFade(400))
                            .centerCrop()
                            .into(thumbnail)
                } catch (err: Exception) {
                    Logging.logE(TAG, "Couldn't apply Thumbnail, Glide returned error.\n$err")
                }
            } else {
                thumbnail.visibility = View.GONE
            }
        }
        // The same view, now bound, is returned so the ListView can recycle it later.
        return convertView
    }
}
