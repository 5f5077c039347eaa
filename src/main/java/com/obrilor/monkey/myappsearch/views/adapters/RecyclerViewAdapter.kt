/*
 * Shows a list of AppDataModel entries, one row per app with name, icon, size and install date,
 * and reports row taps to a listener. Each ViewHolder caches its views and registers itself as the
 * click handler on both the row and its icon. A tap forwards the row view and its adapter position
 * to itemClickListener. setOnItemclickListenr must be called before any tap, because reading the
 * unset lateinit listener throws.
 */
package com.obrilor.monkey.myappsearch.views.adapters

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import com.obrilor.monkey.myappsearch.R
import com.obrilor.monkey.myappsearch.models.AppDataModel

class RecyclerViewAdapter(val itemList: List<AppDataModel>,
                          private val context: Context) : RecyclerView.Adapter<RecyclerViewAdapter.ViewHolder>() {
    inner class ViewHolder(view: View): RecyclerView.ViewHolder(view), View.OnClickListener {

        var cellText: TextView = view.findViewById(R.id.appName)

        var icon: ImageView = view.findViewById(R.id.icon)

        var appDataSize: TextView = view.findViewById(R.id.appDataSize)
        val firstInstalledDate: TextView = view.findViewById(R.id.firstInstalledDate)

        init {
            view.setOnClickListener(this)
            icon.setOnClickListener(this)
        }

        override fun onClick(view: View) {
            // adapterPosition can be NO_POSITION (-1) while a row is being removed or laid out, so
            // listeners must handle that value.
            itemClickListener.onItemClick(itemView, adapterPosition)
        }

    }

    lateinit var itemClickListener: OnItemClickListener
    fun setOnItemclickListenr(itemClickListener: OnItemClickListener) {
        this.itemClickListener = itemClickListener
    }

    interface OnItemClickListener {
        fun onItemClick(view: View, position: Int)
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val v: View = LayoutInflater.from(parent.context).inflate(R.layout.cell_recycler_view_main, parent, false)
        return ViewHolder(v)
    }

    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = itemList[position]
        holder.cellText.text = item.appName
        holder.icon.setImageDrawable(item.appIcon)
        // appSize is shown as stored with an MB suffix, for example 12 becomes "12MB"; no unit
        // conversion happens here.
        holder.appDataSize.text = item.appSize.toString() + "MB"
        holder.firstInstalledDate.text = context.getString(R.string.installed_date) + ": " + item.firstInstalledDate
    }

    override fun getItemCount(): Int {
        return itemList.count()
    }

}
