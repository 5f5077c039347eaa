/*
 * Holds the title, content and icon views of one icon-style detail row, looked up once when the
 * holder is created so binding searches no views.
 */
package com.obrilor.monkey.myappsearch.views.adapters

import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obrilor.monkey.myappsearch.R

class IconImageViewHolder(view: View) : RecyclerView.ViewHolder(view) {
    var title = view.findViewById<TextView>(R.id.detail_info_title)
    var detailInfoContent = view.findViewById<TextView>(R.id.detail_info_content_text_view)

    var icon = view.findViewById<ImageView>(R.id.icon_image_view)
}
