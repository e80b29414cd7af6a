/*
 * Shows the detail screen for one point of interest, chosen by the integer id passed in the
 * launching intent. onCreate loads the record from the local database, then fills the toolbar,
 * icon, address and description views, sets the credit line and builds the image pager. Each later
 * step reads the field poi, so the load has to come first. showWebsite opens the record's site
 * from a click handler.
 */
package be.misano

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager

import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.Poi
import be.misano.infrastructure.PoiImageAdapter

import java.util.ArrayList

import me.relex.circleindicator.CircleIndicator

class PoiActivity : AppCompatActivity() {

    /**
     * Null until onCreate loads it; set only there.
     */
    var poi: Poi? = null

    private var poiId = 0
    private var mPager: ViewPager? = null
    private var copyright: TextView? = null
    private var poiIntro: TextView? = null
    private var poiStart: TextView? = null
    private var poiDesc: TextView? = null
    private var poiIcon: ImageView? = null

    private var toolBar : Toolbar? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_poi)


        poiIntro = findViewById(R.id.poiintro)
        poiStart = findViewById(R.id.poistart)
        poiDesc = findViewById(R.id.poidesc)
        copyright = findViewById(R.id.copyright)
        poiIcon = findViewById(R.id.poiIcon)
        // Falls back to 0 when the intent carries no extra.
        poiId = intent.getIntExtra("poiId", 0)

        var helper = DbHelper(applicationContext, "SavedRoutes")
        helper.openOrCreateDb()

        poi = helper.getPoiById(Helper.getLanguage(applicationContext), poiId)

        // The database is closed as soon as the single lookup returns, before any view is filled.
        helper.close()

        toolBar = findViewById(R.id.toolBar);
        toolBar?.setTitle(poi?.name);

        var resources : android.content.res.Resources = applicationContext.getResources()
        // getIdentifier returns 0 when no drawable is named after this type id, so the icon then
        // gets no image.
        var resourceId : Int = resources.getIdentifier("poi_"+ poi?.type_id, "drawable", applicationContext.getPackageName())

        poiIcon?.setImageResource(resourceId)

        // These three type ids take the no-address wording in place of the street line.
        if (poi?.type_id == 125 || poi?.type_id == 5 || poi?.type_id == 6) {

            poiIntro?.text = Helper.fromHtml(String.format(getString(R.string.poi_info_noadress), poi?.poitype))
            poiStart?.setText(getString(R.string.noAdress))
        } else {
            poiStart?.setText(poi?.street + ", " + poi?.postal_code + " "  + poi?.place )
            poiIntro?.text = Helper.fromHtml(String.format(getString(R.string.poi_info), poi?.poitype, poi?.place))
        }
        // Removes a tags first, then b and strong, before rendering the rest as HTML; a null
        // record or description throws here.
        poiDesc?.text = Helper.fromHtml((Helper.deleteHtmlTag("strong", Helper.deleteHtmlTag("b", Helper.deleteHtmlTag("a", poi!!.desc!!)))))

        setCopyRight(0)

        initSlider()
    }

    private fun initSlider() {

            try {

                    var image_arraylist = ArrayList<String>()

                    // Only one URL is added, so the pager holds a single page.
                    image_arraylist.add(poi?.image_url!!)


                    mPager = findViewById(R.id.pager)
                    mPager?.setAdapter(PoiImageAdapter(this@PoiActivity, image_arraylist))
                    // The dot indicator is attached only when there is more than one image.
                    if (image_arraylist.size > 1)
                    //add multiple indicators only when required.
                        findViewById<CircleIndicator>(R.id.indicator).setViewPager(mPager)

                // The credit text depends only on type_id, so every page selected shows the same
                // text.
                mPager?.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
                    override fun onPageSelected(position: Int) {

                        setCopyRight(position)
                    }

                    override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {
                    }

                    override fun onPageScrollStateChanged(state: Int) {

                    }
                })
            } catch (e: Exception) {

            }

        }

    /**
     * index is not read; the result comes from the record's type_id alone.
     */
    fun setCopyRight(index : Int) {
        if (poi?.type_id == 125) {
            copyright!!.text = "© openmonumenten.be"
        } else {
            copyright!!.text = "© trailnodes.example"
        }
    }

    fun showWebsite(v: View) {
        // A null website throws here before the empty check is reached.
        val website: String = poi?.website!!
        if (!website.isEmpty()) {
            val intent = Intent(Intent.ACTION_VIEW)
            if (!website.contains("https://", true)) {
                if (!website.contains("http://", true)) {
                    if (website.contains("nl/lodgings/region", true)) {
                        intent.data = Uri.parse("https://www.vlaanderen-fietsland.be" + poi!!.website)
                    } else {
                        intent.data = Uri.parse("http://" + poi!!.website)
                    }
                } else {
                    intent.data = Uri.parse(poi!!.website)
                }
            } else {
                intent.data = Uri.parse(poi!!.website)
            }
            startActivity(intent)
        } else {
            Helper.showMessageOneButton(getString(R.string.noWebsitePoi), "OK", this, true)
        }
    }
}
