/*
 * Lists locally saved routes as cards and passes taps and long presses to MyRoutesActivity, which
 * the given context must be. onBindViewHolder fills a RecyclerViewLocalSavedRoutesHolder from the
 * LocalSavedRoute at that position: a map image built from its coordinates, plus name, distance,
 * date added, an offline marker and a description. updateItem and removeItem change the shared
 * list, then notify the adapter so the visible rows rebind.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import be.misano.MyRoutesActivity
import be.misano.R
import com.squareup.picasso.Picasso
import java.text.SimpleDateFormat

class RecyclerViewLocalSavedRoutes (private val context: Context, itemList: MutableList<LocalSavedRoute>
) : RecyclerView.Adapter<RecyclerViewLocalSavedRoutesHolder>() {
    var itemList: MutableList<LocalSavedRoute> = itemList

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewLocalSavedRoutesHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.card_view_local_saved_route, null)
        return RecyclerViewLocalSavedRoutesHolder(view, context)
    }

    override fun onBindViewHolder(holder: RecyclerViewLocalSavedRoutesHolder, position: Int) {
        // The image URL joins latitude shifted down by 0.005, longitude shifted up by 0.005, and a
        // fixed 15.
        val src =
            "https://apps.trailhub.example/nl/webservices/map/" +
                    ((itemList[position].latitude) - 0.005).toString().replace(",", ".") +
                    "," +
                    ((itemList[position].longitude) + 0.005).toString().replace(",", ".") +
                    "," + "15"
        val dateFormat = SimpleDateFormat("dd/MM/yyyy")
        // added must be set, because !! throws a NullPointerException on null; the pattern gives
        // day/month/four-digit year.
        val dateString = dateFormat.format(itemList[position].added!!)

        Picasso.get().load(src).fit().centerCrop().into(holder.routeImage)
        // Only routes with routesource 2 show their own description; every other source shows a
        // fixed placeholder text.
        if (itemList[position].routesource == 2) {
            holder.routeDescription?.text = itemList[position].description
        } else {
            holder.routeDescription?.text = context.getString(R.string.savedRouteNoDescription)
        }
        holder.routeName.text = itemList[position].name
        // String.format uses the default locale, so with a decimal comma 12.34 becomes "12,3", and
        // the replace turns that into "12.3".
        holder.routeDistance.text = Helper.fromHtml(
            String.format(context.resources.getString(R.string.route_distance_app),
                String.format("%.1f", itemList[position].distance).replace(",", "."))
        )
        holder.routeDate.text = Helper.fromHtml(
            String.format(context.resources.getString(R.string.route_date), dateString)
        )
        // Clearing the drawable matters because holders are reused and could still show the icon
        // from an earlier row.
        if (itemList[position].offlineAvailable) {
            holder.offlineAvailable.setImageResource(R.drawable.ic_downloaded)
        } else {
            holder.offlineAvailable.setImageDrawable(null)
        }
        holder.itemView.setOnClickListener(object : View.OnClickListener {
            override fun onClick(view: View) {
                (context as MyRoutesActivity).onLocalRouteClick(itemList[position])
            }
        })
        holder.itemView.setOnLongClickListener(object : View.OnLongClickListener {
            override fun onLongClick(view: View): Boolean {
                (context as MyRoutesActivity).onLocalRouteLongClick(itemList[position], position, this@RecyclerViewLocalSavedRoutes)
                return true
            }
        })
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    fun updateItem(position: Int, newname: String) {
        itemList[position].name = newname
        notifyItemChanged(position)
        notifyItemRangeChanged(position, itemList.size)
    }

    /**
     * Returns how many items remain, for example 0 after removing the only one. The range rebind
     * refreshes the position each later row captured in its listeners. No notification is sent
     * once the list is empty.
     */
    fun removeItem(position: Int) : Int {
        itemList.removeAt(position)
        if(itemList.size > 0) {
            notifyItemRemoved(position)
            notifyItemRangeChanged(position, itemList.size)
        }
        return itemList.size
    }
}
