/*
 * Posts a query action to /commentsaction/ with the user token and either mangaid plus a manga
 * flag, or animeid. It then turns the reply's comments array into CommentData rows. The loading
 * indicator is shown before the request and hidden on both response and error. The empty text and
 * the adapter change only on status_code 4; other codes show a toast, and 13 gets its own
 * not-found message. Both detail screens call it once from onCreate.
 */
package com.mivavel.appclient.adapters

import android.content.Context
import android.view.View
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.mivavel.appclient.R
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp
import org.json.JSONObject

/**
 * Loads the comments of an anime or a manga into a ListView through CommentsAdapter. A comment
 * is deletable when its author is the signed-in user.
 */
object CommentsLoader {
    private const val TAG = "CommentsLoader"

    fun load(context: Context, contentID: Int, isManga: Boolean, listView: ListView, loadingIndicator: View, emptyText: TextView) {
        val tomato = TomatoApp()
        val requestURL = tomato.apiHostSSL + ":" + tomato.portSSL + "/commentsaction/"
        val requestJSON = JSONObject()
        requestJSON.put("token", tomato.userToken(context))
        requestJSON.put("action", "query")
        if (isManga) {
            requestJSON.put("mangaid", contentID)
            requestJSON.put("manga", true)
        } else requestJSON.put("animeid", contentID)

        loadingIndicator.visibility = View.VISIBLE
        val request = JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, { response ->
            loadingIndicator.visibility = View.GONE
            val code = response.getInt("status_code")
            Logging.logD(TAG, "Received code: $code")
            when (code) {
                4 -> {
                    // The signed-in user's UUID is read once per response and compared with each
                    // author's user_uuid; equal strings make that comment deletable.
                    val ownUUID = tomato.userUUID(context)
                    val comments = ArrayList<CommentData>()
                    val array = response.getJSONArray("comments")
                    for (i in 0 until array.length()) {
                        val item = array.getJSONObject(i)
                        val userUUID = item.getString("user_uuid")
                        // Every field except comment_reply is read with a getter that throws when
                        // its key is missing. optJSONObject yields null for a reply that is absent
                        // or not an object.
                        comments.add(CommentData(userUUID, item.getString("user_name"), item.getString("user_picture"),
                                item.getBoolean("user_supporter"), item.getBoolean("user_moderator"), item.getString("comment_text"),
                                item.getBoolean("comment_edited"), item.getBoolean("comment_liked"), userUUID == ownUUID,
                                contentID, item.getInt("comment_id"), item.getInt("comment_timestamp"),
                                item.getInt("comment_likes"), item.optJSONObject("comment_reply")))
                    }
                    // CommentsAdapter has one view type per row, so an empty list gets no adapter.
                    if (comments.isEmpty()) {
                        // A load that comes back empty leaves any adapter set by an earlier load
                        // on the ListView; a non-empty load replaces it.
                        emptyText.visibility = View.VISIBLE
                    } else {
                        emptyText.visibility = View.GONE
                        listView.adapter = CommentsAdapter(context, comments, response.getInt("server_timestamp"), false, isManga)
                    }
                }
                13 -> Toast.makeText(context, R.string.anime_not_found, Toast.LENGTH_LONG).show()
                else -> Toast.makeText(context, R.string.generic_error, Toast.LENGTH_LONG).show()
            }
        }, { error ->
            loadingIndicator.visibility = View.GONE
            Toast.makeText(context, R.string.anime_query_error, Toast.LENGTH_SHORT).show()
            Logging.logE(TAG, "Error when creating connection.\n$error")
        })
        tomato.patchRequest(request)
        tomato.requestQueue(context).add(request)
    }
}
