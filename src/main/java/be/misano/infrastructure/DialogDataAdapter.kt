package be.misano.infrastructure

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.TextView

import androidx.recyclerview.widget.RecyclerView

import be.misano.R

class DialogDataAdapter(private val mDataset: Array<String>,
                        private val drawables: List<Int>,
                        private val checkDrawableId : Int,
                        private val checkedItem : Int,
                        internal var recyclerViewItemClickListener: RecyclerViewItemClickListener):
    RecyclerView.Adapter<DialogDataAdapter.ChoiceViewHolder>(){

    /**
     * Appended on every bind and never cleared. Clicks rely on its first and last entries being
     * the two options.
     */
    private var mBoundViewHolders:MutableList<ChoiceViewHolder> = mutableListOf()

    // Provide a reference to the views for each data item
    // Complex data items may need more than one view per item, and
    // you provide access to all the views for a data item in a view holder
    inner class ChoiceViewHolder(v: View, allViewHolder: List<ChoiceViewHolder> ) : RecyclerView.ViewHolder(v), View.OnClickListener
    {
        var mTextView: TextView = v.findViewById(R.id.textView)
        var mIconFirst: ImageView = v.findViewById(R.id.iconFirst)
        var mIconLast: ImageView = v.findViewById(R.id.iconCheck)
        // This is the adapter's own list, not a copy, so later binds are visible here.
        private val allViews: List<ChoiceViewHolder> = allViewHolder

        init {
            v.setOnClickListener(this)
        }

        override fun onClick(v: View) {

           //uncheck  the other item
          if(adapterPosition == 0){
              mIconLast.setImageResource(checkDrawableId)
              // Resource id 0 clears the image.
              allViews.last().mIconLast.setImageResource(0)
              recyclerViewItemClickListener.changeRouteMode(0)
          }else{
              mIconLast.setImageResource(checkDrawableId)
              allViews.first().mIconLast.setImageResource(0)
              recyclerViewItemClickListener.changeRouteMode(1)
          }
        }
    }

    interface RecyclerViewItemClickListener
    {
        fun changeRouteMode(mode : Int)
    }


    // Create new views (invoked by the layout manager)
    override fun onCreateViewHolder(parent: ViewGroup,
                                    viewType: Int): ChoiceViewHolder {
        // create a new view
        val view = LayoutInflater.from(parent.context)
            .inflate(R.layout.recycler_line_routemode, parent, false)
        return ChoiceViewHolder(view, mBoundViewHolders)

    }

    // Replace the contents of a view (invoked by the layout manager)
    override fun onBindViewHolder(choiceViewHolder: ChoiceViewHolder, position: Int) {
        choiceViewHolder.mTextView.text = mDataset[position]
        // drawables needs at least as many entries as mDataset.
        choiceViewHolder.mIconFirst.setImageResource(drawables[position])
        // Only checkedItem is given the check here; after that, clicks move it.
        if(position == checkedItem)
            choiceViewHolder.mIconLast.setImageResource(checkDrawableId)
        mBoundViewHolders.add(choiceViewHolder)
    }

    // Return the size of your dataset (invoked by the layout manager)
    override fun getItemCount() = mDataset.size
}
