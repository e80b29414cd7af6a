/*
 * Shows one page per layout resource id in itemList by inflating that layout into the container.
 * The inflated view is also returned as the page's key object, so destroyItem can remove it and
 * isViewFromObject can match it by equality.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView

import androidx.viewpager.widget.PagerAdapter

import be.misano.R

class SubscriptionPagerAdapter(
    private val mContext: Context,
    private val aContext: Context,
    private val itemList: List<Int>,
    private val hasAbo: Boolean
) : PagerAdapter() {
    private var layouts: List<Int> = itemList
    private val layoutInflater: LayoutInflater = LayoutInflater.from(mContext)

    override fun instantiateItem(container: ViewGroup, position: Int): Any {
        val view = layoutInflater.inflate(layouts[position], container, false)

        // The expiry text is filled in only on the first page, and only when hasAbo is true.
        if(position == 0 && hasAbo) {
            val txt = view.findViewById<TextView>(R.id.hasAboTxt)
            // The enddate_abo resource string comes from mContext, its placeholder is filled with
            // the expiry date string read through aContext, and the result is rendered as HTML.
            txt.text = Helper.fromHtml(String.format(mContext.getString(R.string.enddate_abo), Helper.getAboExpiryDateString(aContext)))
        }

        container.addView(view, 0)

        return view
    }

    override fun getCount(): Int {
        // layouts is the same list as itemList, so every position below this count is a valid
        // index for layouts.
        return itemList.size
    }

    override fun destroyItem(container: ViewGroup, position: Int, obj: Any) {
        container.removeView(obj as View)
    }

    override fun isViewFromObject(view: View, obj: Any): Boolean {
        return view == obj
    }
}
