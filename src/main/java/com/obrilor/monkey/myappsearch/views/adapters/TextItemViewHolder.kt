/*
 * Caches the title and content text views of one plain detail row, using the same view IDs that
 * IconImageViewHolder looks up.
 */
package com.obrilor.monkey.myappsearch.views.adapters

import android.view.View
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obrilor.monkey.myappsearch.R

class TextItemViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var title = view.findViewById<TextView>(R.id.detail_info_title)
    var detailInfoContent = view.findViewById<TextView>(R.id.detail_info_content_text_view)
}
