/*
 * Renders a list of title and text pairs in two row layouts. An item titled exactly "Icon" gets
 * the icon layout and the shared drawable; every other item gets the plain text layout.
 * getItemViewType picks the type for each position, onCreateViewHolder inflates the matching
 * layout and holder, and onBindViewHolder tells the holders apart by class to fill them.
 */
package com.obrilor.monkey.myappsearch.views.adapters

import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import com.obrilor.monkey.myappsearch.R
import com.obrilor.monkey.myappsearch.models.ShowItemEntityModel

import java.text.SimpleDateFormat

class DetailRecyclerViewAdapter(
    private val itemList: List<ShowItemEntityModel>,
    private val icon: Drawable?
    ) : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

    companion object {
        const val TYPE_ICON = 0
        const val TYPE_NOMAL = 1
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
        val holder: RecyclerView.ViewHolder
        if(viewType == TYPE_NOMAL) {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_recycler_view, parent, false)
            holder = TextItemViewHolder(v)
        } else {
            val v: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_detail_icon_recycler_view, parent, false)
            holder = IconImageViewHolder(v)
        }
        return holder
    }

    override fun getItemViewType(position: Int): Int {
        // Example: titles ["Icon", "Size"] give types [0, 1]; the match is case-sensitive, so
        // "icon" gets the text layout.
        return if (itemList[position].title != "Icon") TYPE_NOMAL else TYPE_ICON
    }

    override fun getItemCount(): Int {
        return itemList.count()
    }

    override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
        val item = itemList[position]

        if (holder is TextItemViewHolder) {
            holder.title?.text = item.title
            holder.detailInfoContent?.text = item.contentDetailInfo
        } else if(holder is IconImageViewHolder) {
            holder.title.text = item.title
            holder.detailInfoContent.text = item.contentDetailInfo
            // A null icon skips setting the image, leaving what the inflated layout provides.
            icon ?: return
            holder.icon.setImageDrawable(icon)
        }
    }

    private fun convertTimeStamp(timestamp: String): String {
        return SimpleDateFormat("yyyy/MM/dd").format(timestamp)
    }
}
