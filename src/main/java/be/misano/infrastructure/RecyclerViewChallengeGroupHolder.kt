/*
 * Holds the views of one challenge card. They are looked up once when the holder is created, so
 * binding can set them directly.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import be.misano.R

class RecyclerViewChallengeGroupHolder(itemView: View, private val context: Context) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener {
    /**
     * Each id must exist in the inflated layout; if one is missing, the cast fails and
     * construction throws.
     */
    var routeName: TextView = itemView.findViewById<View>(R.id.routename) as TextView
    var routeImage: ImageView = itemView.findViewById<View>(R.id.routeimage) as ImageView
    var routeDate: TextView = itemView.findViewById<View>(R.id.routedate) as TextView
    var routeDistance: TextView = itemView.findViewById<View>(R.id.routedistance) as TextView
    var nrChallenges: TextView = itemView.findViewById<View>(R.id.nrChallenges) as TextView
    var lock: ImageView = itemView.findViewById<View>(R.id.lockRoute) as ImageView

    override fun onClick(view: View) {
    }
}
