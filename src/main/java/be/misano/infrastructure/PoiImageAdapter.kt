/*
 * Feeds a ViewPager one page per image URL. instantiateItem builds each page from the slide
 * layout, Picasso fills it, and the page is added to the pager; destroyItem later removes that
 * same view.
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

/**
 * Pager adapter showing one remote image per page.
 */
class PoiImageAdapter(private val context: Context, private val urlimages: List<String>) : PagerAdapter() {
    private val inflater: LayoutInflater = LayoutInflater.from(context)

    /**
     * position must be below getCount(). fit() waits until the ImageView is measured, and
     * centerCrop() fills it by cropping the overflow.
     */
    override fun instantiateItem(view: ViewGroup, position: Int): Any {
        val imageLayout = inflater.inflate(R.layout.slide, view, false)
        val imageView = imageLayout.findViewById<ImageView>(R.id.image)
        Picasso.get().load(urlimages[position]).fit().centerCrop().into(imageView)
        view.addView(imageLayout, 0)
        return imageLayout
    }

    override fun destroyItem(parent: ViewGroup, position: Int, `object`: Any) {
        parent.removeView(`object` as View)
    }

    /**
     * This identity check works because instantiateItem returns the page view itself as the key.
     */
    override fun isViewFromObject(view: View, `object`: Any): Boolean {
        return view == `object`
    }

    override fun getCount(): Int {
        return urlimages.size
    }
}
