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

class NavigationActivityOnCreate3MapStyleLoaded internal constructor(
        private val owner: NavigationActivityOnCreate3Map, private val mapboxMap: MapboxMap)
    : Style.OnStyleLoaded {

    override fun onStyleLoaded(style: Style) {
        //called when style is loaded
        var highlightColor: Int
        var path = "drawable/node_selected" // Set Node
        // Challenge mode requires group to be non-null, or the icon lookups throw.
        if (owner.outer.isChallenge) {
            style.addImage(
                    "challenge",
                    Helper.getIconChallengeStatus1(owner.outer.group!!.customIcons, owner.outer.group!!.id,
                        owner.outer.applicationContext)
            )
            style.addImage(
                "challengeOK",
                Helper.getIconChallengeStatus2(owner.outer.group!!.customIcons, owner.outer.group!!.id,
                    owner.outer.applicationContext)
            )
            style.addImage(
                "challengeError",
                Helper.getIconChallengeStatus3(owner.outer.group!!.customIcons, owner.outer.group!!.id,
                    owner.outer.applicationContext)
            )
            style.addImage("letter", BitmapFactory.decodeResource(owner.outer.resources, R.drawable.letter_icon))
            highlightColor = ContextCompat.getColor(owner.outer.applicationContext, R.color.playRoutesColor)
            path = "drawable/node_play"
        } else {
            highlightColor = ContextCompat.getColor(owner.outer.applicationContext, R.color.Dark)
        }
        // The path selects the node background: node_play for challenges, node_selected otherwise.
        // getIdentifier returns 0 when no resource matches.
        val id = owner.outer.applicationContext.resources.getIdentifier(path, null,
                owner.outer.applicationContext.resources.getString(R.string.namespace))
        owner.outer.networkData?.segments?.forEach { seg ->
            for (i in seg.nodes.indices) {
                // A node without a label throws here, before any layer or manager exists.
                val image = CreateNodeImage.writeTextOnDrawable(id, seg.nodes[i].properties.label!!, owner.outer.applicationContext, highlightColor, 12)?.bitmap
                val d = BitmapDrawable(owner.outer.resources, image)
                // Each node's image is registered as "node" plus its id, so one image exists per
                // node id. A node that appears in several segments is redrawn and registered again
                // under the same name.
                style.addImage("node${seg.nodes[i].properties.id}", d)
            }
        }
        style.addImage("startRoute", BitmapFactory.decodeResource(owner.outer.resources, R.drawable.marker_start))
        style.addImage("stopRoute", BitmapFactory.decodeResource(owner.outer.resources, R.drawable.marker_stop))
        style.addImage("betweenRoute", BitmapFactory.decodeResource(owner.outer.resources, R.drawable.marker_between))
        style.addImage("directionArrow", BitmapFactory.decodeResource(owner.outer.resources, R.drawable.direction))
        style.addImage("myLocation", BitmapFactory.decodeResource(owner.outer.resources, R.drawable.mylocation))
        style.addImage("trackDone", BitmapFactory.decodeResource(owner.outer.resources, R.drawable.track_done))
        style.addImage("trackNotDone", BitmapFactory.decodeResource(owner.outer.resources, R.drawable.track_not_done))

        // Init layers
        owner.outer.lineManagerTracks = LineManager(owner.outer.mapView, mapboxMap, style)
        owner.outer.symbolManagerDirections = SymbolManager(owner.outer.mapView, mapboxMap, style)
        owner.outer.symbolManagerDirections.iconAllowOverlap = true
        owner.outer.symbolManagerDirections.textAllowOverlap = true
        // Direction arrows rotate with the map rather than the screen.
        owner.outer.symbolManagerDirections.iconRotationAlignment = Property.ICON_ROTATION_ALIGNMENT_MAP
        owner.outer.symbolManagerTrackHandles = SymbolManager(owner.outer.mapView, mapboxMap, style)
        owner.outer.symbolManagerTrackHandles.iconAllowOverlap = true
        owner.outer.symbolManagerTrackHandles.textAllowOverlap = true
        owner.outer.symbolManagerTrackHandles.addClickListener(TrackHandleClickListener(owner.outer))
        owner.outer.symbolManagerNodes = SymbolManager(owner.outer.mapView, mapboxMap, style)
        owner.outer.symbolManagerNodes.iconAllowOverlap = true
        owner.outer.symbolManagerNodes.textAllowOverlap = true
        owner.outer.symbolManagerLetters = SymbolManager(owner.outer.mapView, mapboxMap, style)
        owner.outer.symbolManagerLetters.iconAllowOverlap = true
        owner.outer.symbolManagerLetters.textAllowOverlap = true
        owner.outer.symbolManagerChallenges = SymbolManager(owner.outer.mapView, mapboxMap, style)
        owner.outer.symbolManagerChallenges.iconAllowOverlap = true
        owner.outer.symbolManagerChallenges.textAllowOverlap = true
        owner.outer.symbolManagerChallenges.addClickListener(ChallengeClickListener(owner.outer))
        owner.outer.symbolManagerBetween = SymbolManager(owner.outer.mapView, mapboxMap, style)
        owner.outer.symbolManagerBetween.iconAllowOverlap = true
        owner.outer.symbolManagerBetween.textAllowOverlap = true
        owner.outer.symbolManagerLocation = SymbolManager(owner.outer.mapView, mapboxMap, style)
        owner.outer.symbolManagerLocation.iconAllowOverlap = true
        owner.outer.symbolManagerLocation.textAllowOverlap = true


        //disable tilt gesture
        mapboxMap.uiSettings.isTiltGesturesEnabled = false

        //disable rotation gesture
        mapboxMap.uiSettings.isRotateGesturesEnabled = false

        //disable compass
        mapboxMap.uiSettings.isCompassEnabled = false

        //initial actions
        if (owner.outer.networkData?.segments != null) {
            // Only the exact value "nodes" takes this branch. Any other route type, including
            // null, is drawn as a plain track without selectable nodes.
            if (owner.outer.networkData?.routeType == "nodes") {
                if (owner.outer.isChallenge)
                    owner.outer.registerTracksActive = false
                owner.outer.hasNodes = true
                // clickedNodes gets the route's first node, then the last node of every segment,
                // so three segments give four entries.
                owner.outer.clickedNodes.add(owner.outer.networkData?.segments?.first()?.nodes?.first()!!)
                owner.outer.addSelectedNode(owner.outer.networkData?.segments?.first()?.nodes?.first()!!, null)
                owner.outer.networkData?.segments!!.forEach { seg ->
                    owner.outer.clickedNodes.add(seg.nodes.last())
                    owner.outer.drawTrack(seg)
                    // Index 0 of each segment is skipped. For the first segment that node was
                    // already added above with a null segment.
                    for (i in 1 until seg.nodes.size) {
                        owner.outer.addSelectedNode(seg.nodes[i], seg)
                    }
                    owner.outer.addedSegments.add(seg)
                }
                // This runs after every segment is in addedSegments, so the check sees the whole
                // route.
                owner.outer.isVirtualRoute = Helper.routeHasUnsignedNodes(owner.outer.addedSegments)
                owner.outer.setTotalDistance()
                owner.outer.imgNodeStart?.setImageDrawable(owner.outer.getNodeDrawable(owner.outer.networkData?.navigationObject?.segments!!.first().startNode!!))
                owner.outer.txtIntro?.text = String.format(owner.outer.getString(R.string.navigationIntro), owner.outer.addedSegments.first().nodes.first().properties.label!!)
                // The camera moves to the first node of the first segment at zoom 14 over 1000 ms.
                // That node's first coordinate is used as latitude and its last as longitude.
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(
                                LatLng(owner.outer.networkData?.segments?.first()?.nodes?.first()?.geometry?.coordinates?.first()!!,
                                        owner.outer.networkData?.segments?.first()?.nodes?.first()?.geometry?.coordinates?.last()!!))
                        .zoom(14.0)
                        .build()), 1000)
            } else {
                owner.outer.hasNodes = false
                owner.outer.registerTracksActive = false
                owner.outer.networkData?.segments!!.forEach { seg ->
                    owner.outer.drawTrack(seg)
                    owner.outer.addedSegments.add(seg)
                    // The start marker carries data 0 and the stop marker data 1. Both are placed
                    // at the first navigation segment's start and end nodes.
                    val s = SymbolOptions().withLatLng(LatLng(owner.outer.networkData?.navigationObject?.segments!!.first().startNode.latitude, owner.outer.networkData?.navigationObject?.segments!!.first().startNode.longitude))
                            .withIconImage("startRoute")
                            .withIconOffset(arrayOf(0f, -20f))
                            .withDraggable(false)
                            .withIconSize(0.9f)
                            .withData(JsonPrimitive(0))
                    val start = owner.outer.symbolManagerBetween.create(s)
                    // Start and stop markers share sort key 3.6, which orders them against other
                    // symbols in this manager.
                    start.symbolSortKey = 3.6f
                    owner.outer.betweenSymbols.add(start)
                    val s2 = SymbolOptions().withLatLng(LatLng(owner.outer.networkData?.navigationObject?.segments!!.first().endNode.latitude, owner.outer.networkData?.navigationObject?.segments!!.first().endNode.longitude))
                            .withIconImage("stopRoute")
                            .withIconOffset(arrayOf(0f, 20f))
                            .withDraggable(false)
                            .withIconSize(0.9f)
                            .withData(JsonPrimitive(1))
                    val end = owner.outer.symbolManagerBetween.create(s2)
                    end.symbolSortKey = 3.6f
                    owner.outer.betweenSymbols.add(end)
                }
                owner.outer.setTotalDistance()
                owner.outer.imgNodeStart?.setImageDrawable(owner.outer.getNodeDrawable(owner.outer.networkData?.navigationObject?.segments!!.first().startNode!!))
                owner.outer.txtIntro?.text = owner.outer.getString(R.string.startNoNodes)
                mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                        .target(
                                LatLng(owner.outer.networkData?.navigationObject?.segments!!.first().startNode.latitude,
                                        owner.outer.networkData?.navigationObject?.segments!!.first().startNode.longitude))
                        .zoom(14.0)
                        .build()), 1000)
            }
            // Challenge symbols and track handles are mutually exclusive. Letters are shown only
            // in challenge mode when searchLetters is set.
            if (owner.outer.isChallenge) {
                owner.outer.enableChallenges()
                if (owner.outer.searchLetters)
                    owner.outer.enableLetters()
            } else {
                owner.outer.enableTrackHandles()
            }
        }

        // The style is stored last, so once mapBoxStyle is set, all images and managers above
        // already exist.
        owner.outer.mapBoxStyle = style
    }
}
