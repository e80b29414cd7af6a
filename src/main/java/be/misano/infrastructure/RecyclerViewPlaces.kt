/*
 * Lists SearchPlace entries by name, adding the postcode and an arrow icon unless the postcode is
 * "0". Tapping a row hands that place to SearchPlaceActivity.onPlaceClick. updateData swaps in a
 * new list for later binds.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.recyclerview.widget.RecyclerView

import be.misano.R
import be.misano.SearchPlaceActivity

class RecyclerViewPlaces(private val context: Context, private var itemList: List<SearchPlace>) : RecyclerView.Adapter<RecyclerViewPlacesHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerViewPlacesHolder {
        val layoutView: View = LayoutInflater.from(parent.context).inflate(R.layout.card_view_search, null)
        return RecyclerViewPlacesHolder(layoutView, context)
    }

    override fun onBindViewHolder(holder: RecyclerViewPlacesHolder, position: Int) {
        val place: SearchPlace = itemList[position]

        // Postcode "0" rows show only the name. The arrow is cleared explicitly because a recycled
        // holder may still show one from another row.
        if (place.postcode=="0") {
            holder.place.text = place.name
            holder.arrow.setImageDrawable(null)
        }
        else {
            holder.place.text = "${place.name} (${place.postcode})"
            holder.arrow.setImageResource(R.drawable.ic_arrow_right)
        }

        // The context passed in must be a SearchPlaceActivity, or the cast throws on tap.
        holder.itemView.setOnClickListener{
            (context as SearchPlaceActivity).onPlaceClick(itemList[position])
        }
    }

    override fun getItemCount(): Int {
        return itemList.size
    }

    /**
     * This only replaces the list reference, so the rows change only after the caller triggers a
     * notify call on the adapter.
     */
    fun updateData(items: List<SearchPlace>){
        itemList = items
    }
}
