/*
 * Shows cWeatherValueInfo items in a RecyclerView, one list_item row each, with a name button and
 * a value text. onCreateViewHolder inflates a row, and onBindViewHolder builds a click listener
 * that toasts the item's name and hands it with the item to ViewHolder.bind. The adapter reads the
 * given list directly, so changes appear only after the caller notifies the adapter.
 */
package com.pelrevo.i2b.weatherdata

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.RecyclerView

class cWeatherValueAdapter(val data: ArrayList<cWeatherValueInfo>) : RecyclerView.Adapter<cWeatherValueAdapter.ViewHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
        val inflater = LayoutInflater.from(parent.context)
        // attachToRoot is false because RecyclerView adds the row itself; parent only supplies the
        // layout params.
        val view = inflater.inflate(R.layout.list_item, parent, false)

        return ViewHolder(view)
    }
    override fun getItemCount(): Int {
        return data.size
    }
    override fun onBindViewHolder(holder: ViewHolder, position: Int) {
        val item = data[position]
        val listener = View.OnClickListener {
            v -> Toast.makeText(v.context, "Clicked: ${item.valuename}", Toast.LENGTH_SHORT).show()
        }
        holder.bind(listener, item)
        // Holders are recycled across positions, so the tag is reset to the current item on every
        // bind.
        holder.itemView.tag = item
    }

    class ViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        private val view = itemView
        fun bind(listener: View.OnClickListener, item: cWeatherValueInfo) {
            // The views are looked up on every bind; the holder caches no view references.
            val name = view.findViewById<Button>(R.id.btn_itemname)
            name.text = item.valuename
            name.setOnClickListener(listener)

            val value = view.findViewById<TextView>(R.id.tv_itemvalue)
            value.text = item.value
        }
    }

}
