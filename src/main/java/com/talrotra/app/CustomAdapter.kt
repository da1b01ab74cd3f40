/*
 * Lists a string array with a tick image shown only on the row at selectedPosition;
 * updateSelectedPosition moves the tick and redraws.
 */
package com.talrotra.app

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ArrayAdapter
import android.widget.ImageView
import android.widget.TextView

class CustomAdapter(
    private val context: Context,
    private val items: Array<String>,
    var selectedPosition: Int = -1
) : ArrayAdapter<String>(context, R.layout.list_item_with_tick, items) {

    override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
        // Reuses a recycled row if one is given, else inflates one unattached, since the list adds
        // it itself.
        val view = convertView ?: LayoutInflater.from(context)
            .inflate(R.layout.list_item_with_tick, parent, false)
        val textView = view.findViewById<TextView>(R.id.textViewItem)
        val imageView = view.findViewById<ImageView>(R.id.imageViewTick)

        textView.text = items.getOrNull(position) ?: ""

        // Both branches set visibility because recycled rows keep their old state; the default -1
        // ticks no row.
        if (position == selectedPosition) {
            imageView.visibility = View.VISIBLE
        } else {
            imageView.visibility = View.GONE
        }

        return view
    }

    fun updateSelectedPosition(position: Int) {
        selectedPosition = position
        notifyDataSetChanged()
    }
}
