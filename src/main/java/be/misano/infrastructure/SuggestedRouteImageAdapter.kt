/*
 * Shows one page per entry in urlimages by inflating R.layout.slide and using Picasso to load that
 * entry's url into the page's ImageView, scaled to fit and center-cropped. The inflated view is
 * added to the container and returned as the page key, which destroyItem removes and
 * isViewFromObject compares against.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager.widget.PagerAdapter

import be.misano.R

import com.squareup.picasso.Picasso

class SuggestedRouteImageAdapter(private val context: Context, private val urlimages: List<SuggestedRouteApiImage>) : PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context) // LayoutInflater instance

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val itemView = inflater.inflate(R.layout.slide,
            container, false)
        val image = itemView.findViewById<View>(R.id.image) as ImageView

        // Picasso loads the image asynchronously, so the page is returned before the image
        // appears.
        Picasso.get()
            .load(urlimages[position].url)
            .fit()
            .centerCrop()
            .into(image)

        container.addView(itemView, 0)

        return itemView
    }

    override fun destroyItem(parent: ViewGroup, position: Int, obj: Any) {
        parent.removeView(obj as View)

    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }

    override fun getCount() : Int {
        return urlimages.size
    }
}
