/*
 * Prepares a freshly loaded map style for navigation. It registers every icon, builds one labelled
 * image per route node and creates the line and symbol managers on the owner's activity. It then
 * locks tilt, rotation and the compass, draws the loaded route and moves the camera to its start.
 * Routes of type "nodes" mark their nodes and fill clickedNodes, while other routes draw tracks
 * with start and stop markers taken from the navigation object. Challenges then enable challenge
 * symbols (and letters when searched for), other routes enable track handles, and the style is
 * stored on the activity last.
 */
package be.misano

import android.graphics.BitmapFactory
import android.graphics.drawable.BitmapDrawable

import androidx.core.content.ContextCompat

import be.misano.infrastructure.CreateNodeImage
import be.misano.infrastructure.Helper

import com.google.gson.JsonPrimitive
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolOptions
import com.mapbox.mapboxsdk.style.layers.Property

/**
 * owner gives access to the navigation activity whose fields this listener fills; mapboxMap is the
 * map whose settings and camera it changes.
 */
class NavigationStyleLoadedListener internal constructor(
        private val owner: NavigationMapReadyCallback, private val mapboxMap: MapboxMap)
    : Style.OnStyleLoaded {

    override fun onStyleLoaded(style: Style) {
        //called when style is loaded
        var highlightColor: Int
        // The highlight color and base node image depend on the mode: challenges use
        // playRoutesColor with node_play, other routes Dark with node_selected.
        var path = "drawable/node_selected" // Set Node
        // The three challenge status icons come from the group's custom icons, so group must be
        // non-null whenever isChallenge is true.
        if (owner.activity.isChallenge) {
            style.addImage(
                    "challenge",
                    Helper.getIconChallengeStatus1(owner.activity.group!!.customIcons, owner.activity.group!!.id,
                        owner.activity.applicationContext)
            )
            style.addImage(
                "challengeOK",
                Helper.getIconChallengeStatus2(owner.activity.group!!.customIcons, owner.activity.group!!.id,
                    owner.activity.applicationContext)
            )
            style.addImage(
                "challengeError",
                Helper.getIconChallengeStatus3(owner.activity.group!!.customIcons, owner.activity.group!!.id,
                    owner.activity.applicationContext)
            )
            style.addImage("letter", BitmapFactory.decodeResource(owner.activity.resources, R.drawable.letter_icon))
            highlightColor = ContextCompat.getColor(owner.activity.applicationContext, R.color.playRoutesColor)
            path = "drawable/node_play"
        } else {
            highlightColor = ContextCompat.getColor(owner.activity.applicationContext, R.color.Dark)
        }
        // Resolves the chosen path as a drawable name in the package named by the namespace
        // string; getIdentifier returns 0 when no such resource exists.
        val id = owner.activity.applicationContext.resources.getIdentifier(path, null,
                owner.activity.applicationContext.resources.getString(R.string.namespace))
        owner.activity.networkData?.segments?.forEach { seg ->
            for (i in seg.nodes.indices) {
                // Every node of every segment gets its own image with its label written on the
                // base drawable, registered as "node" plus the node id; label!! throws for a node
                // without label.
                val image = CreateNodeImage.writeTextOnDrawable(id, seg.nodes[i].properties.label!!, owner.activity.applicationContext, highlightColor, 12)?.bitmap
                val d = BitmapDrawable(owner.activity.resources, image)
                style.addImage("node${seg.nodes[i].properties.id}", d)
            }
        }
        // These names are the keys later SymbolOptions refer to, such as "startRoute" and
        // "stopRoute" below.
        style.addImage("startRoute", BitmapFactory.decodeResource(owner.activity.resources, R.drawable.marker_start))
        style.addImage("stopRoute", BitmapFactory.decodeResource(owner.activity.resources, R.drawable.marker_stop))
        style.addImage("betweenRoute", BitmapFactory.decodeResource(owner.activity.resources, R.drawable.marker_between))
        style.addImage("directionArrow", BitmapFactory.decodeResource(owner.activity.resources, R.drawable.direction))
        style.addImage("myLocation", BitmapFactory.decodeResource(owner.activity.resources, R.drawable.mylocation))
        style.addImage("trackDone", BitmapFactory.decodeResource(owner.activity.resources, R.drawable.track_done))
        style.addImage("trackNotDone", BitmapFactory.decodeResource(owner.activity.resources, R.drawable.track_not_done))

        // Init layers
        owner.activity.lineManagerTracks = LineManager(owner.activity.mapView, mapboxMap, style)
        owner.activity.symbolManagerDirections = SymbolManager(owner.activity.mapView, mapboxMap, style)
        // All seven symbol managers allow icon and text overlap, so markers stay visible when they
        // collide.
        owner.activity.symbolManagerDirections.iconAllowOverlap = true
        owner.activity.symbolManagerDirections.textAllowOverlap = true
        // Arrows rotate with the map instead of the screen, so the bearing given to each arrow
        // stays aligned with its track.
        owner.activity.symbolManagerDirections.iconRotationAlignment = Property.ICON_ROTATION_ALIGNMENT_MAP
        owner.activity.symbolManagerTrackHandles = SymbolManager(owner.activity.mapView, mapboxMap, style)
        owner.activity.symbolManagerTrackHandles.iconAllowOverlap = true
        owner.activity.symbolManagerTrackHandles.textAllowOverlap = true
        // Only the track handle and challenge managers get click listeners here.
        owner.activity.symbolManagerTrackHandles.addClickListener(TrackHandleClickListener(owner.activity))
        owner.activity.symbolManagerNodes = SymbolManager(owner.activity.mapView, mapboxMap, style)
        owner.activity.symbolManagerNodes.iconAllowOverlap = true
        owner.activity.symbolManagerNodes.textAllowOverlap = true
        owner.activity.symbolManagerLetters = SymbolManager(owner.activity.mapView, mapboxMap, style)
        owner.activity.symbolManagerLetters.iconAllowOverlap = true
        owner.activity.symbolManagerLetters.textAllowOverlap = true
        owner.activity.symbolManagerChallenges = SymbolManager(owner.activity.mapView, mapboxMap, style)
        owner.activity.symbolManagerChallenges.iconAllowOverlap = true
        owner.activity.symbolManagerChallenges.textAllowOverlap = true
        owner.activity.symbolManagerChallenges.addClickListener(ChallengeClickListener(owner.activity))
        owner.activity.symbolManagerBetween = SymbolManager(owner.activity.mapView, mapboxMap, style)
        owner.activity.symbolManagerBetween.iconAllowOverlap = true
        owner.activity.symbolManagerBetween.textAllowOverlap = true
        owner.activity.symbolManagerLocation = SymbolManager(owner.activity.mapView, mapboxMap, style)
        owner.activity.symbolManagerLocation.iconAllowOverlap = true
        owner.activity.symbolManagerLocation.textAllowOverlap = true


        //disable tilt gesture
        mapboxMap.uiSettings.isTiltGesturesEnabled = false

        //disable rotation gesture
        mapboxMap.uiSettings.isRotateGesturesEnabled = false

        //disable compass
        mapboxMap.uiSettings.isCompassEnabled = false

        //initial actions
        if (owner.activity.networkData?.segments != null) {
            // For node routes, clickedNodes gets the first node of the first segment plus the last
            // node of each segment, so n segments give n+1 entries; e.g. segments A–B and B–C give
            // A, B, C.
            if (owner.activity.networkData?.routeType == "nodes") {
                if (owner.activity.isChallenge)
                    // Only challenges turn track registration off here; a non-challenge node route
                    // keeps the value registerTracksActive already had.
                    owner.activity.registerTracksActive = false
                owner.activity.hasNodes = true
                owner.activity.clickedNodes.add(owner.activity.networkData?.segments?.first()?.nodes?.first()!!)
                // The first node is added without a segment; each segment's nodes are then added
                // from index 1, so a node shared by consecutive segments is marked once.
                owner.activity.addSelectedNode(owner.activity.networkData?.segments?.first()?.nodes?.first()!!, null)
                owner.activity.networkData?.segments!!.forEach { seg ->
                    owner.activity.clickedNodes.add(seg.nodes.last())
                    owner.activity.drawTrack(seg)
                    for (i in 1 until seg.nodes.size) {
                        owner.activity.addSelectedNode(seg.nodes[i], seg)
                    }
                    owner.activity.addedSegments.add(seg)
                }
                // Computed after the loop, because it needs every segment in addedSegments.
                owner.activity.isVirtualRoute = Helper.routeHasUnsignedNodes(owner.activity.addedSegments)
                owner.activity.setTotalDistance()
                owner.activity.imgNodeStart?.setImageDrawable(owner.activity.getNodeDrawable(owner.activity.networkData?.navigationObject?.segments!!.first().startNode!!))
                owner.activity.txtIntro?.text = String.format(owner.activity.getString(R.string.navigationIntro), owner.activity.addedSegments.first().nodes.first().properties.label!!)
                // The camera animates to the first node at zoom 14 over 1000 ms, reading the
                // node's first coordinate as latitude and its last as longitude.
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(
                                LatLng(owner.activity.networkData?.segments?.first()?.nodes?.first()?.geometry?.coordinates?.first()!!,
                                        owner.activity.networkData?.segments?.first()?.nodes?.first()?.geometry?.coordinates?.last()!!))
                        .zoom(14.0)
                        .build()), 1000)
            } else {
                // Routes of any other type have no nodes, so track registration is always switched
                // off for them.
                owner.activity.hasNodes = false
                owner.activity.registerTracksActive = false
                owner.activity.networkData?.segments!!.forEach { seg ->
                    owner.activity.drawTrack(seg)
                    owner.activity.addedSegments.add(seg)
                    // The start and stop positions come from the first segment of the navigation
                    // object, not from seg. Each pass therefore creates the same pair again; with
                    // two segments, betweenSymbols holds four symbols at two places. Data 0 marks
                    // the start and data 1 the stop.
                    val startOptions = SymbolOptions().withLatLng(LatLng(owner.activity.networkData?.navigationObject?.segments!!.first().startNode.latitude, owner.activity.networkData?.navigationObject?.segments!!.first().startNode.longitude))
                            .withIconImage("startRoute")
                            .withIconOffset(arrayOf(0f, -20f))
                            .withDraggable(false)
                            .withIconSize(0.9f)
                            .withData(JsonPrimitive(0))
                    // The offsets of -20 and +20 draw the start marker above its point and the
                    // stop marker below, so the two stay apart when start and end coincide.
                    val start = owner.activity.symbolManagerBetween.create(startOptions)
                    start.symbolSortKey = 3.6f
                    owner.activity.betweenSymbols.add(start)
                    val stopOptions = SymbolOptions().withLatLng(LatLng(owner.activity.networkData?.navigationObject?.segments!!.first().endNode.latitude, owner.activity.networkData?.navigationObject?.segments!!.first().endNode.longitude))
                            .withIconImage("stopRoute")
                            .withIconOffset(arrayOf(0f, 20f))
                            .withDraggable(false)
                            .withIconSize(0.9f)
                            .withData(JsonPrimitive(1))
                    val end = owner.activity.symbolManagerBetween.create(stopOptions)
                    end.symbolSortKey = 3.6f
                    owner.activity.betweenSymbols.add(end)
                }
                // Total distance and the start image are set after all segments are in
                // addedSegments, as in the node branch.
                owner.activity.setTotalDistance()
                owner.activity.imgNodeStart?.setImageDrawable(owner.activity.getNodeDrawable(owner.activity.networkData?.navigationObject?.segments!!.first().startNode!!))
                owner.activity.txtIntro?.text = owner.activity.getString(R.string.startNoNodes)
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(
                                LatLng(owner.activity.networkData?.navigationObject?.segments!!.first().startNode.latitude,
                                        owner.activity.networkData?.navigationObject?.segments!!.first().startNode.longitude))
                        .zoom(14.0)
                        .build()), 1000)
            }
            // Reached only when segments exist; without segments, neither challenges, letters nor
            // track handles are enabled.
            if (owner.activity.isChallenge) {
                owner.activity.enableChallenges()
                if (owner.activity.searchLetters)
                    owner.activity.enableLetters()
            } else {
                owner.activity.enableTrackHandles()
            }
        }

        // Assigned only after the images, managers and route are in place.
        owner.activity.mapBoxStyle = style
    }
}
