/*
 * Plugs into the maps-utils ClusterManager to control how offender pins appear. Each single pin
 * gets one shared, scaled icon plus its rawTitle and subtitle as marker title and snippet.
 * Clusters keep the library's default numbered bubble and only get clusterTitle as their title.
 * Whether a group is drawn as a cluster is left to the library unless the subtypes list contains
 * "noClustering".
 */
package com.norvario.core.features.sex_offenders

import android.content.Context
import android.graphics.Bitmap
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.model.BitmapDescriptorFactory
import com.google.android.gms.maps.model.MarkerOptions
import com.google.maps.android.clustering.Cluster
import com.google.maps.android.clustering.ClusterManager
import com.google.maps.android.clustering.view.DefaultClusterRenderer
import com.norvario.core.models.OffenderWatchPin

/**
 * Draws offender pins with the given pin bitmap (titled with the offender's name and status) and
 * groups nearby pins into numbered clusters, whose markers carry [clusterTitle]. The
 * "noClustering" subtype draws every pin on its own.
 */
class OffenderClusterRenderer(
    context: Context,
    map: GoogleMap,
    clusterManager: ClusterManager<OffenderWatchPin>,
    pinBitmap: Bitmap,
    private val clusterTitle: String,
    private val subtypes: ArrayList<String>
) : DefaultClusterRenderer<OffenderWatchPin>(context, map, clusterManager) {

    // The pin is drawn at 100x100 px, the size map pins use elsewhere in the app.
    private val pinIcon = BitmapDescriptorFactory.fromBitmap(Bitmap.createScaledBitmap(pinBitmap, 100, 100, false))

    /**
     * pinIcon is built once in the constructor and reused for every pin marker, rather than being
     * scaled per pin.
     */
    override fun onBeforeClusterItemRendered(item: OffenderWatchPin, markerOptions: MarkerOptions) {
        markerOptions.icon(pinIcon)
            .title(item.rawTitle)
            .snippet(item.subtitle)
    }

    override fun onBeforeClusterRendered(cluster: Cluster<OffenderWatchPin>, markerOptions: MarkerOptions) {
        // super sets up the library's numbered bubble; only the title is added afterwards.
        super.onBeforeClusterRendered(cluster, markerOptions)
        markerOptions.title(clusterTitle)
    }

    /**
     * The subtype check comes first, so with "noClustering" the library's size rule is never
     * consulted and every cluster is drawn as its separate pins.
     */
    override fun shouldRenderAsCluster(cluster: Cluster<OffenderWatchPin>): Boolean =
        !subtypes.contains("noClustering") && super.shouldRenderAsCluster(cluster)
}
