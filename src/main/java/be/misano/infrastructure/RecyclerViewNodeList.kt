/*
 * Renders an ordered list of nodes as cards showing an icon, the region, the cumulative distance
 * and the gap to the next node. Each bind picks the icon from the node's signed value and the
 * adapter-wide isChallenge flag. It then chooses a start marker, a stop marker or no marker from
 * the row's position in itemList.
 */
package be.misano.infrastructure

import android.content.Context
import android.graphics.drawable.Drawable
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView

import be.misano.R

class RecyclerViewNodeList(private val context: Context, private var itemList: MutableList<NodeForList>, private var isChallenge: Boolean) :
    RecyclerView.Adapter<RecyclerViewNodeListHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewNodeListHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_view_node,null)
        return RecyclerViewNodeListHolder(view, context)
    }

    override fun onBindViewHolder(holder: RecyclerViewNodeListHolder, position: Int) {
        val  node: NodeForList = itemList[position]
        var nodeIcon: Drawable

        // A signed value of 0 gets the unsigned icon. Any other value gets the play icon in
        // challenge mode, or the selected icon otherwise, each drawn by
        // CreateNodeImage.writeTextOnDrawable with the node's label.
        if(node.signed == 0){
            val nodeColor = ContextCompat.getColor(context, R.color.UnsignedNode)
            // The drawable is found by name in the package named by the namespace string resource.
            val resID = context.resources.getIdentifier("drawable/" + "node_unsigned_big", null, context.resources.getString(R.string.namespace))
            nodeIcon = CreateNodeImage.writeTextOnDrawable(resID, node.label, context, nodeColor, 24)
        } else {
            if(isChallenge){
                val nodeColor = ContextCompat.getColor(context, R.color.playRoutesColor)
                val resID = context.resources.getIdentifier("drawable/" + "node_play_big", null, context.resources.getString(R.string.namespace))
                nodeIcon = CreateNodeImage.writeTextOnDrawable(resID, node.label, context, nodeColor, 24)
            } else {
                val nodeColor = ContextCompat.getColor(context, R.color.NodeSelectedColor)
                val resID = context.resources.getIdentifier("drawable/" + "node_selected_big", null, context.resources.getString(R.string.namespace))
                nodeIcon = CreateNodeImage.writeTextOnDrawable(resID, node.label, context, nodeColor, 24)
            }
        }
        holder.nodeImage.setImageDrawable(nodeIcon)

        holder.nodeRegion.setText(node.region)
        holder.nodeDistance.setText(String.format("%.1f", node.distance).replace(",", ".") + " km")
        // isChallenge is fixed for the adapter, so every row gets the same play colours and arrow.
        if(isChallenge){
            holder.nodeDistance.setBackgroundColor(context.resources.getColor(R.color.playRoutesSecondColor))
            holder.nodeDistanceBetween.setTextColor(context.resources.getColor(R.color.playRoutesSecondColor))
            holder.arrowDown.setImageResource(R.drawable.ic_down_arrow_play)
        }
        if(position != itemList.size -1){
            val readableDistanceBetween = (String.format("%.1f", itemList[position+1].distance).replace(",", ".").toDouble() - String.format("%.1f", itemList[position].distance).replace(",", ".").toDouble())
            // The subtraction can give 1.7000000000000002, so the result is formatted again.
            holder.nodeDistanceBetween.setText(String.format("%.1f", readableDistanceBetween).replace(",", ".") + " km")

            if(position == 0){
                holder.nodeStatus.visibility = View.VISIBLE
                holder.nodeStatus.setImageResource(R.drawable.marker_start)
            } else {
                holder.nodeStatus.visibility = View.GONE
            }
            holder.distanceBetweenContainer.visibility = View.VISIBLE
        } else {
            // The last row gets the stop marker and no gap. In a one-node list, position 0 is also
            // the last row, so it shows stop, not start.
            holder.nodeStatus.visibility = View.VISIBLE
            holder.nodeStatus.setImageResource(R.drawable.marker_stop)
            holder.distanceBetweenContainer.visibility = View.GONE
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
