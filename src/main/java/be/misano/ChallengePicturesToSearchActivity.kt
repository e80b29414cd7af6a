/*
 * Lists the pictures of one challenge route and lets the user mark a picture as found, scoring a
 * point only when their last known position is close enough to the picture's stored coordinates.
 * onCreate reads the route id, a starting location and the gps flag from the launching intent, and
 * registers LocationReceiver for "be.misano.Broadcast" so the position fields keep updating. It
 * then loads the user, the active challenge group and the route, and binds the route to a
 * RecyclerViewPicturesToSearch adapter. Confirming a picture in onPictureClick stamps the item,
 * saves the whole group to the SavedRoutes database, re-activates the group and calls updateStatus
 * on the adapter. onDestroy unregisters the receiver.
 */
package be.misano

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.widget.TextView

import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.DividerItemDecoration
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import be.misano.infrastructure.Challenge
import be.misano.infrastructure.ChallengeGroup
import be.misano.infrastructure.ChallengeItem
import be.misano.infrastructure.DbHelper
import be.misano.infrastructure.GeoCalculations
import be.misano.infrastructure.Helper
import be.misano.infrastructure.MobileUser
import be.misano.infrastructure.RecyclerViewPicturesToSearch

import com.mapbox.mapboxsdk.geometry.LatLng

import java.io.File

class ChallengePicturesToSearchActivity : AppCompatActivity() {

