/*
 * Checks DetailRecyclerViewAdapter by binding three items into a RecyclerView in a fresh activity
 * and reading each row's title and content text. The item titled exactly Icon must get a row whose
 * image view shows the given drawable, or no drawable when null is passed. Other items, including
 * the one titled in lowercase icon, must get a text row without an image view, so the title match
 * is case-sensitive.
 */
package com.obrilor.monkey.myappsearch.views.adapters

import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.os.Looper
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.obrilor.monkey.myappsearch.R
import com.obrilor.monkey.myappsearch.models.ShowItemEntityModel
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class DetailRecyclerViewAdapterTest {
    /**
     * Few enough items that all rows are laid out at once, which rows() relies on.
     */
    private val items = listOf(
        ShowItemEntityModel("Name", "Alpha"),
        ShowItemEntityModel("Icon", "app icon"),
        ShowItemEntityModel("icon", "a text row"),
    )

    /**
     * Builds a new activity and list on each call, idles the looper so layout binds every row, and
     * returns the rows by position.
     */
    private fun rows(icon: Drawable?): List<View> {
        val activity = Robolectric.buildActivity(AppCompatActivity::class.java).setup().get()
        val list = RecyclerView(activity)
        list.layoutManager = LinearLayoutManager(activity)
        list.adapter = DetailRecyclerViewAdapter(items, icon)
        activity.setContentView(list)
        shadowOf(Looper.getMainLooper()).idle()
        return items.indices.map { list.findViewHolderForAdapterPosition(it)!!.itemView }
    }

    private fun text(row: View) = listOf(R.id.detail_info_title, R.id.detail_info_content_text_view)
        .joinToString(" | ") { row.findViewById<TextView>(it).text }

    @Test
    fun eachItemIsARowAndTheIconRowShowsTheIcon() {
        val icon = ColorDrawable(Color.RED)
        val rows = rows(icon)
        assertEquals(listOf("Name | Alpha", "Icon | app icon", "icon | a text row"), rows.map(::text))
        // The row must hold the very drawable object that was passed in.
        assertSame(icon, rows[1].findViewById<ImageView>(R.id.icon_image_view).drawable)
        assertNull(rows[2].findViewById<ImageView>(R.id.icon_image_view))

        // Without an icon, the icon row still shows its texts, with an empty image view.
        val withoutIcon = rows(null)[1]
        assertEquals("Icon | app icon", text(withoutIcon))
        assertNull(withoutIcon.findViewById<ImageView>(R.id.icon_image_view).drawable)
    }
}
