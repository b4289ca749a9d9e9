/*
 * Reads a user id and a following flag from the launching intent, sets the header, then posts one
 * JSON body holding the id, the stored token and the flag to the friend query endpoint through the
 * app's request queue. On a true status, the success listener turns each entry of the "friends"
 * array into FriendsData. It then attaches a FriendsAdapter and sizes the list to the sum of its
 * row heights using the companion helper. A false status shows a toast and calls finish, and a
 * network failure hides the loading bar and shows a toast. The listeners use views bound in
 * onCreate, so friendsWorker is only called after those lookups.
 */
package com.mivavel.appclient.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.view.View
import android.view.View.MeasureSpec
import android.view.ViewGroup.LayoutParams
import android.widget.ImageView
import android.widget.ListAdapter
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AppCompatActivity

import com.android.volley.Request
import com.android.volley.RequestQueue
import com.android.volley.Response
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.material.progressindicator.LinearProgressIndicator
import com.google.gson.JsonParser
import com.mivavel.appclient.R
import com.mivavel.appclient.adapters.FriendsAdapter
import com.mivavel.appclient.adapters.FriendsData
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp

import org.json.JSONException
import org.json.JSONObject

/**
 * Shows the list of users a profile follows, or the list of its followers.
 */
class UserProfileFriendsActivity : AppCompatActivity() {

    private val tomatoApp = TomatoApp()
    private lateinit var friendsListView: ListView
    private lateinit var backButton: ImageView
    private lateinit var mContext: Context
    private lateinit var friendsIntent: Intent
    private lateinit var textViewScreen: TextView
    private lateinit var loadingIndicator: LinearProgressIndicator
    companion object {
        /**
         * Sets the list's height to the measured height of every row plus the dividers between
         * them. For example, three rows of 100 px with a 2 px divider give 300 + 2 × 2 = 304 px.
         * Returns without changes when no adapter is attached.
         */
        fun setListViewHeightBasedOnChildren(listView: ListView) {
            val listAdapter: ListAdapter = listView.adapter ?: return
            // Rows may be as wide as the list's current width but no wider.
            val desiredWidth =
                MeasureSpec.makeMeasureSpec(listView.width, MeasureSpec.AT_MOST)
            var totalHeight = 0
            var view: View? = null
            for (i in 0 until listAdapter.count) {
                // Passes the previous row back as the convert view, so the adapter may reuse one
                // view for measuring each position.
                view = listAdapter.getView(i, view, listView)
                // Only the first row measured gets explicit params; a reused view keeps them for
                // later rows.
                if (i == 0) view.layoutParams = LayoutParams(
                    desiredWidth,
                    LayoutParams.WRAP_CONTENT
                )
                // Leaves height unconstrained so each row reports its full natural height.
                view.measure(desiredWidth, MeasureSpec.UNSPECIFIED)
                totalHeight += view.measuredHeight
            }
            val params = listView.layoutParams
            params.height = (totalHeight
                    + listView.dividerHeight * (listAdapter.count - 1))
            listView.layoutParams = params
            // Asks for a new layout pass so the changed height takes effect.
            listView.requestLayout()
        }

        private const val TAG = "UserProfileFriendsActivity"
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_userfriends)

        mContext = applicationContext
        friendsIntent = intent

        friendsListView = findViewById(R.id.friends_list)
        textViewScreen = findViewById(R.id.userFriends)

        backButton = findViewById(R.id.back_arrow)
        backButton.setOnClickListener {
            finish()
        }

        // 0 is the default when the extra is absent and is treated as no id.
        val userId = friendsIntent.getIntExtra("id", 0)

