/*
 * Draws either a fixed demo route or a live device marker on a Google map and moves the camera
 * when the viewport state asks for it. Each update rebuilds the map only when the demo flag
 * changes. In live mode it then adds, moves or removes the device marker, and finally it may
 * recenter. The marker reference and the last mode are kept between calls.
 */
package br.com.fenrenex.drive.ui

import android.graphics.Color
import br.com.fenrenex.drive.map.MapViewportState
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.Marker
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions

internal class GoogleRouteRenderer(private val map: GoogleMap) {
    private val viewport = MapViewportState()
    private var deviceMarker: Marker? = null
    /**
     * This is null before the first update, so the first call always clears the map and draws for
     * the mode it is given.
     */
    private var mode: Boolean? = null

    fun update(position: LatLng?, demo: Boolean, firstStop: String, lastStop: String, deviceTitle: String) {
        if (mode != demo) {
            map.clear()
            // map.clear() already removed the marker, so the stale reference is dropped to stop
            // the live branch from moving a deleted marker.
            deviceMarker = null
            mode = demo
            if (demo) {
                map.addPolyline(
                    PolylineOptions()
                        .addAll(DEMO_ROUTE)
                        .color(Color.rgb(59, 130, 246))
                        .width(5f),
                )
                map.addMarker(MarkerOptions().position(DEMO_ROUTE.first()).title(firstStop))
                map.addMarker(MarkerOptions().position(DEMO_ROUTE.last()).title(lastStop))
            }
        }
        if (!demo) {
            if (position == null) {
                deviceMarker?.remove()
                deviceMarker = null
            } else if (deviceMarker == null) {
                deviceMarker = map.addMarker(
                    MarkerOptions()
                        .position(position)
                        .title(deviceTitle)
                        .icon(BitmapDescriptorFactory.defaultMarker(BitmapDescriptorFactory.HUE_AZURE)),
                )
            } else {
                deviceMarker?.position = position
                deviceMarker?.title = deviceTitle
            }
        }
        if (viewport.shouldCenter(demo, position != null)) {
            map.moveCamera(
                CameraUpdateFactory.newLatLngZoom(
                    when {
                        demo -> DEMO_ROUTE[3]
                        position == null -> LatLng(-14.2, -51.9)
                        else -> position
                    },
                    when {
                        demo -> 12.5f
                        position == null -> 3f
                        else -> 15f
                    },
                ),
            )
        }
    }

    /**
     * Unlike update, this always animates to the given position, ignoring the viewport state.
     */
    fun center(position: LatLng) = map.animateCamera(CameraUpdateFactory.newLatLngZoom(position, 15f))

    fun dispose() = map.setOnMapLoadedCallback(null)

    companion object {
        val DEMO_ROUTE = listOf(
            LatLng(-23.5861, -46.6384), LatLng(-23.5795, -46.6422), LatLng(-23.5731, -46.6465),
            LatLng(-23.5667, -46.6507), LatLng(-23.5580, -46.6600), LatLng(-23.5604, -46.6731), LatLng(-23.5665, -46.6860),
        )
    }
}
