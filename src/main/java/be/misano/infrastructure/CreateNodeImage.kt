package be.misano.infrastructure

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.Typeface
import android.graphics.drawable.BitmapDrawable

class CreateNodeImage {

    companion object {
        // writes the text centered on top of the drawable
        // this function is not bulletproof, the sizing depends on the text metrics of the font; when changing the font/size of the text this function will need to be tested and rewritten
        fun writeTextOnDrawable(drawableId: Int, text: String, context: Context, nodecolor : Int, fontsize : Int): BitmapDrawable {
            // decodeResource gives an immutable bitmap; Canvas needs a mutable copy to draw into.
            var bm = BitmapFactory.decodeResource(context.resources, drawableId).copy(Bitmap.Config.ARGB_8888, true);  //bitmap source

            val font = Typeface.createFromAsset(context.assets, "interstate_bold_cond.otf")

            //create text
            val paint = Paint()
            paint.style = Paint.Style.FILL
            paint.isAntiAlias = true
            paint.color = nodecolor
            paint.typeface = font //text font
            paint.textAlign = Paint.Align.CENTER //set justification
            // fontsize is in dp; on a density-2 screen, 10 becomes 20 px.
            paint.textSize = convertToPixels(context, fontsize).toFloat()

            // DRAWING TEXT AND CANVAS
            val bounds = Rect()
            paint.getTextBounds(text, 0, text.length, bounds)
            val canvas = Canvas(bm)


            //adjust font size to bitmap width (4 is some offset so the font isnt too close to image edge)
            if (bounds.width() >= canvas.width - 4) {
                // Too-wide text falls back to 7 dp once, and the width is not checked again.
                paint.textSize = convertToPixels(context, 7).toFloat()
            }


            //draw text at center of canvas
            val xPos = canvas.width / 2
            // ascent is negative and descent positive, so subtracting their mean centres the text.
            // With ascent -20 and descent 6, the baseline sits 7 px below the middle.
            val yPos =
                (canvas.height / 2 - (paint.descent() + paint.ascent()) / 2).toInt()

            canvas.drawText(text, xPos.toFloat(), yPos.toFloat(), paint)

            return BitmapDrawable(context.resources, bm)

        }

        private fun convertToPixels(context: Context, nDP: Int): Int {
            val conversionScale = context.resources.displayMetrics.density
            // Adding 0.5 rounds to the nearest pixel: 7 dp at density 1.5 gives 10.5, which
            // becomes 11.
            return (nDP.toFloat() * conversionScale + 0.5f).toInt()
        }
    }

}
