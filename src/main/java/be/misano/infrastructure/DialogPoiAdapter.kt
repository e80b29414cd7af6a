/*
 * Shows POI types in a RecyclerView, one row per type, with its name, an icon and a check mark
 * when its id is in poiTypesToShow. Binding draws the check mark from that list. A tap toggles the
 * mark on the row itself and reports the change through RecyclerViewPoiItemClickListener as "add"
 * or "remove". The adapter never changes poiTypesToShow, so a row that is bound again shows
 * whatever state that list holds.
 */
package be.misano.infrastructure

import android.content.Context
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.misano.R

class DialogPoiAdapter (private val mDataset: MutableList<PoiTypeVfWk>, private val poiTypesToShow: MutableList<Int>, private val checkDrawableId: Int, private val checkedItem: Int, internal var recyclerViewItemClickListener: RecyclerViewPoiItemClickListener, private val contextApplication : Context) :
    RecyclerView.Adapter<DialogPoiAdapter.ChoicePoiViewHolder>()
{
    /**
     * The caller implements this to apply a toggle, and onClick only ever sends "add" or "remove"
     * as the action.
     */
    interface RecyclerViewPoiItemClickListener {
        fun changePoiTypesToShow(typeId: Int, action : String)
    }

    private val mBoundViewHolders: MutableList<ChoicePoiViewHolder> = mutableListOf<ChoicePoiViewHolder>()

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int):
            ChoicePoiViewHolder {
        val v = LayoutInflater.from(parent.context).inflate(R.layout.recycler_line_routemode, parent, false)
        return ChoicePoiViewHolder(v, mBoundViewHolders, mDataset)
    }

    override fun onBindViewHolder(choiceViewHolder: ChoicePoiViewHolder, i: Int) {
        choiceViewHolder.mTextView.text = mDataset[i].name
        // The drawable name is built from the type id, so id 7 asks Helper.getImageId for "poi_7".
        choiceViewHolder.mIconFirst.setImageResource(Helper.getImageId(contextApplication, "poi_"+ mDataset[i].id.toString()))
        if (poiTypesToShow.contains(mDataset[i].id))
        {
            choiceViewHolder.mIconLast.setImageResource(checkDrawableId) //check marker
        }
        else
        {
            // A null drawable is what onClick reads as unchecked, so recycled holders must be
            // cleared here or they would keep an old mark.
            choiceViewHolder.mIconLast.setImageDrawable(null)
        }
        mBoundViewHolders.add(choiceViewHolder)
    }

    override fun getItemCount(): Int
    {
        return mDataset.size
    }

    inner class ChoicePoiViewHolder(v: View, allViewHolder : MutableList<ChoicePoiViewHolder>, mDataset : MutableList<PoiTypeVfWk>) : RecyclerView.ViewHolder(v), View.OnClickListener
    {
        var mTextView: TextView = v.findViewById(R.id.textView)
        var mIconFirst: ImageView = v.findViewById(R.id.iconFirst)
        var mIconLast: ImageView = v.findViewById(R.id.iconCheck)
        private val allViews: MutableList<ChoicePoiViewHolder> = allViewHolder

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {

            // adapterPosition gives the holder's current row, so the reported id matches the
            // tapped entry even after the holder is reused.
            if (mIconLast.drawable == null) //not yet checked, check it now
            {
                mIconLast.setImageResource(checkDrawableId)  //check
                recyclerViewItemClickListener.changePoiTypesToShow(mDataset[adapterPosition].id, "add")
            }
            else
            {
                mIconLast.setImageDrawable(null)  //uncheck
                recyclerViewItemClickListener.changePoiTypesToShow(mDataset[adapterPosition].id, "remove")
            }
        }
    }
}
