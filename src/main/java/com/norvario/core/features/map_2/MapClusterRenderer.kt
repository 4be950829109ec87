/*
 * Customises the map-utils cluster renderer for MapPoint items. Before a pin's marker is drawn,
 * its icon is looked up by pin type name in a cache filled from the feed, and its title and
 * subtitle become the marker's info text. Cluster decisions defer to the default renderer except
 * when the clustering flag is off.
 */
package com.norvario.core.features.map_2

import android.content.Context
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptor
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.norvario.core.models.MapPoint
import com.norvario.core.models.MapV4Feed

/**
 * Draws each map pin with the marker of its pin type (colour and icon from the feed's pinTypes;
 * user-dropped pins get the plain red pin) and groups nearby pins into numbered clusters unless
 * clustering is switched off with [useClustering].
 */
class MapClusterRenderer(
    private val context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<MapPoint>,
    private val mapFeed: MapV4Feed
) : DefaultClusterRenderer<MapPoint>(context, map, clusterManager) {

    /**
     * Read on each shouldRenderAsCluster call; false makes every pin draw as its own marker.
     */
    private var clustering = true

    // Markers are composed once per pin type name and reused for every pin of that type.
    private val markerCache = HashMap<String, BitmapDescriptor>()

    fun useClustering(clustering: Boolean) {
        this.clustering = clustering
    }

    override fun onBeforeClusterItemRendered(item: MapPoint, markerOptions: MarkerOptions) {
        // Pins with no type share the empty-string key, so they all get one cached marker built
        // from mapFeed.getPinType("").
        val typeName = item.pinType ?: ""
        val icon = markerCache.getOrPut(typeName) {
            val type = mapFeed.getPinType(typeName)
            BitmapDescriptorFactory.fromBitmap(type.getMarker(context.resources))
        }
        markerOptions.icon(icon)
            .title(item.title)
            .snippet(item.subtitle)
    }

    override fun shouldRenderAsCluster(cluster: Cluster<MapPoint>): Boolean =
        clustering && super.shouldRenderAsCluster(cluster)
}
