/*
 * Prepares the map once its style has loaded: it registers every marker, arrow, track-state and
 * point-of-interest bitmap in the style, creates the line and symbol managers on the owning
 * activity, and attaches the drag and click listeners to them. It then either rebuilds a route
 * from the segments already in the activity's network data or falls back to the last known user
 * location, and animates the camera there. All results are written into fields of the activity
 * reached through owner.owner, so the activity's drawing methods rely on this callback having run
 * first.
 */
package be.misano

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import be.misano.infrastructure.Helper
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.Style
import com.mapbox.mapboxsdk.plugins.annotation.LineManager
import com.mapbox.mapboxsdk.plugins.annotation.SymbolManager

/**
 * Callback for the style load; it keeps the owner so it can reach the activity, and the map so it
 * can build managers and move the camera.
 */
class StyleLoadedListener(val owner: MapReadyCallback, private val mapboxMap: MapboxMap) : Style.OnStyleLoaded {
    override fun onStyleLoaded(style: Style) {
        var resultImage: Bitmap
        // Image toevoegen voor een geselecteerd knooppunt
        resultImage = BitmapFactory.decodeResource(owner.owner.activity.resources, R.drawable.node_selected)
        style.addImage("nodeSelected", resultImage)

        // Image toevoegen voor de start van een wandelroute
        resultImage = BitmapFactory.decodeResource(owner.owner.activity.resources, R.drawable.marker_start)
        style.addImage("startRoute", resultImage)

        // Image toevoegen voor het einde van een wandelroute
        resultImage = BitmapFactory.decodeResource(owner.owner.activity.resources, R.drawable.marker_stop)
        style.addImage("stopRoute", resultImage)

        // Image toevoegen voor een tussenliggend punt op een wandelroute
        resultImage = BitmapFactory.decodeResource(owner.owner.activity.resources, R.drawable.marker_between)
        style.addImage("betweenRoute", resultImage)

        // image voor de richtingspijlen op de voorbeeldwandelroute
        resultImage = BitmapFactory.decodeResource(owner.owner.activity.resources, R.drawable.direction)
        style.addImage("directionArrow", resultImage)

        // track done knop
        resultImage = BitmapFactory.decodeResource(owner.owner.activity.resources, R.drawable.track_done)
        style.addImage("trackDone", resultImage)

        // track not done knop
        resultImage = BitmapFactory.decodeResource(owner.owner.activity.resources, R.drawable.track_not_done)
        style.addImage("trackNotDone", resultImage)

        // voeg alle poi types toe aan de map
        val poiTypes = owner.owner.activity.networkData!!.poiTypes
        // Each type's bitmap is found by resource name, so a type with id 7 is looked up as
        // "poi_7" and registered under that same key.
        for (poi in poiTypes!!) {
            resultImage = BitmapFactory.decodeResource(owner.owner.activity.resources,
                    Helper.getImageId(owner.owner.activity.applicationContext, "poi_" + poi.id))
            style.addImage("poi_" + poi.id, resultImage)
        }
        // The managers need the style passed to onStyleLoaded, so they can only be created here,
        // after the images are registered.
        owner.owner.activity.lineManagerTracks = LineManager(owner.owner.activity.mapView, mapboxMap, style)
        owner.owner.activity.symbolManagerPoi = SymbolManager(owner.owner.activity.mapView, mapboxMap, style)
        // Overlap is enabled on every symbol manager so that markers at the same spot all stay
        // visible.
        owner.owner.activity.symbolManagerPoi.setIconAllowOverlap(true)
        owner.owner.activity.symbolManagerPoi.setTextAllowOverlap(true)
        owner.owner.activity.symbolManagerDirections = SymbolManager(owner.owner.activity.mapView, mapboxMap, style)
        owner.owner.activity.symbolManagerDirections.setIconAllowOverlap(true)
        owner.owner.activity.symbolManagerDirections.setTextAllowOverlap(true)
        owner.owner.activity.symbolManagerNodes = SymbolManager(owner.owner.activity.mapView, mapboxMap, style)
        owner.owner.activity.symbolManagerNodes.setIconAllowOverlap(true)
        owner.owner.activity.symbolManagerNodes.setTextAllowOverlap(true)
        owner.owner.activity.symbolManagerBetween = SymbolManager(owner.owner.activity.mapView, mapboxMap, style)
        owner.owner.activity.symbolManagerBetween.setIconAllowOverlap(true)
        owner.owner.activity.symbolManagerBetween.setTextAllowOverlap(true)
        // Only the between-points manager gets a drag listener, only the nodes manager a
        // SymbolClickListener, and only the POI manager a PoiClickListener.
        owner.owner.activity.symbolManagerBetween.addDragListener(SymbolDragListener(owner))
        owner.owner.activity.symbolManagerNodes.addClickListener(SymbolClickListener(owner))
        owner.owner.activity.symbolManagerPoi.addClickListener(PoiClickListener(this))
        // gesture opties voor de map
        mapboxMap.uiSettings.isTiltGesturesEnabled = false
        mapboxMap.uiSettings.isRotateGesturesEnabled = false
        mapboxMap.uiSettings.isCompassEnabled = false

        // als er gedeelde nodes zijn doorgegeven dan moet de camera er op gezoomd worden.
        if (owner.owner.activity.networkData != null && owner.owner.activity.networkData!!.segments != null) {
            // The route's very first node is added once here, before the loop.
            owner.owner.activity.clickedNodes.add(owner.owner.activity.networkData!!.segments!!.first().nodes!!.first())
            owner.owner.activity.addSelectedNode(owner.owner.activity.networkData!!.segments!!.first().nodes!!.first(), null)
            for (seg in owner.owner.activity.networkData!!.segments!!) {
                owner.owner.activity.clickedNodes.add(seg.nodes!!.last())
                owner.owner.activity.drawTrack(seg)
                // The loop starts at index 1 because node 0 of a segment is the previous segment's
                // last node. With segments A (n0, n1, n2) and B (n2, n3), clickedNodes becomes n0,
                // n2, n3, and n1, n2 are selected under A and n3 under B.
                for (t in 1 until seg.nodes!!.size) {
                    owner.owner.activity.addSelectedNode(seg.nodes!![t], seg)
                }
                owner.owner.activity.addedSegments.add(seg)
            }

            // herberken de totale afstand
            owner.owner.activity.setTotalDistance()
            // The camera centres on the first node, taking the first coordinate as latitude and
            // the last as longitude, at zoom 14 over 1000 ms.
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                    .target(LatLng(owner.owner.activity.networkData!!.segments!!.first().nodes!!.first().geometry!!.coordinates!!.first(),
                            owner.owner.activity.networkData!!.segments!!.first().nodes!!.first().geometry!!.coordinates!!.last()))
                    .zoom(14.0)
                    .build()), 1000)
        } else {
            // laatste locatie van de gebruiker bepalen
            // als geen locatie gekend is -> centreren op een vaste standaardlocatie
            val coord = LatLng(51.0300217, 4.9797369)
            var zoom = 14.0
            // When a last location exists, it replaces both the fixed point and the default zoom
            // of 14.
            val lastLoc = owner.owner.lastLoc
            if (lastLoc != null) {
                coord.latitude = lastLoc.latitude
                coord.longitude = lastLoc.longitude
                zoom = lastLoc.zoom
            }

            // zoom op de huidige of laatste locatie van de gebruiker
            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(CameraPosition.Builder()
                    .target(coord)
                    .zoom(zoom)
                    .build()), 1000)
        }
        // The style is stored last, after all the images and managers it uses are in place.
        owner.owner.activity.mapBoxStyle = style
    }


}
