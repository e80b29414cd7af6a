/*
 * Shows the challenge items with type id 5 as picture cards. Each card loads its picture from a
 * jpg in the challenge group folder and, once the item is completed, shows an ok or error icon
 * depending on the points scored. Card views are kept in RecyclerViewPicturesToSearchHolder. A tap
 * passes the item and its position to the hosting activity's onPictureClick. After the activity
 * changes an item's state, it calls updateStatus to redraw that one row.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import be.misano.ChallengePicturesToSearchActivity
import be.misano.R

import com.squareup.picasso.Picasso

import java.io.File

class RecyclerViewPicturesToSearch(context: Context, challenge: Challenge, private val activity: Context) : RecyclerView.Adapter<RecyclerViewPicturesToSearchHolder>() {
    /**
     * The filter runs once, at construction, and the `!!` throws if the challenge has no item
     * list.
     */
    var itemList: List<ChallengeItem> = challenge.items!!.filter { it.typeId == 5 }
    private val context: Context = context
    var groupId= challenge.groupId

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewPicturesToSearchHolder {
        val layoutView: View = LayoutInflater.from(parent.context).inflate(R.layout.card_view_picture_to_search, null)
        return RecyclerViewPicturesToSearchHolder(layoutView, context)
    }

    override fun onBindViewHolder(holder: RecyclerViewPicturesToSearchHolder, position: Int) {
        val item: ChallengeItem = itemList[position]
        // The file name is appended to the folder path with no separator added, so for item id 12
        // the folder path must already end in one to give ".../challenge_item_12.jpg".
        Picasso.get().load(File ("${Helper.getPathToChallengeGroupFolder(groupId, context)}challenge_item_${item.id}.jpg")).fit().centerCrop().into(holder.picture)
        // The icon is shown only for completed == 1, and it is ok for positive points and error
        // for zero or negative points. The GONE branch resets recycled holders that showed an icon
        // for an earlier row.
        if (item.completed==1) {
            holder.status.visibility=View.VISIBLE
            if (item.pointsScored>0) {
                holder.status.setImageResource(R.drawable.challenge_icon_ok)
            }
            else {
                holder.status.setImageResource(R.drawable.challenge_icon_error)
            }
        }
        else {
            holder.status.visibility= View.GONE
        }
        // The cast throws if the adapter was given any other activity. The position is the one
        // captured at bind time.
        holder.itemView.setOnClickListener{
            (activity as ChallengePicturesToSearchActivity).onPictureClick(itemList[position], position)
        }
    }

    /**
     * Only the row is redrawn, so the caller must already have changed the ChallengeItem held in
     * itemList.
     */
    fun updateStatus(position: Int) {
        notifyItemChanged(position)
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

}
