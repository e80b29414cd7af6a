/*
 * Holds the views of one node card, found once by id when the holder is created.
 * RecyclerViewNodeList then sets icons, texts, colours and visibility on them at each bind.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.misano.R

class RecyclerViewNodeListHolder(itemView: View, private val context: Context) :
    RecyclerView.ViewHolder(itemView), View.OnClickListener {
    var nodeRegion: TextView = itemView.findViewById(R.id.noderegion) as TextView
    var nodeImage: ImageView = itemView.findViewById(R.id.nodeimage) as ImageView
    var nodeStatus: ImageView = itemView.findViewById(R.id.nodeListInfoForNode) as ImageView
    var arrowDown: ImageView = itemView.findViewById(R.id.arrow_down) as ImageView
    var nodeDistance: TextView = itemView.findViewById(R.id.nodedistance) as TextView
    /**
     * distanceBetweenContainer wraps the gap to the next node and is hidden on the last row.
     */
    var distanceBetweenContainer: LinearLayout = itemView.findViewById(R.id.distanceBetweenContainer) as LinearLayout
    var nodeDistanceBetween: TextView = itemView.findViewById(R.id.nodedistancebetween) as TextView

    override fun onClick(view: View) {

    }
}
