/*
 * Binds SuggestedRouteApi entries to route cards showing the first image, the Dutch name, a
 * formatted distance and the place. A tap passes the route id to
 * SuggestedRoutesActivity.onRouteClick, so the context given must be that activity.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import be.misano.R
import be.misano.SuggestedRoutesActivity

import com.squareup.picasso.Picasso

class RecyclerViewSuggestedRoutes(private val context: Context, var itemList: List<SuggestedRouteApi>) : RecyclerView.Adapter<RecyclerViewSuggestedRoutesHolder>() {


    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewSuggestedRoutesHolder {
        val layoutView: View = LayoutInflater.from(parent.context).inflate(R.layout.card_view_suggested_route, null)
        return RecyclerViewSuggestedRoutesHolder(layoutView, context)
    }

    override fun onBindViewHolder(holder: RecyclerViewSuggestedRoutesHolder, position: Int) {
        val route: SuggestedRouteApi = itemList[position]

        //check if there is at least 1 image
        Picasso.get().load(route.images?.firstOrNull()?.url).fit().centerCrop().into(holder.routeImage)

        holder.routeName.text = route.nameNl

        // The distance is rounded to one decimal and any comma is turned into a dot, so 12.345
        // gives "12.3" even in a comma locale. It is then put into the route_distance_app string
        // and rendered as HTML.
        holder.routeDistance.text = Helper.fromHtml(context.resources.getString(R.string.route_distance_app).format("%.1f".format(route.totalDistance).replace(",",".")))

        // The route's place is shown in the view named routeDate.
        holder.routeDate.text = route.place

        holder.itemView.setOnClickListener{
            (context as SuggestedRoutesActivity).onRouteClick(itemList[position].id)
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

}
