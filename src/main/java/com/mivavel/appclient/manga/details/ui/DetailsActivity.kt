/*
 * Shows a manga handed over as a Serializable extra: its title, author and cover, plus its
 * comments loaded with isManga true. newIntent is the way in, and it keeps the extra's key private
 * to this class.
 */
package com.mivavel.appclient.manga.details.ui

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.bumptech.glide.Glide
import com.mivavel.appclient.R
import com.mivavel.appclient.adapters.CommentsLoader
import com.mivavel.appclient.manga.core.model.Manga

class DetailsActivity : AppCompatActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_details)
        // The cast throws if the activity is started without the extra, so callers go through
        // newIntent.
        val manga = intent.getSerializableExtra(EXTRA_MANGA) as Manga

        findViewById<ImageView>(R.id.back_arrow).setOnClickListener { finish() }
        findViewById<TextView>(R.id.details_title).text = manga.title
        findViewById<TextView>(R.id.details_author).text = manga.author
        Glide.with(this).load(manga.coverUrl).centerCrop().into(findViewById(R.id.details_cover))

        // The Long id is narrowed to Int for the comments query, so an id outside the Int range
        // would wrap.
        CommentsLoader.load(this, manga.id.toInt(), true, findViewById(R.id.comments_list),
                findViewById(R.id.comments_loading), findViewById(R.id.comments_empty))
    }

    companion object {
        private const val EXTRA_MANGA = "manga"

        fun newIntent(context: Context, manga: Manga): Intent =
                Intent(context, DetailsActivity::class.java).putExtra(EXTRA_MANGA, manga)
    }
}