        if (userId != 0) {
            // Without the extra, the followers list is shown.
            val isFollowingList = friendsIntent.getBooleanExtra("following", false)
            if (isFollowingList) {
                textViewScreen.text = getString(R.string.following)
            } else {
                textViewScreen.text = getString(R.string.followers)
            }
            // Uses the application context, so the toasts and request queue are not tied to this
            // activity instance.
            friendsWorker(mContext, userId, isFollowingList)
        } else {
            Logging.logE(TAG, "Friends request wasn't created due null id.")
            finish()
        }
    }

    private fun friendsWorker(context: Context, userId: Int, isFollowing: Boolean) {
        // The indicator is bound here rather than in onCreate; both listeners rely on this
        // assignment having happened.
        loadingIndicator = findViewById(R.id.loading_indicator)
        loadingIndicator.visibility = View.VISIBLE

        val friendsDataArray = ArrayList<FriendsData>()

        val friendsData = JSONObject()
        val token = tomatoApp.userToken(context)

        // The URL is the SSL host, a colon, the SSL port, and the query path.
        val friendsUrl = tomatoApp.getAPIHostSSL() + ":" + tomatoApp.getPortSSL() + "/friend/query/"
        val queue: RequestQueue = tomatoApp.requestQueue(context)

        // If a put fails, the trace is printed and the request is still sent with the fields added
        // so far.
        try {
            friendsData.put("id", userId)
            friendsData.put("token", token)
            friendsData.put("following", isFollowing)

        } catch (e: JSONException) {
            e.printStackTrace()
        }

        Logging.logD(TAG, "Sending friends query request as: \nUUID: $userId")
        val friendsRequest = JsonObjectRequest(
                Request.Method.POST, friendsUrl, friendsData,
                Response.Listener { response ->
                    val jsonresponse = JsonParser.parseString(response.toString()).asJsonObject
                    Logging.logD(TAG, "[FRIENDS] Received response from server: $response")
                    // The status field decides between filling the list and showing the generic
                    // error.
                    val status = jsonresponse.get("status").asBoolean
                    Logging.logD(TAG, "Received status: $status")

                    if (status) {
                        try {
                            // A JSONException here stops parsing at the failing entry; entries
                            // already added stay in the list.
                            val jArray = response.getJSONArray("friends")
                            Logging.logI(TAG, "Array:\n$jArray")

                            for (a in 0 until jArray.length()) {

                                val jobj: JSONObject = jArray.getJSONObject(a)
                                val jsonobject = JsonParser.parseString(jobj.toString())

                                // id, uuid and username are read directly, while picture and bio
                                // go through a JSON-null check.
                                val id = jsonobject.asJsonObject.get("id").asInt
                                val uuid = jsonobject.asJsonObject.get("uuid").asString
                                val username = jsonobject.asJsonObject.get("username").asString
                                // A JSON null picture becomes a Kotlin null instead of a string.
                                val picture = if (jsonobject.asJsonObject.get("picture").isJsonNull) {
                                    null
                                } else {
                                    jsonobject.asJsonObject.get("picture").asString
                                }

                                val bio = if (jsonobject.asJsonObject.get("bio").isJsonNull) {
                                    null
                                } else {
                                    jsonobject.asJsonObject.get("bio").asString
                                }
                                friendsDataArray.add(FriendsData(id, uuid, username, picture, bio))
                            }
                        } catch (ex: JSONException) {
                            ex.printStackTrace()
                        }
                    } else {
                        Logging.logE(TAG, "Ocorreu um erro ao procurar pela lista de amigos.")
                        Toast.makeText(context, getString(R.string.generic_error), Toast.LENGTH_LONG).show()
                        finish()
                    }
                    // This block runs after both status branches, including after finish is
                    // called.
                    Logging.logD(TAG, "Adicionando adapter - Tamanho da lista: ${friendsDataArray.size}")
                    val friendsAdapter = FriendsAdapter(applicationContext, friendsDataArray, friendsListView)
                    friendsListView.isFocusable = false
                    // With no entries, no adapter is set and the list keeps its layout visibility,
                    // so the helper returns early on the null adapter.
                    if (friendsDataArray.isEmpty()) {
                        Logging.logD(TAG, "favoriteList is empty!")
                        loadingIndicator.visibility = View.GONE

                        setListViewHeightBasedOnChildren(friendsListView)
                    } else {
                        Logging.logD(TAG, "Criando adapter...")
                        loadingIndicator.visibility = View.GONE
                        friendsListView.visibility = View.VISIBLE
                        // The adapter must be set before measuring, since the helper reads rows
                        // from it.
                        friendsListView.adapter = friendsAdapter
                        setListViewHeightBasedOnChildren(friendsListView)
                    }
                },
                Response.ErrorListener { error ->
                    loadingIndicator.visibility = View.GONE
                    Toast.makeText(context, R.string.anime_query_error, Toast.LENGTH_SHORT).show()
                    error.printStackTrace()
                    Logging.logD(TAG, "Error when creating connection.")
                })
        // patchRequest runs on the request before it is queued, so its changes apply to the
        // request that is sent.
        tomatoApp.patchRequest(friendsRequest)
        queue.add<JSONObject>(friendsRequest)
    }
}
