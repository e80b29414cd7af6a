/*
 * Lets the user search places by typing and pick one. Each text change queries the database helper
 * and replaces the list shown in the recycler view. Tapping a row returns that place as JSON to
 * the calling activity and finishes. The helper is opened on the current database file in onCreate
 * and closed in onDestroy. setRecyclerView builds the adapter in state 0; the other states push
 * new data into the existing adapter.
 */
package be.misano

import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.Helper
import be.misano.infrastructure.RecyclerViewPlaces
import be.misano.infrastructure.SearchPlace

import com.google.gson.Gson

class SearchPlaceActivity : AppCompatActivity() {

    private var txtSearch: EditText? = null
    private var toolBar: Toolbar? = null

    var rcAdapter: RecyclerViewPlaces? = null
    var myDbHelper: DbHelper? = null
    private var mRecyclerView: RecyclerView? = null

    /**
     * Backing list for the adapter; it is replaced on every text change, and states 0 and 2 then
     * append a placeholder row to it.
     */
    private var places: MutableList<SearchPlace> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_search_place)

        // The !! throws if no current database version can be found, so the screen cannot open
        // without one.
        val currentDbFile = Helper.getCurrentDbVersion(applicationContext)!!
        myDbHelper = DbHelper(applicationContext, currentDbFile)
        myDbHelper?.openOrCreateDb()

        mRecyclerView = findViewById(R.id.recycler_view_search_places)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = getString(R.string.searchPlaceTitle)

        txtSearch = findViewById(R.id.txtSearchPlace)
        txtSearch?.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(p0: Editable?) {
            }

            override fun beforeTextChanged(p0: CharSequence?, p1: Int, p2: Int, p3: Int) {
            }

            // Empty text leads to the hint row. A null search result leads to the "no places
            // found" row. A non-null but empty result goes to state 1 and shows an empty list with
            // no placeholder.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                val str = s.toString()
                if(str.isEmpty()) {
                    places = mutableListOf()
                    setRecyclerView(0) //empty list
                } else {
                    val result = myDbHelper?.searchPlace(str)
                    if(result!=null) {
                        this@SearchPlaceActivity.places = result.toMutableList()
                        setRecyclerView(1) // list filtered on search
                    } else {
                        this@SearchPlaceActivity.places = mutableListOf()
                        setRecyclerView(2) // list where currently no result is found
                    }
                }
            }

        })

        val layoutManager = LinearLayoutManager(
                applicationContext,
                RecyclerView.VERTICAL,
                false)
        mRecyclerView?.setHasFixedSize(true)
        mRecyclerView?.layoutManager = layoutManager

        val itemDecorator = DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL)
        itemDecorator.setDrawable(ContextCompat.getDrawable(applicationContext, R.drawable.divider_list)!!)
        mRecyclerView!!.addItemDecoration(itemDecorator)

        // Starts with the hint row before the user has typed anything.
        setRecyclerView(0)
    }

    /**
     * State 0 adds the hint row and attaches a fresh adapter, state 1 shows the search result as
     * is, and state 2 adds the not-found row; any other value does nothing. Because a row is
     * appended, callers reset places first. For example, clearing the text empties places, and
     * state 0 then leaves exactly one hint row.
     */
    private fun setRecyclerView(state: Int) {
        when(state) {
            0 -> {
                // The placeholder uses zero coordinates and postcode "0", so it is not a real
                // place.
                val no_places = SearchPlace()
                no_places.lat = 0.0
                no_places.lng = 0.0
                no_places.name = getString(R.string.givenameplace)
                no_places.postcode = "0"
                places.add(no_places)

                // This is the only place an adapter is created, so states 1 and 2 do nothing if it
                // is null.
                rcAdapter = RecyclerViewPlaces(this, places)
                mRecyclerView?.adapter = rcAdapter

            }
            1 -> {
                // refresh data
                rcAdapter?.updateData(places)
                // Redraws every row, because the whole list was replaced.
                rcAdapter?.notifyDataSetChanged()
            }
            2 -> {
                val no_places = SearchPlace()
                no_places.lat = 0.0
                no_places.lng = 0.0
                no_places.name = getString(R.string.noPlacesFound)
                no_places.postcode = "0"
                places.add(no_places)

                // refresh data
                rcAdapter?.updateData(places)
                rcAdapter?.notifyDataSetChanged()
            }
        }
    }

    fun onPlaceClick(place: SearchPlace) {
        // Return the chosen place as JSON to the calling activity
        val returnIntent = Intent()
        returnIntent.putExtra("place", Gson().toJson(place))
        // Result code 1000 is not RESULT_OK, so the caller must check for 1000 to read the "place"
        // extra.
        this.setResult(1000, returnIntent)
        this.finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // Closing db connection
        myDbHelper?.close()
    }

}
