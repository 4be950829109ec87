/*
 * Shows a location-based evacuation card. It parses a JSON widget payload from the fragment
 * arguments, copies in translated fields for the activity's language, then sends three requests
 * carrying the device's latitude and longitude. Each request's callback stores its parsed response
 * and sets its own finished flag on the UI thread. build() runs only once all three flags are
 * true, turning the zone letter, evacuation status and cone value into the card's colours and
 * text. The refresh button clears the flags and sends the requests again, and the info button runs
 * the manifest feature named by the payload.
 */
package com.norvario.core.widget.views

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import android.widget.Toast
import androidx.cardview.widget.CardView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.PermissionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.WidgetPayload
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.ArcGisWidgetFeed
import com.norvario.core.widget.models.EvacuationResponseFeed
import com.norvario.core.widget.models.ForecastConeResponseFeed
import com.norvario.core.widget.models.ZoneResponseFeed
import com.norvario.core.widget.models.getEvacuationResponseFeed
import com.norvario.core.widget.models.getForecastConeResponseFeed
import com.norvario.core.widget.models.getZoneResponseFeed
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class ArcGisWidget : OCVFragment() {

    /**
     * These views are found by initializer() and stored under short keys that build() and
     * onClick() use. They are null until onViewInflated() runs, so safe-call reads made before
     * then do nothing.
     */
    private var cardViews: Map<String, CardView>? = null
    private var textViews: Map<String, TextView>? = null
    private var infoBtn: ImageButton? = null
    private var refreshBtn: ImageButton? = null
    /**
     * Each response callback sets its own flag, and makeAllCalls() clears all three. The callback
     * that finds all three true clears only its own flag and then calls build().
     */
    internal var zoneCallFinished = false
    internal var forecastCallFinished = false
    internal var evacCallFinished = false
    /**
     * These hold the latest parsed responses. build() reads whatever is stored here, and any field
     * left null falls back to the defaults in build().
     */
    internal var zoneResponse: ZoneResponseFeed? = null
    private var forecastConeResponse: ForecastConeResponseFeed? = null
    private var evacuationResponse: EvacuationResponseFeed? = null
    /**
     * Holds the payload after translation; onClick() reads its featureID.
     */
    private var feed: ArcGisWidgetFeed? = null
    /**
     * Kept as text because both values are sent as request properties. makeAllCalls() replaces
     * them each time it reads a location.
     */
    var latitude: String = "0.0"
    var longitude: String = "0.0"
    // Call addresses
    private val zoneCallAddress = "https://widget-api.example/prod/cone"
    private val forecastConeCallAddress = "https://widget-api.example/prod/evacZone"
    private val evacStatusCallAddress = "https://widget-api.example/prod/evacStatus"


    /**
     * The info button looks up featureID in the app manifest's features and runs that feature. An
     * exception from the casts, the !! asserts or the runner is logged, not thrown, so a missing
     * feature leaves the screen as it is.
     */
    override fun onClick(v: View?) {
        when(v?.id){
            R.id.info_tab_btn -> {
                feed?.featureID?.let {
                    try{
                        val feature = (this.mAct as ManifestActivity).parser.appManifest!!.features[it]
                        ManifestActionRunner.getInstance().runFeature((this.mAct as ManifestActivity).parser.appManifest!!, feature!!)
                    }catch (e: Exception){
                        Log.e(TAG, "onClick: Feature does not exist", e)
                    }
                }
            }
            // Placeholder text is shown first; build() overwrites both views once all three
            // responses have arrived.
            R.id.refresh_tab_btn -> {
                textViews?.get("zoneLetterTitle")?.text = "Loading"
                textViews?.get("zoneLetterAddress")?.text = "Please Wait"
                makeAllCalls()
            }
        }
    }

    override fun onViewInflated() {
        // Without arguments there is no payload or API key, so nothing is set up and no requests
        // are sent.
        if (arguments == null){
            return
        }
        // Views must be found before listeners are attached and before any callback can reach
        // build().
        initializer()
        val payloadString = arguments!!.get("payload") as String
        val activity = this.mAct as ManifestActivity
        val moshi = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
        val jsonAdapter : JsonAdapter<ArcGisWidgetFeed> = moshi.adapter(ArcGisWidgetFeed::class.java)
        // The !! makes a payload that parses to null throw here.
        val payload: WidgetPayload = jsonAdapter.fromJson(payloadString)!!
        val languageCode = activity.languageCode
        // Copy the non-empty translated values for the active language onto the payload
        if (languageCode != "en" && payload.translationObject?.containsKey(languageCode) == true) {
            try {
                val translation = payload.translationObject?.get(languageCode)
                translation?.javaClass?.declaredFields?.let { declaredFields ->
                    for (field in declaredFields) {
                        field.isAccessible = true
                        val value = field.get(translation)
                        if (value != null && field.name != "translation" && !(value is String && value == "")) {
                            field.set(payload, value)
                        }
                    }
                }
            } catch (e: Exception) {
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
        // The cast is needed because the parsed value was held in a WidgetPayload variable.
        feed = payload as ArcGisWidgetFeed


        infoBtn?.setOnClickListener(this)
        refreshBtn?.setOnClickListener(this)
        // The first load runs here, along the same path the refresh button uses.
        makeAllCalls()
    }

    /**
     * Fills the three cards from the stored responses. Each section starts from a default, and a
     * when on the zone string chooses the text and tint. Color.parseColor throws on a malformed
     * string, so every colour literal here must stay a valid hex colour.
     */
    internal fun build(){
        // A missing forecast response or evacZone falls back to a text that matches no branch. The
        // else case then shows N with the not-in-a-zone title.
        var zone = forecastConeResponse?.results?.evacZone?: "Currently not in a Zone"
        var zoneLetter = "A"
        var zoneLetterTitle = "Zone A"
        var zoneLetterBGColor = "#FF0000"
        var zoneLetterTextColor = "#FFFFFF"
        var cone: String

        when(zone){
            "A" -> {
                zoneLetter = "A"
                zoneLetterBGColor = "#FF0000"
                zoneLetterTextColor = "#FFFFFF"
                zoneLetterTitle = "Zone A"
            }
            "B" -> {
                zoneLetter = "B"
                zoneLetterBGColor = "#FFAA00"
                zoneLetterTextColor = "#FFFFFF"
                zoneLetterTitle = "Zone B"
            }
            "C" -> {
                zoneLetter = "C"
                zoneLetterTextColor = "#000000"
                zoneLetterBGColor = "#FFFF05"
                zoneLetterTitle = "Zone C"
            }
            "D" -> {
                zoneLetter = "D"
                zoneLetterBGColor = "#FF0000"
                zoneLetterTextColor = "#FFFFFF"
                zoneLetterTitle = "Zone D"
            }
            "E" -> {
                zoneLetter = "E"
                zoneLetterTextColor = "#FFFFFF"
                zoneLetterBGColor = "#AFA8F6"
                zoneLetterTitle = "Zone E"
            }
            "MobileHome" -> {
                zoneLetter = "M"
                zoneLetterTextColor = "#FFFFFF"
                zoneLetterBGColor = "#707070"
                zoneLetterTitle = "Mobile Home Parks"
            }
            else -> {
                zoneLetter = "N"
                zoneLetterBGColor = "#1A2F50"
                zoneLetterTextColor = "#FFFFFF"
                zoneLetterTitle = "Currently not in a Zone"
            }
        }
        textViews?.get("zoneLetterValue")?.text = zoneLetter
        textViews?.get("zoneLetterValue")?.setTextColor(Color.parseColor(zoneLetterTextColor))
        cardViews?.get("zoneLetter")?.background?.setTint(Color.parseColor(zoneLetterBGColor))
        textViews?.get("zoneLetterTitle")?.text = zoneLetterTitle
        // Evacuation
        var evacuation = "N/A"
        var evacuationBackground = "#B5E4BC"
        // For each listed zone, EVACUATE is set first and undone unless that zone's status field
        // is Yes or Partial; No, null or any other value reverts to N/A. Example: zone C with
        // status c Partial shows EVACUATE, while zone C with c null shows N/A. A zone outside the
        // list keeps the N/A default and never reads the evacuation response.
        when(zone){
            "A" -> {
                var isEvacuating = false
                evacuation = "EVACUATE"
                evacuationBackground = "#FFB1B1"
                when(evacuationResponse?.results?.evacStatus?.a){
                    "Yes" -> {
                        isEvacuating = true
                    }
                    "No" -> {
                        isEvacuating = false
                    }
                    "Partial" -> {
                        isEvacuating = true
                    }
                }
                if (!isEvacuating){
                    evacuation = "N/A"
                    evacuationBackground = "#B5E4BC"
                }
            }
            "B" -> {
                var isEvacuating = false
                evacuation = "EVACUATE"
                evacuationBackground = "#FFB1B1"
                when(evacuationResponse?.results?.evacStatus?.b){
                    "Yes" -> {
                        isEvacuating = true
                    }
                    "No" -> {
                        isEvacuating = false
                    }
                    "Partial" -> {
                        isEvacuating = true
                    }
                }
                if (!isEvacuating){
                    evacuation = "N/A"
                    evacuationBackground = "#B5E4BC"
                }
            }
            "C" -> {
                var isEvacuating = false
                evacuation = "EVACUATE"
                evacuationBackground = "#FFB1B1"
                when(evacuationResponse?.results?.evacStatus?.c){
                    "Yes" -> {
                        isEvacuating = true
                    }
                    "No" -> {
                        isEvacuating = false
                    }
                    "Partial" -> {
                        isEvacuating = true
                    }
                }
                if (!isEvacuating){
                    evacuation = "N/A"
                    evacuationBackground = "#B5E4BC"
                }
            }
            "D" -> {
                var isEvacuating = false
                evacuation = "EVACUATE"
                evacuationBackground = "#FFB1B1"
                when(evacuationResponse?.results?.evacStatus?.d){
                    "Yes" -> {
                        isEvacuating = true
                    }
                    "No" -> {
                        isEvacuating = false
                    }
                    "Partial" -> {
                        isEvacuating = true
                    }
                }
                if (!isEvacuating){
                    evacuation = "N/A"
                    evacuationBackground = "#B5E4BC"
                }
            }
            "E" -> {
                var isEvacuating = false
                evacuation = "EVACUATE"
                evacuationBackground = "#FFB1B1"
                when(evacuationResponse?.results?.evacStatus?.e){
                    "Yes" -> {
                        isEvacuating = true
                    }
                    "No" -> {
                        isEvacuating = false
                    }
                    "Partial" -> {
                        isEvacuating = true
                    }
                }
                if (!isEvacuating){
                    evacuation = "N/A"
                    evacuationBackground = "#B5E4BC"
                }
            }
            "MobileHome" -> {
                var isEvacuating = false
                evacuation = "EVACUATE"
                evacuationBackground = "#FFB1B1"
                when(evacuationResponse?.results?.evacStatus?.mobileHome){
                    "Yes" -> {
                        isEvacuating = true
                    }
                    "No" -> {
                        isEvacuating = false
                    }
                    "Partial" -> {
                        isEvacuating = true
                    }
                }
                if (!isEvacuating){
                    evacuation = "N/A"
                    evacuationBackground = "#B5E4BC"
                }
            }
        }

        textViews?.get("evacValue")?.text = evacuation
        cardViews?.get("evac")?.background?.setTint(Color.parseColor(evacuationBackground))
        // Forecast
        var forecastBackground = "#B5E4BC"
        cone = "N/A"
        // Only cone values 3 and 5 change this card. Any other value, or a null response, leaves
        // N/A with the default tint.
        when(zoneResponse?.results?.coneValue){
            3 -> {
                forecastBackground = "#FFB1B1"
                cone = "3-DAY"
            }
            5 -> {
                forecastBackground = "#FBDCC3"
                cone = "5-DAY"
            }
        }
        cardViews?.get("forecastZone")?.background?.setTint(Color.parseColor(forecastBackground))
        textViews?.get("forecastZoneValue")?.text = cone

        // A null address shows the boundary message, and the next check replaces an empty string
        // with No Address Available. The two steps must stay in this order for both cases to be
        // covered.
        textViews?.get("zoneLetterAddress")?.text = forecastConeResponse?.results?.address?: "Not in a Lakeside Property Boundary"
        if (forecastConeResponse?.results?.address == "") {
            textViews?.get("zoneLetterAddress")?.text = "No Address Available"
        }
        // The timestamp marks when the card was last built, not when the requests were sent.
        getLastRefreshedTimestamp()
    }

    /**
     * Clears all three flags so a refresh waits for a new set of responses. getLocation() is
     * called first and its return value is not used here. Requests are sent only if
     * requestLocationPermissions() returns true and getLatLon() returns a pair. A null pair shows
     * a toast and sends nothing, and the latitude and longitude keep their previous values.
     */
    private fun makeAllCalls(){
        evacCallFinished = false
        forecastCallFinished = false
        zoneCallFinished = false
        LocationCoordinator.getInstance().getLocation()
        if (PermissionCoordinator.getInstance().requestLocationPermissions()){
            val latLon = LocationCoordinator.getInstance().getLatLon()
            if (latLon != null){
                latitude = "${latLon.first}"
                longitude = "${latLon.second}"
                // All three requests receive this same list of latitude and longitude properties.
                val properties = arrayListOf<Pair<String, String>>()
                properties.add(Pair("latitude", latitude))
                properties.add(Pair("longitude", longitude))
                zoneCall(properties)
                forecastConeCall(properties)
                evacuationCall(properties)
            }else{
                Toast.makeText(this.context, "Couldn't get your location!", Toast.LENGTH_LONG).show()
            }
        }
    }

    private fun getLastRefreshedTimestamp(){
        // Locale.ENGLISH fixes the day and month names and the AM/PM marker whatever the device
        // language is. For example, Tuesday 5 March at 14:07 formats as Tue, March 5 at 2:07 PM.
        val sdf = SimpleDateFormat("EEE, MMMM d 'at' h:mm aa", Locale.ENGLISH)
        val currentDate = sdf.format(Date())
        val lastRefreshed = "Last Refreshed: $currentDate"
        textViews?.get("lastRefreshed")?.text = lastRefreshed
    }

    /**
     * Sends a GET with the location properties and the x-api-key value from the arguments as a
     * header; the cast throws if the arguments hold no string under that key. The response is
     * handled on the UI thread because build() touches views. A null body leaves the flag unset,
     * so build() cannot be reached from this call.
     */
    private fun evacuationCall(properties: ArrayList<Pair<String, String>>){
        APICoordinator.getInstance().GET(evacStatusCallAddress, object : ReturnDelegate<String>{
            override fun receive(value: String?) {
                mAct.runOnUiThread {
                    if (value != null){
                        evacuationResponse = getEvacuationResponseFeed(value)
                        evacCallFinished = true
                        if (zoneCallFinished && forecastCallFinished && evacCallFinished){
                            evacCallFinished = false
                            build()
                        }
                    }
                }
            }

            override fun error(error: String) {
                mAct.runOnUiThread {

                }
            }
        }, Pair("x-api-key", arguments!!.get("x-api-key") as String), properties, "")
    }

    /**
     * Works the same way as evacuationCall(), but stores forecastConeResponse, which build() reads
     * for the zone letter and the address.
     */
    private fun forecastConeCall(properties: ArrayList<Pair<String, String>>){
        APICoordinator.getInstance().GET(forecastConeCallAddress, object : ReturnDelegate<String>{
            override fun receive(value: String?) {
                mAct.runOnUiThread {
                    if (value != null){
                        forecastConeResponse = getForecastConeResponseFeed(value)
                        forecastCallFinished = true
                        if (zoneCallFinished && forecastCallFinished && evacCallFinished){
                            forecastCallFinished = false
                            build()
                        }
                    }
                }
            }

            override fun error(error: String) {
                mAct.runOnUiThread {

                }
            }
        }, Pair("x-api-key", arguments!!.get("x-api-key") as String), properties, "")
    }

    /**
     * Works the same way as evacuationCall(), but stores zoneResponse, whose coneValue chooses the
     * forecast card's text and tint.
     */
    private fun zoneCall(properties: ArrayList<Pair<String, String>>){
        APICoordinator.getInstance().GET(zoneCallAddress, object : ReturnDelegate<String>{
            override fun receive(value: String?) {
                mAct.runOnUiThread {
                    if (value != null){
                        zoneResponse = getZoneResponseFeed(value)
                        zoneCallFinished = true
                        if (zoneCallFinished && forecastCallFinished && evacCallFinished){
                            zoneCallFinished = false
                            build()
                        }
                    }
                }
            }

            override fun error(error: String) {
                mAct.runOnUiThread {

                }
            }
        }, Pair("x-api-key", arguments!!.get("x-api-key") as String), properties, "")
    }

    /**
     * Each !! throws if the inflated layout lacks that view, so these keys must match the ones
     * read in build() and onClick(). The two buttons are looked up without !! and may stay null,
     * in which case no click listener is attached.
     */
    private fun initializer(){
        cardViews = mutableMapOf(
            "zoneLetter" to this.findViewById(R.id.zoneLetterValueCard)!!,
            "forecastZone" to this.findViewById(R.id.forecastZoneValueCard)!!,
            "evac" to this.findViewById(R.id.evacValueCard)!!
        )
        textViews = mutableMapOf(
            "zoneLetterValue" to this.findViewById(R.id.zoneLetterValue)!!,
            "zoneLetterTitle" to this.findViewById(R.id.zoneLetterTitle)!!,
            "zoneLetterAddress" to this.findViewById(R.id.zoneLetterAddress)!!,
            "forecastZoneValue" to this.findViewById(R.id.forecastZoneValue)!!,
            "evacValue" to this.findViewById(R.id.evacValue)!!,
            "lastRefreshed" to this.findViewById(R.id.lastRefreshed)!!
        )
        infoBtn = this.findViewById(R.id.info_tab_btn)
        refreshBtn = this.findViewById(R.id.refresh_tab_btn)
    }

    /**
     * Sets the layout whose views initializer() looks up.
     */
    override fun setLayoutID() {
        layoutID = R.layout.arcgis_widget_layout
    }

    companion object{
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment = ArcGisWidget()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /**
     * Log tag prefix used by onClick().
     */
    private val TAG = "ArcGisWidget - "

}
