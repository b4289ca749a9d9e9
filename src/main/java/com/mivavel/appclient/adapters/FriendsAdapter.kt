/*
 * Binds FriendsData rows into a ListView, reusing a row view when the list offers one. The bio and
 * the picture are optional: a null bio hides its text, and a null picture falls back to the
 * bundled default, while otherwise Glide loads the picture URL centre-cropped. Tapping a row
 * starts ProfileActivity with that user's UUID.
 */
package com.mivavel.appclient.adapters

import android.content.Context
import android.content.Intent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.ListView
import android.widget.TextView
import com.bumptech.glide.Glide
import com.mivavel.appclient.R
import com.mivavel.appclient.ui.ProfileActivity

/** Rows of followers or followed users; a tap opens that user's profile. */
class FriendsAdapter(var context: Context, var arrayList: ArrayList<FriendsData>, var listView: ListView) : BaseAdapter() {

    override fun getCount(): Int = arrayList.size

    override fun getItem(position: Int): Any = arrayList[position]

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Row views are recycled, so every field and the click listener are set again on each
        // bind; a reused row never keeps the previous friend's values.
        val view = convertView ?: LayoutInflater.from(context).inflate(R.layout.listview_friends_design, parent, false)
        val friend = arrayList[position]
        view.findViewById<TextView>(R.id.friend_name).text = friend.username
        val bio = view.findViewById<TextView>(R.id.friend_bio)
        bio.text = friend.bio
        bio.visibility = if (friend.bio == null) View.GONE else View.VISIBLE
        val picture = view.findViewById<ImageView>(R.id.friend_picture)
        if (friend.picture == null) picture.setImageResource(R.drawable.profile_picture_default)
        else Glide.with(context).load(friend.picture).centerCrop().into(picture)

        view.setOnClickListener {
            // NEW_TASK lets the start work even when the adapter was given a context that is not
            // an Activity.
            context.startActivity(Intent(context, ProfileActivity::class.java)
                    .putExtra("USER_UUID", friend.uuid)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
        }
        return view
    }
}
