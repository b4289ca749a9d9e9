/*
 * Shows a manga feed in a vertical RecyclerView, loaded by an authenticated Volley POST request.
 * onViewCreated finds the views, disables pull-to-refresh and starts the first load, and each
 * later swipe calls loadFeed again. The success listener parses the body as a JSON object and,
 * when status_code is 4, builds a MangaFeedAdapter from its data array. Any other status shows a
 * toast and finishes the activity stack. Both listeners stop the refresh animation, re-enable
 * swiping and hide the loading indicator.
 */
package com.mivavel.appclient.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Toast

import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout

import com.android.volley.Response
import com.android.volley.toolbox.StringRequest
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.JsonParser
import com.mivavel.appclient.R
import com.mivavel.appclient.adapters.MangaFeedAdapter
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp

class MangasFragment : Fragment() {

    companion object {
        /**
         * Resolves to "MangasFragment" and tags every log line written here.
         */
        private val TAG: String = MangasFragment::class.simpleName.toString()
    }

    /**
     * Each fragment instance makes its own TomatoApp, which supplies the host, port, request
     * queue, bearer header and request patching used by loadFeed.
     */
    val tomatoApp = TomatoApp()
    private lateinit var feedRecyclerView: RecyclerView
    private lateinit var layoutManager: LinearLayoutManager
    private lateinit var swipeRefresh: SwipeRefreshLayout
    private lateinit var loadingIndicator: LinearProgressIndicator

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_mangas, container, false)
    }

    override fun onViewCreated(root: View, savedInstanceState: Bundle?) {
        // Setups
        layoutManager = LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false)
        feedRecyclerView = root.findViewById(R.id.feed_rv)
        swipeRefresh = root.findViewById(R.id.manga_swipe_refresh)
        loadingIndicator = root.findViewById(R.id.loading_indicator)

        // Pull-to-refresh stays off until the first feed response or error arrives, so the user
        // can't start a second load while the first is still pending.
        swipeRefresh.isEnabled = false
        val color1 = resources.getColor(R.color.color1_500)
        val color2 = resources.getColor(R.color.color2_500)
        val color3 = resources.getColor(R.color.color3_500)
        val color4 = resources.getColor(R.color.color4_500)
        // The swipe spinner cycles through these four colours while a refresh is running.
        swipeRefresh.setColorSchemeColors(color1,color2,color3,color4)

        swipeRefresh.setOnRefreshListener {
            Logging.logI(TAG,  "Refresh called!")
            this.loadFeed()
        }

        this.loadFeed()
    }

    private fun loadFeed() {
        // The URL is the SSL host, a colon, the SSL port and the fixed feed path.
        val url = tomatoApp.getAPIHostSSL() + ":" + tomatoApp.getPortSSL() + "/manga/feed/"

        // Instantiate the RequestQueue.
        val queue = tomatoApp.requestQueue(context)
        Logging.logD(TAG, "Sending manga feed request")

        val feedRequest = object : StringRequest(
            Method.POST, url, Response.Listener<String> { response ->

                // Stops Swipe Refresh Animation, enable it
                swipeRefresh.isRefreshing = false
                // Refresh is enabled here and in the error listener, so a failed load can be retried.
                swipeRefresh.isEnabled = true
                loadingIndicator.visibility = View.GONE

                // Parsing sits outside the try block below, so only failures while reading data or
                // building the adapter are caught there.
                val responseJSON = JsonParser.parseString(response.toString()).asJsonObject
                Logging.logD(TAG, "Received response from server!")

                val status = responseJSON["status_code"].asString
                // status_code is read as a string and then converted, so "4" passes, and a
                // non-numeric value makes toInt throw.
                if (status.toInt() == 4) {
                    try {
                        // Gets the data from the server about the Manga.
                        val responseData = responseJSON.getAsJsonArray("data")
                        // If the fragment has no context, this is null and the RecyclerView is
                        // given a null adapter.
                        val adapter = context?.let { MangaFeedAdapter(responseData, it) }
                        this.feedRecyclerView.apply {
                            setHasFixedSize(true)
                            // The qualified reference assigns the fragment's own
                            // LinearLayoutManager rather than the RecyclerView's property to
                            // itself.
                            layoutManager = this@MangasFragment.layoutManager
                            this.adapter = adapter
                        }
                    } catch (e: RuntimeException) {
                        e.printStackTrace()
                    }

                } else if (isAdded) {
                    // Something went wrong, and the fragment is still attached to show it.
                    Logging.logE(TAG, "Request failed!")
                    Toast.makeText(context, getString(R.string.connection_error), Toast.LENGTH_LONG).show()
                    // Finishes this activity and the activities below it in the task that share
                    // its affinity.
                    requireActivity().finishAffinity()
                }

            }, Response.ErrorListener { error ->
                swipeRefresh.isRefreshing = false
                swipeRefresh.isEnabled = true
                loadingIndicator.visibility = View.GONE
                // The toast is shown only while the fragment is attached, so a response that
                // arrives late does not touch a missing context.
                if (isAdded) Toast.makeText(context, R.string.anime_query_error, Toast.LENGTH_SHORT).show()
                error.printStackTrace()
                Logging.logD(TAG, "Error creating connection.")
            }) {

            // Volley calls this when sending, so the Authorization value is read from the current
            // context each time.
            override fun getHeaders(): MutableMap<String, String> {
                val headers = HashMap<String, String>()
                headers["Content-Type"] = "application/json"
                headers["Authorization"] = tomatoApp.getAuthBearer(context)
                return headers
            }
        }
        // The request is patched before it is queued, so any changes are in place when it is sent.
        this.tomatoApp.patchRequestV2(feedRequest)

        // Add the request to the RequestQueue.
        queue.add(feedRequest)
    }
}
