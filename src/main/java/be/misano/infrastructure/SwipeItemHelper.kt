/*
 * Adds swipe-to-act behaviour to RecyclerView rows, with each optional Action giving a callback
 * and the colour, icon and label painted behind a sliding row. The constructor enables only the
 * directions that have an action. onChildDraw paints the uncovered strip through drawView while it
 * moves and fades the row itself. onSwiped hands the finished gesture to the matching listener
 * with the row's adapter position.
 */
package be.misano.infrastructure

import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.Drawable
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.ItemTouchHelper
import androidx.recyclerview.widget.RecyclerView

class SwipeItemHelper(var context: Context, private val leftAction: Action? = null, private val rightAction: Action? = null):
        ItemTouchHelper.SimpleCallback(0, getSwipeDirections(leftAction, rightAction))   {

    private val iconTextSeparator = 10f


    /**
     * bgColor and textColor are colour resource ids resolved through ContextCompat.getColor, not
     * ARGB values, and textSize is in pixels.
     */
    class Action(val bgColor:Int? = null, val icon:Int? = null, val text:String? = null, val textColor:Int? = null, val textSize: Int? = null, val onSwipeListener: (Int) -> Unit)

    companion object {
        // The left action is revealed by swiping right, the right action by swiping left
        fun getSwipeDirections(leftAction:Action?, rightAction:Action?) : Int {
            // Example: only a rightAction gives LEFT, so the row can only be swiped leftwards,
            // while no actions gives 0 and swiping is off.
            return when {
                leftAction != null && rightAction != null -> ItemTouchHelper.RIGHT or ItemTouchHelper.LEFT
                rightAction != null -> ItemTouchHelper.LEFT
                leftAction!= null -> ItemTouchHelper.RIGHT
                else -> 0
            }
        }
    }

    override fun onSwiped(vh: RecyclerView.ViewHolder, direction: Int) {
        if (direction == ItemTouchHelper.RIGHT) {
            leftAction?.onSwipeListener?.invoke(vh.adapterPosition)
        } else if (direction == ItemTouchHelper.LEFT){
            rightAction?.onSwipeListener?.invoke(vh.adapterPosition)
        }
    }

    override fun onChildDraw(canvas:Canvas, recyclerView:RecyclerView, viewHolder:RecyclerView.ViewHolder, dX:Float, dY:Float, actionState:Int, isCurrentlyActive:Boolean) {
        if (actionState == ItemTouchHelper.ACTION_STATE_SWIPE) {
            val itemView = viewHolder.itemView
            // The one-pixel dead zone skips painting a near-empty strip; swiping right, the strip
            // runs from the row's left edge to x = dX.
            if (dX >= 1) {
                leftAction?.let {
                    val actionView = RectF(itemView.left.toFloat(), itemView.top.toFloat(), dX, itemView.bottom.toFloat())
                    drawView(actionView, canvas, it)
                }
            } else if (dX <= -1){
                rightAction?.let {
                    // Swiping left, dX is negative, so the strip runs from right + dX to the right
                    // edge, e.g. right 1080 and dX -200 give 880 to 1080.
                    val actionView = RectF(itemView.right + dX, itemView.top.toFloat(), itemView.right.toFloat(), itemView.bottom.toFloat())
                    drawView(actionView ,canvas,  it)
                }
            }

            // Fade out the view as it is swiped out of the parent's bounds
            val alpha: Float = 0.8f - Math.abs(dX) / viewHolder.itemView.getWidth()
            // Example: a 1000 px wide row moved 300 px gets alpha 0.8 - 0.3 = 0.5.
            viewHolder.itemView.setAlpha(alpha)
            // The row is moved here instead of through super, which is only called for other
            // states.
            viewHolder.itemView.setTranslationX(dX)
        } else {
            super.onChildDraw(canvas, recyclerView, viewHolder, dX, dY, actionState, isCurrentlyActive)
        }
    }

    private fun drawView(actionView: RectF, canvas:Canvas, action: Action) {
        val icon = action.icon
        val text = action.text
        val textSize = action.textSize ?: if(text != null) 25 else 0
        // The defaults are resource ids as well, so they pass through the same getColor calls as
        // caller values.
        val bgColor = action.bgColor ?: android.R.color.darker_gray

        val textColor = action.textColor ?: android.R.color.white

        var bitmap: Bitmap? = null
        val paint = Paint()

        paint.color = ContextCompat.getColor(context, bgColor)
        canvas.drawRoundRect(actionView, 0f, 0f, paint)

        var bitmapHeight = 0
        if (icon != null) {
            // The icon resource must resolve to a drawable, or the non-null assertion throws.
            bitmap = drawableToBitmap(ContextCompat.getDrawable(context, icon)!!)
            bitmapHeight = bitmap.height
        }

        var textBoundsHeight = 0
        var textBoundsWidth = 0

        text?.let {
            paint.color = ContextCompat.getColor(context,textColor)
            paint.textSize = textSize.toFloat()
            paint.isAntiAlias = true

            val textBounds = Rect()
            paint.getTextBounds(text, 0, text.length, textBounds)
            textBoundsHeight = textBounds.height()
            textBoundsWidth = paint.measureText(text).toInt()
        }

        // The stacked height of icon, gap and text centres both together: a 48 px icon and 18 px
        // text give 76, so the icon top sits 38 above centerY and the text baseline 38 below.
        val actionViewHeight = bitmapHeight.toFloat() + iconTextSeparator + textBoundsHeight.toFloat()

        if (bitmap != null) {
            canvas.drawBitmap(bitmap, actionView.centerX() - bitmap.width/2,actionView.centerY() - actionViewHeight/2, null)
        }

        text?.let {
            canvas.drawText(text, actionView.centerX() - textBoundsWidth/2 , actionView.centerY() + actionViewHeight/2, paint)
        }
    }

    /**
     * BitmapDrawables are returned as is; any other drawable is rasterised at its intrinsic size,
     * which must be positive for createBitmap.
     */
    private fun drawableToBitmap(drawable:Drawable):Bitmap {
        // Check to see if the Drawable is a BitmapDrawable
        if (drawable is BitmapDrawable) {
            // Use the getBitmap() method to get the Bitmap from the BitmapDrawable
            return drawable.bitmap
        }

        // If the Drawable is not a BitmapDrawable, create a new Bitmap
        val bitmap = Bitmap.createBitmap(drawable.intrinsicWidth,
                drawable.intrinsicHeight,
                Bitmap.Config.ARGB_8888)
        val canvas = Canvas(bitmap)
        drawable.setBounds(0, 0, canvas.width, canvas.height)
        drawable.draw(canvas)
        return bitmap
    }

    /**
     * Returning false refuses every move; drag directions are 0 anyway.
     */
    override fun onMove(r: RecyclerView, v: RecyclerView.ViewHolder, t: RecyclerView.ViewHolder): Boolean {
        return false
    }

}