    private lateinit var rcAdapter: RecyclerViewPicturesToSearch
    private var mLinearLayoutManager: LinearLayoutManager? = null
    var mRecyclerView: RecyclerView? = null
    private var toolBar: Toolbar? = null
    private var txtIntro: TextView?=null
    /**
     * The coordinates start from the intent extras and are overwritten by each location broadcast;
     * both stay 0.0 when neither source supplies a value.
     */
    var lastKnownLongitude: Double = 0.0
    var lastKnownLatitude: Double = 0.0
    /**
     * Set once from the intent and never changed by the receiver, so while it is false no picture
     * can be opened in this activity.
     */
    var gps = false
    private var user: MobileUser? = null
    private var group: ChallengeGroup? = null
    private var route: Challenge? = null
    private var routesDb : DbHelper? = null
    private var lastKnownLocation: LatLng? = null
    /**
     * An inner class so its onReceive writes straight into this activity's coordinate fields; it
     * is registered in onCreate and unregistered in onDestroy.
     */
    val receiver = LocationReceiver()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_challenge_pictures_to_search)

        // Defaults to 0 when the extra is missing; the route is then looked up by this id inside
        // the active group.
        val routeId = intent.getIntExtra("ROUTEID", 0)
        Helper.setPlayTheme(this.window, applicationContext)
        lastKnownLongitude = intent.getDoubleExtra("locationLongitude", 0.0)
        lastKnownLatitude = intent.getDoubleExtra("locationLatitude", 0.0)
        gps = intent.getBooleanExtra("gps",false)

        routesDb = DbHelper(applicationContext,"SavedRoutes")

        // Broadcast receiver to get the current location of the user
        val filter = IntentFilter()
        filter.addAction("be.misano.Broadcast")
        registerReceiver(receiver, filter)

        // Retrieve data of the user
        user = Helper.getUserData(applicationContext)
        //Get group to update the active challenge
        group = Helper.getActiveChallenge(user!!.id, applicationContext)
        route = Helper.getRouteInChallengeGroup(group!!,routeId)

        toolBar = findViewById(R.id.toolBar)
        toolBar?.title = getString(R.string.chLocalizePictures)
        toolBar?.setBackgroundColor(resources.getColor(R.color.playRoutesSecondColor2))
        txtIntro = findViewById(R.id.textViewIntro)

        //Find the recycler view and set the dividers
        mRecyclerView = findViewById(R.id.recyclerViewPicturesToSearch)
        mLinearLayoutManager = LinearLayoutManager(this)

        txtIntro?.text = getString(R.string.chInstPic)
        mRecyclerView!!.layoutManager = mLinearLayoutManager
        val divider = DividerItemDecoration(applicationContext, DividerItemDecoration.VERTICAL)
        val drawable = ContextCompat.getDrawable(applicationContext, R.drawable.divider_list_trans)!!
        divider.setDrawable(drawable)
        mRecyclerView!!.addItemDecoration(divider)
        // This second manager replaces the one assigned above, so the list ends up vertical and
        // not reversed.
        val mLayoutManager = LinearLayoutManager(this, RecyclerView.VERTICAL, false)
        mRecyclerView!!.setHasFixedSize(true)
        mRecyclerView!!.layoutManager = mLayoutManager
        //Set the adapter of the pictures
        rcAdapter = RecyclerViewPicturesToSearch(applicationContext,route!!,this)
        mRecyclerView!!.adapter = rcAdapter

    }
    /**
     * Checks run in a fixed order: gps first, then whether the item is already completed, and only
     * then is the picture dialog shown.
     */
    fun onPictureClick(item: ChallengeItem, position : Int){
        //If gps is off ask the user to turn on the gps
        if(!gps) {
            Helper.showMessageOneButton(getString(R.string.noPictureUnlockGps), "OK", this, true, true)
        }
        else {
            //Check if the picture has been completed
            if (item.completed == 1) {
                Helper.showMessageOneButton(getString(R.string.pictureDone), "OK", this, true, true)
            }
            //The picture was not yet completed
            else {
                //Get the image from the challenge group folder
                val imagePath = Helper.getPathToChallengeGroupFolder(route!!.groupId,applicationContext) + "challenge_item_" + item.id + ".jpg"
                val imageFile = File(imagePath)
                Helper.showChallengePictureDialog(imageFile, this, true) {
                        action ->
                    if(action == "button2"){
                        //Check if the user is near the picture on map
                        val distance = GeoCalculations.calculateDistance(item.latitude, item.longitude, lastKnownLatitude, lastKnownLongitude)
                        // The distance from calculateDistance is compared to 0.04 in whatever unit
                        // it returns: 0.03 scores 1 point, 0.05 scores 0. Both branches set
                        // completed to 1, so a later click on this item only shows the
                        // already-done message.
                        if(distance <= 0.04){
                            item.challengeCompletedTimeStamp = System.currentTimeMillis()
                            item.completed = 1
                            item.pointsScored = 1
                            item.secsToComplete = 0
                            // The database is opened just for this write and closed right after
                            // it; the whole group is saved under the current user's id.
                            routesDb!!.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(group!!,group!!.id,Helper.getUserData(applicationContext)?.id!!)
                            routesDb!!.close()
                            // Runs after the group is saved, then updateStatus is called on the
                            // adapter for the clicked position.
                            Helper.setNewActivatedChallenge(group!!.id,Helper.getUserData(applicationContext)!!.id,applicationContext)
                            rcAdapter.updateStatus(position)
                        }
                        else{
                            item.challengeCompletedTimeStamp = System.currentTimeMillis()
                            item.completed = 1
                            item.pointsScored = 0
                            item.secsToComplete = 0
                            routesDb!!.openOrCreateDb()
                            routesDb!!.updateChallengeGroup(group!!,group!!.id,Helper.getUserData(applicationContext)?.id!!)
                            routesDb!!.close()
                            Helper.setNewActivatedChallenge(group!!.id,Helper.getUserData(applicationContext)!!.id,applicationContext)
                            rcAdapter.updateStatus(position)
                        }
                        // Receives the pointsScored just set, 1 or 0; its callback does nothing.
                        Helper.showConfirmChallengeDialog(item.pointsScored,group!!,applicationContext,this,true) {action ->

                        }
                    }
                }
            }
        }

    }

    override fun onDestroy(){
        super.onDestroy()
        // The empty catch ignores any failure from unregistering.
        try{
            unregisterReceiver(receiver)
        }catch (e:Exception){

        }
    }

    //Receives the current location of the user
    inner class LocationReceiver : BroadcastReceiver() {
        /**
         * Missing extras become 0.0 and overwrite the previous coordinates.
         */
        override fun onReceive(context: Context, intent: Intent) {
            lastKnownLongitude = intent.getDoubleExtra("locationLongitude",0.0)
            lastKnownLatitude = intent.getDoubleExtra("locationLatitude",0.0)
        }

    }

}
