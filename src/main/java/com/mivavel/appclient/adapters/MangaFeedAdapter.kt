/*
 * Renders a feed held as a Gson JsonArray of sections, each an object with a title and a mangas
 * array. Each section row gets its own horizontal RecyclerView, and every bind gives it a fresh
 * LinearLayoutManager and an inner MangasAdapter. Each manga item shows its name and its cover. A
 * tap turns the item's JSON into a Manga and opens DetailsActivity with it.
 */
package com.mivavel.appclient.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.google.gson.JsonArray
import com.google.gson.JsonObject
import com.mivavel.appclient.R
import com.mivavel.appclient.databinding.FeedSectionLayoutBinding
import com.mivavel.appclient.manga.core.model.Manga
import com.mivavel.appclient.manga.core.model.MangaSource
import com.mivavel.appclient.manga.details.ui.DetailsActivity

/** One row per feed section: its title and a horizontal list of its mangas. */
class MangaFeedAdapter(private val sections: JsonArray, private val context: Context) : RecyclerView.Adapter<MangaFeedAdapter.SectionHolder>() {

    class SectionHolder(val binding: FeedSectionLayoutBinding) : RecyclerView.ViewHolder(binding.root)

    class MangaHolder(view: View) : RecyclerView.ViewHolder(view)

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): SectionHolder =
            SectionHolder(FeedSectionLayoutBinding.inflate(LayoutInflater.from(context), parent, false))

    override fun getItemCount(): Int = sections.size()

    override fun onBindViewHolder(holder: SectionHolder, position: Int) {
        val section = sections[position].asJsonObject
        holder.binding.sectionTitle.text = section["title"].asString
        holder.binding.sectionRecyclerView.layoutManager = LinearLayoutManager(context, LinearLayoutManager.HORIZONTAL, false)
        /**
         * Setting a new layout manager and adapter on every bind keeps a recycled section row from
         * showing the mangas of the section it held before.
         */
        holder.binding.sectionRecyclerView.adapter = MangasAdapter(section["mangas"].asJsonArray)
    }

    /**
     * An inner class, so it can use the outer context for inflating, for Glide and for starting
     * the details screen.
     */
    private inner class MangasAdapter(private val mangas: JsonArray) : RecyclerView.Adapter<MangaHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MangaHolder =
                MangaHolder(LayoutInflater.from(context).inflate(R.layout.feed_manga_item, parent, false))

        override fun getItemCount(): Int = mangas.size()

        override fun onBindViewHolder(holder: MangaHolder, position: Int) {
            val manga = mangas[position].asJsonObject
            holder.itemView.findViewById<TextView>(R.id.feed_manga_title).text = manga["name"].asString
            Glide.with(context).load(manga["cover"].asString).centerCrop().into(holder.itemView.findViewById<ImageView>(R.id.feed_manga_cover))
            holder.itemView.setOnClickListener { context.startActivity(DetailsActivity.newIntent(context, toManga(manga))) }
        }
    }

    // Source ids 1 to 4 are the four MangaSource values, in order.
    private fun toManga(manga: JsonObject) = Manga(
            manga["id"].asLong, manga["name"].asString, null, manga["url"].asString, manga["source_url"].asString,
            -1f, false, manga["cover"].asString, null, "", setOf(), null, manga["author"].asString, null,
            MangaSource.values()[manga["source"].asInt - 1])
}
