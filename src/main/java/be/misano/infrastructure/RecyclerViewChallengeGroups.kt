/*
 * Shows challenge groups as cards and passes taps to the hosting screen. Each card is inflated
 * from the challenge group card layout and wrapped in a RecyclerViewChallengeGroupsHolder.
 * onBindViewHolder fills that holder from the ChallengeGroupApp at that position, including a
 * cover image loaded by the group's id. The `activity` argument must be a ChallengeGroupsActivity,
 * because a tap casts it to call onChallengeClick with the tapped group.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import be.misano.ChallengeGroupsActivity
import be.misano.R
import com.squareup.picasso.Picasso

class RecyclerViewChallengeGroups(
    private val context: Context,
    items: MutableList<ChallengeGroupApp>,
    private val activity: Context) : RecyclerView.Adapter<RecyclerViewChallengeGroupsHolder>() {

    /**
     * This is the same list object that was passed in, so changes to it only appear after a notify
     * call.
     */
    var itemList: MutableList<ChallengeGroupApp> = items

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewChallengeGroupsHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_view_challenge_group, null)
        return RecyclerViewChallengeGroupsHolder(view, context)
    }

    override fun onBindViewHolder(holder: RecyclerViewChallengeGroupsHolder, position: Int) {
        holder.routeName.text = itemList[position].name
        Picasso.get().load("https://apps.trailhub.example/custom-assets/challenges/wk/groups/${itemList[position].id}/cover.png").fit().centerCrop().into(holder.routeImage)
        holder.routeRegion.text = itemList[position].places
        holder.nrRoutes.text = String.format(context.getString(R.string.nrRoutes), itemList[position].numberRoutes.toString())
        holder.nrChallenges.text = String.format(context.getString(R.string.nrChallenges), itemList[position].numberChallenges.toString())
        // Only an active value of exactly 1 shows the unlocked icon; 0 or any other value shows
        // the locked one.
        if(itemList[position].active == 1) {
            holder.lock.setImageResource(R.drawable.ic_unlocked)
        } else {
            holder.lock.setImageResource(R.drawable.ic_locked)
        }
        //click event
        holder.itemView.setOnClickListener(object : View.OnClickListener{
            override fun onClick(view: View) {
                (activity as ChallengeGroupsActivity).onChallengeClick(itemList[position])
            }
        })
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

}
