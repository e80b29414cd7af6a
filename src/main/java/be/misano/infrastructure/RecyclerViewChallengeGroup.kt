/*
 * Binds a challenge group's challenges to card views in a list. onBindViewHolder fills each card
 * with its image, name, distance, completion mark, place and item count. Tapping a card passes its
 * challenge to the hosting ChallengeGroupOverViewActivity.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import be.misano.ChallengeGroupOverViewActivity
import be.misano.R
import com.squareup.picasso.Picasso
import java.io.File

class RecyclerViewChallengeGroup(
    private val context: Context,
    challengeGroup: ChallengeGroup,
    private val activity: Context
) : RecyclerView.Adapter<RecyclerViewChallengeGroupHolder>() {
    /**
     * Construction throws if the group's challenge list is null.
     */
    var itemList: List<Challenge> = challengeGroup.challenges!!
    var group: ChallengeGroup = challengeGroup

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewChallengeGroupHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_view_challenge, null)
        return RecyclerViewChallengeGroupHolder(view, context)
    }

    override fun onBindViewHolder(holder: RecyclerViewChallengeGroupHolder, position: Int) {
        val challenge = itemList[position]
        // Active groups have their images stored locally, others are loaded from the server
        if (group?.active == 1) {
            Picasso.get()
                .load(File(Helper.getPathToChallengeGroupFolder(group.id, context) + "theme_challenge_" + challenge.id + ".jpg"))
                .fit().centerCrop().into(holder.routeImage)
        } else {
            Picasso.get()
                .load("https://assets.example/custom-assets/challenges/wk/groups/" + group!!.id + "/theme_challenge_" + challenge.id + ".jpg")
                .fit().centerCrop().into(holder.routeImage)
        }
        holder.routeName.text = challenge.nameNl
        // The distance is formatted with the default locale, so a Dutch "12,3" becomes "12.3"
        // after the comma is replaced; a value of 12.345 shows as 12.3.
        holder.routeDistance.text = Helper.fromHtml(
            String.format(
                context.resources.getString(R.string.route_distance_app),
                String.format("%.1f", challenge.distance).replace(",", ".")
            )
        )
        // A value of 1 shows the check icon; any other value hides it, so recycled cards don't
        // keep a stale mark.
        if (challenge.completed == 1) {
            holder.lock.visibility = View.VISIBLE
            holder.lock.setImageResource(R.drawable.ic_checked)
        } else {
            holder.lock.visibility = View.GONE
        }
        holder.routeDate.text = challenge.place
        // Throws if the challenge's items list is null.
        holder.nrChallenges.text = String.format(context.getString(R.string.nrChallenges), challenge.items!!.size.toString())
        // position is captured when the card is bound, and activity must be a
        // ChallengeGroupOverViewActivity or the tap throws ClassCastException.
        holder.itemView.setOnClickListener {
            (activity as ChallengeGroupOverViewActivity).onRouteClick(itemList[position])
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }
}
