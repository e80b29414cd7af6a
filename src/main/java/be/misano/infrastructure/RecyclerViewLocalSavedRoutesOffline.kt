/*
 * Shows saved routes as cards in a RecyclerView and forwards taps to the hosting MyRoutesActivity.
 * onCreateViewHolder inflates the card layout into a RecyclerViewLocalSavedRoutesOfflineHolder.
 * onBindViewHolder then fills that holder from the LocalSavedRoute at the same position. The
 * activity later calls updateItem or removeItem to change itemList. That one list is what binding,
 * counting and the click handlers all read.
 */
package be.misano.infrastructure

import android.annotation.SuppressLint
import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import be.misano.MyRoutesActivity
import be.misano.R

import com.squareup.picasso.Picasso

import java.text.SimpleDateFormat

class RecyclerViewLocalSavedRoutesOffline(private val context: Context, var itemList: MutableList<LocalSavedRoute>) :
    RecyclerView.Adapter<RecyclerViewLocalSavedRoutesOfflineHolder>() {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewLocalSavedRoutesOfflineHolder {
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.card_view_local_saved_route,null)
        return RecyclerViewLocalSavedRoutesOfflineHolder(view, context)
    }

    @SuppressLint("SimpleDateFormat")
    override fun onBindViewHolder(holder: RecyclerViewLocalSavedRoutesOfflineHolder, position: Int) {
        val localSavedRoute: LocalSavedRoute = itemList[position]
        // The image address uses the route's latitude minus 0.005 and longitude plus 0.005. Any
        // comma is turned into a dot, so a locale decimal comma does not end up in the address.
        val imageUrl: String = "https://apps.maptiles.example/nl/webservices/map/" + (localSavedRoute.latitude -.005).toString().replace(",",".") +
                "," +  (localSavedRoute.longitude +.005).toString().replace(",",".") + ",15"
        val format = SimpleDateFormat("dd/MM/yyyy")
        // added must not be null, because the !! throws otherwise.
        val dateAdded = format.format(localSavedRoute.added!!)
        Picasso.get().load(imageUrl).fit().centerCrop().into(holder.routeImage)
        // Only a routesource of 2 shows the stored description; every other value shows the fixed
        // no-description text.
        if(localSavedRoute.routesource == 2){
            holder.routeDescription?.setText(localSavedRoute.description)
        } else {
            holder.routeDescription?.setText(context.getString(R.string.savedRouteNoDescription))
        }
        holder.routeName.setText(localSavedRoute.name)
        // The distance is rounded to one decimal and any comma is replaced, so 12.345 shows as
        // 12.3 in every locale.
        holder.routeDistance.setText(Helper.fromHtml(String.format(context.resources.getString(R.string.route_distance_app), String.format("%.1f", localSavedRoute.distance).replace(",", "."))))
        holder.routeDate.setText(Helper.fromHtml(String.format(context.resources.getString(R.string.route_date),dateAdded)))
        if(localSavedRoute.offlineAvailable){
            holder.offlineAvailable.setImageResource(R.drawable.ic_downloaded)
        } else {
            holder.offlineAvailable.setImageDrawable(null)
        }
        // Both listeners capture position at bind time and cast context, so the adapter must be
        // built with a MyRoutesActivity as its context.
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View) {
                (context as MyRoutesActivity).onLocalRouteClickOffline(itemList[position])
            }
        })
        holder.itemView.setOnLongClickListener (object : View.OnLongClickListener{
            override fun onLongClick(v: View?): Boolean {
                (context as MyRoutesActivity).onLocalRouteLongClickOffline(itemList[position], position, this@RecyclerViewLocalSavedRoutesOffline)
                // Returning true consumes the long press, so no normal click follows it.
                return true
            }
        })
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    fun updateItem(position: Int, newname: String?) {
        itemList[position].name = newname
        notifyItemChanged(position)
        // Besides the changed row, every row from position onward is rebound.
        notifyItemRangeChanged(position, itemList.size)
    }

    fun removeItem(position: Int): Int {
        itemList.removeAt(position)
        // When the last item is removed, no notification is sent; the returned count of 0 lets the
        // caller react.
        if (itemList.size > 0){
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, itemList.size)
        }
        return itemList.size
    }
}
