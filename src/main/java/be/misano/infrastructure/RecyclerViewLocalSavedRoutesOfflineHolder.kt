/*
 * Holds the views of one saved-route card, looked up once by id when the holder is created.
 * RecyclerViewLocalSavedRoutesOffline then sets text, images and listeners on them at each bind.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.misano.R

class RecyclerViewLocalSavedRoutesOfflineHolder(itemView: View, private val context: Context) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener {
    var routeName: TextView = itemView.findViewById(R.id.routename) as TextView
    var routeImage: ImageView = itemView.findViewById(R.id.routeimage) as ImageView
    var routeDate: TextView =
        itemView.findViewById(R.id.routedate) as TextView
    var routeDistance: TextView =
        itemView.findViewById(R.id.routedistance) as TextView
    var offlineAvailable: ImageView =
        itemView.findViewById(R.id.offline_available) as ImageView
    /**
     * routeDescription is typed nullable, and the adapter writes to it through a safe call.
     */
    var routeDescription: TextView? = itemView.findViewById(R.id.routedesc) as TextView

    override fun onClick(view: View) {}
}
