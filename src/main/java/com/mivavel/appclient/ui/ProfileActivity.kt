/*
 * Shows one user's profile, chosen by the USER_UUID extra, and refreshes it from the server each
 * time the screen resumes. queryUser posts the stored token and the UUID to /userquery/ and fills
 * the name, bio, follower counts and picture from the answer. It also keeps the numeric id, which
 * the follower and following buttons pass on. The favorites button needs only the UUID, so it
 * works before any answer arrives. Any status other than 4 ends the screen; a network failure only
 * reports the problem.
 */
package com.mivavel.appclient.ui

import android.content.Intent
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.bumptech.glide.Glide
import com.google.android.material.button.MaterialButton
import com.mivavel.appclient.R
import com.mivavel.appclient.util.Logging
import com.mivavel.appclient.util.TomatoApp
import org.json.JSONObject

/** A user's profile, by the extra USER_UUID: name, bio and picture, and the ways to its lists. */
class ProfileActivity : AppCompatActivity() {
    /**
     * A plain instance is enough here: the token and UUID are read from shared preferences on each
     * call, and the request queue it hands out is static.
     */
    private val tomatoApp = TomatoApp()
    private lateinit var userUUID: String
    /**
     * Stays 0 until a user query succeeds, so a follower or following list opened before the
     * answer arrives is given id 0.
     */
    private var userID = 0

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_profile)
        // Without the extra the screen finishes at once, and the return leaves userUUID unset,
        // which onResume checks for.
        userUUID = intent.getStringExtra("USER_UUID") ?: return finish()

        findViewById<ImageView>(R.id.back_arrow).setOnClickListener { finish() }
        findViewById<MaterialButton>(R.id.profile_favorites_button).setOnClickListener {
            startActivity(Intent(this, UserProfileFavoritesActivity::class.java).putExtra("uuid", userUUID))
        }
        findViewById<MaterialButton>(R.id.profile_followers_button).setOnClickListener { openFriends(false) }
        findViewById<MaterialButton>(R.id.profile_following_button).setOnClickListener { openFriends(true) }
        val editButton = findViewById<MaterialButton>(R.id.profile_edit_button)
        // The edit button is made visible only when the viewed UUID equals the signed-in user's
        // stored UUID; otherwise it keeps the visibility the layout gives it.
        if (userUUID == tomatoApp.userUUID(this)) editButton.visibility = View.VISIBLE
        editButton.setOnClickListener { startActivity(Intent(this, ProfileEditActivity::class.java)) }
    }

    // Queried on every resume, so the edited data shows on return from the edit screen.
    override fun onResume() {
        super.onResume()
        // The guard skips the query when onCreate returned early for a missing extra, since
        // reading an unset lateinit would throw.
        if (::userUUID.isInitialized) queryUser()
    }

    private fun openFriends(following: Boolean) {
        startActivity(Intent(this, UserProfileFriendsActivity::class.java).putExtra("id", userID).putExtra("following", following))
    }

    private fun queryUser() {
        val requestURL = tomatoApp.apiHostSSL + ":" + tomatoApp.portSSL + "/userquery/"
        val requestJSON = JSONObject()
        requestJSON.put("token", tomatoApp.userToken(this))
        requestJSON.put("uuid", userUUID)

        val request = JsonObjectRequest(Request.Method.POST, requestURL, requestJSON, { response ->
            val code = response.getInt("status_code")
            Logging.logD(TAG, "Received code: $code")
            // Only status 4 fills the views; every other status takes the else branch below.
            if (code == 4) {
                userID = response.getInt("id")
                findViewById<TextView>(R.id.profile_name).text = response.getString("name")
                // A JSON null bio is shown as an empty field rather than the text that getString
                // would give for it.
                findViewById<TextView>(R.id.profile_bio).text = if (response.isNull("bio")) "" else response.getString("bio")
                findViewById<MaterialButton>(R.id.profile_followers_button).text =
                        getString(R.string.followers) + " (" + response.getInt("followers") + ")"
                findViewById<MaterialButton>(R.id.profile_following_button).text =
                        getString(R.string.following) + " (" + response.getInt("following") + ")"
                val picture = findViewById<ImageView>(R.id.profile_picture)
                // With no picture in the answer the bundled default image is shown; otherwise
                // Glide loads the URL, crops it to fill the view and sets it asynchronously.
                if (response.isNull("picture")) picture.setImageResource(R.drawable.profile_picture_default)
                else Glide.with(this).load(response.getString("picture")).centerCrop().into(picture)
            } else {
                // A refused query shows a toast and closes the profile, since there is nothing to
                // display.
                Toast.makeText(this, R.string.user_query_error, Toast.LENGTH_LONG).show()
                finish()
            }
        }, { error ->
            Toast.makeText(this, R.string.user_query_error, Toast.LENGTH_LONG).show()
            // A connection failure shows the same toast but leaves the screen open, and the next
            // resume queries again.
            Logging.logE(TAG, "Error when creating connection.\n$error")
        })
        // The shared retry policy must be set before the request is queued. It allows one attempt
        // with a 15 s timeout.
        tomatoApp.patchRequest(request)
        tomatoApp.requestQueue(this).add(request)
    }

    companion object {
        private const val TAG = "ProfileActivity"
    }
}
