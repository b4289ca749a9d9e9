/*
 * Reads the ANIMEID extra, then starts two independent requests. queryAnime fills the anime's name
 * and its episode list from /anime/query/, and CommentsLoader fills the comments below. Each
 * episode shows as its number, a dash and its title. A tap starts PlayerActivity with that
 * episode's url and a title that joins the anime name to the row text. An anime the server does
 * not return closes the screen after a toast.
 */
package com.mivavel.appclient.ui

import android.content.Intent
import android.os.Bundle
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.mivavel.appclient.PlayerActivity
import com.mivavel.appclient.R
import com.mivavel.appclient.adapters.CommentsLoader
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp
import org.json.JSONObject

/** An anime's episodes, a tap plays one, and the anime's comments below. */
class EpisodesHandler : AppCompatActivity() {
    private val tomatoApp = TomatoApp()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_episodes)
        findViewById<ImageView>(R.id.back_arrow).setOnClickListener { finish() }

        // A missing extra yields 0, which is still sent to the server; a reply other than code 4
        // then closes the screen.
        val animeID = intent.getIntExtra("ANIMEID", 0)
        queryAnime(animeID)
        CommentsLoader.load(this, animeID, false, findViewById(R.id.comments_list),
                findViewById(R.id.comments_loading), findViewById(R.id.comments_empty))
    }

    private fun queryAnime(animeID: Int) {
        val requestURL = tomatoApp.apiHostSSL + ":" + tomatoApp.portSSL + "/anime/query/"
        val requestJSON = JSONObject()
        requestJSON.put("token", tomatoApp.userToken(this))
        requestJSON.put("id", animeID)

        val request = JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, { response ->
            val code = response.getInt("status_code")
            Logging.logD(TAG, "Received code: $code")
            if (code == 4) {
                val name = response.getString("name")
                findViewById<TextView>(R.id.anime_name).text = name
                val episodes = response.getJSONArray("episodes")
                // For example, number 3 with the title Pilot becomes "3 - Pilot". The player's
                // title then becomes the anime name, " - " and that text.
                val titles = (0 until episodes.length()).map {
                    val episode = episodes.getJSONObject(it)
                    episode.getInt("number").toString() + " - " + episode.getString("title")
                }
                val episodesList = findViewById<ListView>(R.id.episodes_list)
                episodesList.adapter = ArrayAdapter(this, android.R.layout.simple_list_item_1, titles)
                // The row position indexes both titles and the episodes array; they line up
                // because titles was built from episodes in order.
                episodesList.setOnItemClickListener { _, _, position, _ ->
                    startActivity(Intent(this, PlayerActivity::class.java)
                            .putExtra("url", episodes.getJSONObject(position).getString("url"))
                            .putExtra("title", name + " - " + titles[position]))
                }
            } else {
                Toast.makeText(this, R.string.anime_not_found, Toast.LENGTH_LONG).show()
                // finish runs right after the toast, which stays visible over the previous screen.
                // A network error instead keeps this screen open, showing only the comments.
                finish()
            }
        }, { error ->
            Toast.makeText(this, R.string.anime_query_error, Toast.LENGTH_SHORT).show()
            Logging.logE(TAG, "Error when creating connection.\n$error")
        })
        tomatoApp.patchRequest(request)
        tomatoApp.requestQueue(this).add(request)
    }

    companion object {
        private const val TAG = "EpisodesHandler"
    }
}
