/*
 * Caches the four views of a suggested-route card (name, image, date and distance) so the adapter
 * can fill them without repeated lookups. The empty onClick leaves click handling to the listener
 * the adapter sets on itemView.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.misano.R

class RecyclerViewSuggestedRoutesHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    var routeName= itemView.findViewById(R.id.routename) as TextView
    var routeImage= itemView.findViewById(R.id.routeimage) as ImageView
    var routeDate= itemView.findViewById(R.id.routedate) as TextView
    var routeDistance= itemView.findViewById(R.id.routedistance) as TextView


    private val context : Context = context

    override fun onClick(view: View) {
    }

}
