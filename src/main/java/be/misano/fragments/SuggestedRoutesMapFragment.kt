/*
 * Hosts a Mapbox MapView: onCreateView creates it and starts the asynchronous map load, the
 * lifecycle overrides forward to it, and onDestroyView destroys and drops it. The route list is
 * read once from the hosting SuggestedRoutesActivity. Markers are added only after the style has
 * loaded. A marker click passes the route id stored in the marker's snippet back to that activity.
 */
package be.misano.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment

import be.misano.R
import be.misano.SuggestedRoutesActivity

import com.mapbox.mapboxsdk.Mapbox
import com.mapbox.mapboxsdk.annotations.Marker
import com.mapbox.mapboxsdk.annotations.MarkerOptions
import com.mapbox.mapboxsdk.camera.CameraPosition
import com.mapbox.mapboxsdk.camera.CameraUpdateFactory
import com.mapbox.mapboxsdk.geometry.LatLng
import com.mapbox.mapboxsdk.maps.MapView
import com.mapbox.mapboxsdk.maps.MapboxMap
import com.mapbox.mapboxsdk.maps.OnMapReadyCallback
import com.mapbox.mapboxsdk.maps.Style

/**
 * The map tab of the search results: one marker per suggested route at its start point. Tapping
 * a marker opens that route's details, as a tap on the list does.
 */
class SuggestedRoutesMapFragment : Fragment() {

    /**
     * Null before onCreateView and after onDestroyView, so each forwarding call below uses ?. and
     * is skipped at those times.
     */
    private var mapView: MapView? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Mapbox must be initialised before a MapView is inflated.
        Mapbox.getInstance(requireActivity(), "YOUR_MAPBOX_ACCESS_TOKEN")
        val view = inflater.inflate(R.layout.fragment_suggested_routes_map, container, false)
        mapView = view.findViewById(R.id.mapView)
        // The MapView's onCreate must come before any other call on it; it receives the fragment's
        // saved state.
        mapView?.onCreate(savedInstanceState)

        // The same list the list tab shows, handed over by the activity.
        val routes = (context as SuggestedRoutesActivity).routes ?: mutableListOf()

        // Both the map and its style load asynchronously, so the routes captured above are used
        // only once the style is ready.
        mapView?.getMapAsync(object : OnMapReadyCallback {
            override fun onMapReady(mapboxMap: MapboxMap) {
                mapboxMap.setStyle(Style.Builder().fromUri("mapbox://styles/exampleuser/ckk49jpvk56xl17nyf6y2fvyn"), object : Style.OnStyleLoaded {
                    override fun onStyleLoaded(style: Style) {
                        // The route id travels in the snippet, so the click can find the route.
                        for (route in routes) {
                            mapboxMap.addMarker(
                                MarkerOptions()
                                    .position(LatLng(route.startLatitude, route.startLongitude))
                                    .title(route.nameNl)
                                    .snippet(route.id.toString())
                            )
                        }
                        // With no routes the camera stays where it is; averaging an empty list
                        // would give NaN coordinates.
                        if (routes.isNotEmpty()) {
                            // The centre is the plain mean of the start points; for example,
                            // starts at (51.0, 4.0) and (51.2, 4.4) give (51.1, 4.2), shown at
                            // zoom 9.
                            val position = CameraPosition.Builder()
                                .target(LatLng(routes.map { it.startLatitude }.average(), routes.map { it.startLongitude }.average()))
                                .zoom(9.0)
                                .build()
                            // The camera glides over 1000 ms instead of jumping.
                            mapboxMap.animateCamera(CameraUpdateFactory.newCameraPosition(position), 1000)
                        }
                    }
                })
                // Registered as soon as the map is ready, not inside onStyleLoaded, so it is
                // already set when the markers appear.
                mapboxMap.setOnMarkerClickListener(object : MapboxMap.OnMarkerClickListener {
                    override fun onMarkerClick(marker: Marker): Boolean {
                        (context as SuggestedRoutesActivity).onRouteClick(marker.snippet.toInt())
                        // Returning true marks the click as handled, so the map shows no info
                        // window of its own for the marker.
                        return true
                    }
                })
            }
        })
        return view
    }

    override fun onStart() {
        super.onStart()
        mapView?.onStart()
    }

    override fun onResume() {
        super.onResume()
        mapView?.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView?.onPause()
    }

    override fun onStop() {
        super.onStop()
        mapView?.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        mapView?.onLowMemory()
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // The map's resources go with the view; clearing the field makes any later forwarding call
        // hit null instead of a destroyed view.
        mapView?.onDestroy()
        mapView = null
    }
}
