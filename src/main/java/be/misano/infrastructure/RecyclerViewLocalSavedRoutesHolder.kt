/*
 * Keeps references to the views of one saved-route card, found by id once when
 * RecyclerViewLocalSavedRoutes creates the holder, so each bind only sets text and images.
 * routeDescription is declared nullable, so the adapter writes to it with a safe call.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import be.misano.R

class RecyclerViewLocalSavedRoutesHolder(
    itemView: View,
    private val context: Context
) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    var routeName: TextView = itemView.findViewById<View>(R.id.routename) as TextView
    var routeImage: ImageView = itemView.findViewById<View>(R.id.routeimage) as ImageView
    var routeDate: TextView = itemView.findViewById<View>(R.id.routedate) as TextView
    var routeDistance: TextView = itemView.findViewById<View>(R.id.routedistance) as TextView
    var offlineAvailable: ImageView = itemView.findViewById<View>(R.id.offline_available) as ImageView
    var routeDescription: TextView? = itemView.findViewById<View>(R.id.routedesc) as TextView

    override fun onClick(view: View) {

    }

}
