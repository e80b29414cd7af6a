/*
 * Holds the name text and arrow image of one place row for RecyclerViewPlaces, found once per
 * holder. Clicks are handled by the adapter, not by the empty onClick.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.misano.R

class RecyclerViewPlacesHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    var place= itemView.findViewById(R.id.placeName) as TextView
    var arrow= itemView.findViewById(R.id.placeArrow) as ImageView



    private val context : Context = context

    override fun onClick(view: View) {
    }

}
