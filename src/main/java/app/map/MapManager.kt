package app.map

import android.content.Context
import android.view.ViewGroup
import app.di.Result
import app.network.RequestDispatcher
import app.util.Preferences
import com.android.volley.Request
import com.android.volley.toolbox.JsonObjectRequest
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMapOptions
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import org.json.JSONObject

/**
 * Points of interest (gas stations) of the PACE service: fetch loads one by its prn
 * ("prn:poi:gas-stations:<id>"), showMarkers puts them as markers on a small map in a container.
 * The service root is the setting "pace_poi_url" when one is stored, else the root the caller names.
 */
class MapManager {

    class Poi(val id: String, val name: String, val latitude: Double, val longitude: Double)

    /** Answers once: Success with the first POI of poiIds (null when the answer holds none), or Failure. */
    fun fetch(context: Context, baseUrl: String, poiIds: List<String>, callback: (Result<Poi?>) -> Unit) {
        val root = Preferences.getString(context, "pace_poi_url").ifEmpty { baseUrl }
        val id = poiIds.first().substringAfterLast(':')
        val request = JsonObjectRequest(Request.Method.GET, root.trimEnd('/') + "/poi/v1/gas-stations/" + id, null,
            { answer -> callback(Result.Success(parse(answer.optJSONObject("data")))) },
            { error -> callback(Result.Failure(error)) })
        RequestDispatcher.INSTANCE.add(context, request)
    }

    private fun parse(data: JSONObject?): Poi? {
        val attributes = data?.optJSONObject("attributes") ?: return null
        return Poi(data.getString("id"), attributes.optString("stationName"),
            attributes.getDouble("latitude"), attributes.getDouble("longitude"))
    }

    /** Adds a map to the container with one marker per POI, the camera fitted to them with padding (dp) around. */
    fun showMarkers(context: Context, pois: List<Poi>, animate: Boolean, container: ViewGroup, padding: Float) {
        val mapView = MapView(context, GoogleMapOptions().liteMode(true))
        container.addView(mapView, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        mapView.onCreate(null)
        mapView.getMapAsync { map ->
            val bounds = LatLngBounds.builder()
            for (poi in pois) {
                val position = LatLng(poi.latitude, poi.longitude)
                map.addMarker(MarkerOptions().position(position).title(poi.name))
                bounds.include(position)
            }
            val update = CameraUpdateFactory.newLatLngBounds(bounds.build(), container.width, container.height,
                (padding * context.resources.displayMetrics.density).toInt())
            if (animate) map.animateCamera(update) else map.moveCamera(update)
        }
    }
}
