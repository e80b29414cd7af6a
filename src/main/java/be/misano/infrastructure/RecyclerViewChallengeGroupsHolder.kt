/*
 * Holds the views of one challenge group card. They are looked up by id once, when the holder is
 * created, so RecyclerViewChallengeGroups can set them on each bind without searching again. Each
 * cast assumes the layout has a view of that type under that id.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import be.misano.R

class RecyclerViewChallengeGroupsHolder(itemView: View, private val context: Context) : RecyclerView.ViewHolder(itemView), View.OnClickListener{
    var routeName: TextView = itemView.findViewById<View>(R.id.routename) as TextView
    var routeImage: ImageView = itemView.findViewById<View>(R.id.routeimage) as ImageView
    var routeRegion: TextView = itemView.findViewById<View>(R.id.routeregion) as TextView
    var nrChallenges: TextView = itemView.findViewById<View>(R.id.nrChallenges) as TextView
    var nrRoutes: TextView = itemView.findViewById<View>(R.id.nrRoutes) as TextView
    var lock: ImageView = itemView.findViewById<View>(R.id.lockChallenge) as ImageView

    override fun onClick(view: View) {

    }

 }
