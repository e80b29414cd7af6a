/*
 * Holds the picture and status image views of one picture card, looked up once when the holder is
 * built. Its onClick is empty because the adapter sets the click listener.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import be.misano.R

class RecyclerViewPicturesToSearchHolder(itemView: View, context: Context) : RecyclerView.ViewHolder(itemView), View.OnClickListener {
    var picture= itemView.findViewById(R.id.routePicture) as ImageView
    var status= itemView.findViewById(R.id.statusPicture) as ImageView

    private val context : Context = context

    override fun onClick(view: View) {
    }

}
