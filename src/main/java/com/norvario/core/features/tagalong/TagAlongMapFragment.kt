/*
 * userView is read once in onViewInflated and decides what the fragment does. For SELF,
 * startSession creates a Trip and listens for fixes. Each new fix becomes a DroppedPin that is
 * appended, written to the file by saveTrip, posted by sendPin and redrawn, and onDestroy closes
 * the session. For ELSE, the refreshSession runnable polls through TagAlongParser between onResume
 * and onPause. Polling stops when the session is missing or closed. showTrip is the one place that
 * replaces trip and refreshes the text, list and map. drawTrip does nothing until onMapReady
 * supplies gMap, because the map arrives asynchronously.
 */
package com.norvario.core.features.tagalong

import android.content.Context
import android.os.BatteryManager
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.CameraUpdateFactory
import com.google.android.gms.maps.GoogleMap
import com.google.android.gms.maps.MapView
import com.google.android.gms.maps.OnMapReadyCallback
import com.google.android.gms.maps.model.LatLng
import com.google.android.gms.maps.model.LatLngBounds
import com.google.android.gms.maps.model.MarkerOptions
import com.google.android.gms.maps.model.PolylineOptions
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.LocationUpdateDelegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import org.json.JSONObject
import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream
import java.io.ObjectInputStream
import java.io.ObjectOutputStream
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.UUID
import java.util.Vector

/**
 * Map of one tag-along session, drawn as numbered pins joined by a line, with the pins listed
 * below the map. The "userView" argument says whose session it is:
 * SELF starts a new session that drops a pin at each location update, saves it to tagAlong.txt
 * and sends each pin to the session server until the screen is closed;
 * ELSE follows someone else's session ("sessionId") from the server, refreshed while it is open;
 * PREVIOUS shows a saved trip ("currTrip").
 */
class TagAlongMapFragment : OCVFragment(), OnMapReadyCallback, LocationUpdateDelegate {

    private var map: MapView? = null
    /**
     * Null until onMapReady, so a showTrip before then only updates the text and list.
     */
    private var gMap: GoogleMap? = null
    private lateinit var tvSessionInfo: TextView
    private lateinit var pinsAdapter: DroppedPinsAdapter

    // DroppedPinsAdapter reorders the list it holds (newest first), so it gets its own copy and
    // the trip keeps its pins in the order they were dropped.
    private val adapterPins: MutableList<DroppedPin> = ArrayList()

    /**
     * The trip on screen; for SELF it is also the live session that new pins are appended to.
     */
    private var trip: Trip? = null
    private var userView: UserView = UserView.PREVIOUS
    /**
     * Sent with every pin as "started", in seconds, so the server can tell which session start a
     * point belongs to.
     */
    private var sessionStart: Date = Date()

    private val refreshHandler = Handler(Looper.getMainLooper())
    /**
     * The runnable re-posts itself after each load, making a 30-second polling chain;
     * removeCallbacks anywhere breaks that chain.
     */
    private val refreshSession = object : Runnable {
        override fun run() {
            loadSession()
            refreshHandler.postDelayed(this, REFRESH_INTERVAL_MS)
        }
    }

    override fun setLayoutID() {
        layoutID = R.layout.tag_along_map_frag
    }

    override fun onViewInflated() {
        map = findViewById(R.id.tagAlongMapView)
        tvSessionInfo = findViewById(R.id.tvSessionInfo)

        pinsAdapter = DroppedPinsAdapter(adapterPins)
        findViewById<RecyclerView>(R.id.rvDroppedPins).apply {
            layoutManager = LinearLayoutManager(context)
            adapter = pinsAdapter
        }

        // MapView needs its own onCreate before the lifecycle calls forwarded below.
        map?.onCreate(null)

        // A missing userView means PREVIOUS, which requires a Trip under "currTrip".
        userView = arguments["userView"] as UserView? ?: UserView.PREVIOUS
        when (userView) {
            UserView.SELF -> startSession()
            UserView.ELSE -> tvSessionInfo.text = "Loading session " + arguments["sessionId"] + "..."
            UserView.PREVIOUS -> showTrip(arguments["currTrip"] as Trip)
        }
    }

    override fun onStart() {
        super.onStart()
        map?.onStart()
    }

    override fun onResume() {
        super.onResume()
        map?.onResume()
        // onMapReady runs after each resume and redraws the current trip.
        map?.getMapAsync(this)
        // Someone else's session is fetched now and again every interval while the screen shows.
        if (userView == UserView.ELSE) {
            // Removing before posting keeps repeated resumes from starting a second polling chain.
            refreshHandler.removeCallbacks(refreshSession)
            refreshHandler.post(refreshSession)
        }
    }

    override fun onPause() {
        super.onPause()
        map?.onPause()
        // Polling stops while the screen is paused and starts again on the next onResume.
        refreshHandler.removeCallbacks(refreshSession)
    }

    override fun onStop() {
        super.onStop()
        map?.onStop()
    }

    override fun onLowMemory() {
        super.onLowMemory()
        map?.onLowMemory()
    }

    override fun onDestroy() {
        // Leaving the screen ends the user's own session.
        if (userView == UserView.SELF) {
            // The session is closed before the MapView is destroyed, and only the user's own
            // session is closed.
            endSession()
        }
        refreshHandler.removeCallbacks(refreshSession)
        map?.onDestroy()
        super.onDestroy()
    }

    override fun onMapReady(googleMap: GoogleMap) {
        gMap = googleMap
        // The toolbar is turned off so tapping a marker doesn't show buttons that leave the app.
        gMap!!.uiSettings.isMapToolbarEnabled = false
        drawTrip()
    }

    override fun onClick(view: View?) {
    }

    // Own session

    private fun startSession() {
        sessionStart = Date()
        // The id is the first 8 hex characters of a random UUID, uppercased; for example,
        // 3f2a9c1e-... gives 3F2A9C1E.
        val sessionID = UUID.randomUUID().toString().substring(0, 8).uppercase(Locale.ENGLISH)
        // date is Date.toString() and time is java.sql.Time's HH:mm:ss text; the session starts
        // open with no pins.
        trip = Trip(sessionStart.toString(), java.sql.Time(sessionStart.time).toString(), sessionID, ArrayList(), false)
        // Saved from its first pin on: a saved trip always has a last pin (TripsAdapter's share
        // check reads it).
        showTrip(trip!!)

        // Registered for every update (addLocationDelegate would hand over one saved fix only).
        LocationCoordinator.getInstance().addLocationUpdateDelegate(this)
        // Asks for a first fix right away, so the first pin doesn't wait for the next update.
        LocationCoordinator.getInstance().getLocation()
    }

    override fun onLocationChanged(lat: Double, lon: Double) {
        val current = trip ?: return
        // The coordinator hands a GPS fix over twice (its GPS and passive listeners both get it):
        // the same fix again is no new pin.
        if (current.closed || current.pins.lastOrNull()?.let { it.lat == lat && it.long == lon } == true) {
            return
        }
        val pin = DroppedPin(lat, lon, Date(), batteryPercent())
        current.pins.add(pin)
        // time follows the last pin, so a trip saved while still open shows when it was last
        // updated.
        current.time = java.sql.Time(pin.date.time).toString()
        // The pin is saved before it is posted, so the file keeps it even if the server call
        // fails.
        saveTrip(current)
        sendPin(current, pin)
        showTrip(current)
    }

    override fun onLocationNotFound() {
        mAct.displayToast("Can't access your current location.")
    }

    private fun endSession() {
        val current = trip ?: return
        // The delegate is unregistered first, so no fix can add a pin to the closed trip.
        LocationCoordinator.getInstance().removeDelegate(this)
        current.closed = true
        current.time = java.sql.Time(Date().time).toString()
        // A session that never got a pin is kept out of the saved list.
        if (current.pins.isNotEmpty()) {
            saveTrip(current)
        }
        val sessionURL = SESSION_URL + URLEncoder.encode(current.sessionID, "UTF-8")
        // The close is posted even when there are no pins; "ends" is the close time in seconds.
        NetworkCoordinator.getInstance().runAsync(null, Delegate { post("$sessionURL/close", JSONObject().put("ends", Date().time / 1000)) }, null)
    }

    private fun sendPin(current: Trip, pin: DroppedPin) {
        // Same keys and units (seconds) as the session feed that TagAlongParser reads.
        val body = JSONObject()
            .put("started", sessionStart.time / 1000)
            .put("latitude", pin.lat)
            .put("longitude", pin.long)
            .put("timestamp", pin.date.time / 1000)
            .put("battery", pin.batteryPercent)
        val sessionURL = SESSION_URL + URLEncoder.encode(current.sessionID, "UTF-8")
        // post blocks until the server answers, so it is passed to NetworkCoordinator.runAsync
        // instead of being called here.
        NetworkCoordinator.getInstance().runAsync(null, Delegate { post("$sessionURL/points", body) }, null)
    }

    /**
     * Never throws. Failures and status codes of 400 or more are only logged, with no retry.
     */
    private fun post(url: String, body: JSONObject) {
        try {
            val connection = URL(url).openConnection() as HttpURLConnection
            connection.requestMethod = "POST"
            connection.doOutput = true
            connection.setRequestProperty("Content-Type", "application/json")
            connection.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            // Reading responseCode waits for the server's reply, which is where a failed request
            // surfaces.
            val code = connection.responseCode
            if (code >= 400) {
                OCVLog.d("OCV - Network Error", "Tag Along: POST $url returned $code")
            }
            connection.disconnect()
        } catch (e: Exception) {
            OCVLog.d("OCV - Network Error", "Tag Along: POST $url failed: " + e.message)
        }
    }

    private fun batteryPercent(): Int {
        val batteryManager = mAct.getSystemService(Context.BATTERY_SERVICE) as BatteryManager
        return batteryManager.getIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY)
    }

    /**
     * Puts the trip into the saved list that TagAlongTripsFragment reads, replacing the entry
     * with the same session id.
     */
    @Suppress("UNCHECKED_CAST")
    private fun saveTrip(current: Trip) {
        // The whole saved list is read and rewritten on every pin.
        val file = File(mAct.filesDir.path + "/tagAlong.txt")
        val trips: MutableList<Trip> = if (file.exists()) {
            try {
                ObjectInputStream(FileInputStream(file)).use { it.readObject() as MutableList<Trip> }
            } catch (e: Exception) {
                // An unreadable file is treated as empty, so the write below leaves only this trip
                // in the file.
                OCVLog.d("OCV - Caching Error", "Couldn't read tagAlong.txt: " + e.message)
                ArrayList()
            }
        } else {
            ArrayList()
        }
        // The entry is matched by sessionID, so each pin rewrites the same entry instead of adding
        // a new one.
        val index = trips.indexOfFirst { it.sessionID == current.sessionID }
        if (index >= 0) {
            trips[index] = current
        } else {
            trips.add(current)
        }
        try {
            ObjectOutputStream(FileOutputStream(file)).use { it.writeObject(trips) }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error", "Couldn't write tagAlong.txt: " + e.message)
        }
    }

    // Someone else's session

    private fun loadSession() {
        // A missing id becomes an empty string, which is still appended to SESSION_URL.
        val sessionId = arguments["sessionId"] as String? ?: ""
        TagAlongParser.parse(null, null, object : ReturnDelegate<Vector<Trip>> {
            override fun receive(value: Vector<Trip>?) {
                // Polling stops when nothing is found; the message stays until the screen is
                // reopened.
                if (value.isNullOrEmpty()) {
                    tvSessionInfo.text = "No session found with the ID \"$sessionId\"."
                    refreshHandler.removeCallbacks(refreshSession)
                    return
                }
                // Only the first parsed trip is shown.
                showTrip(value[0])
                // A closed session gets no more pins.
                if (value[0].closed) {
                    refreshHandler.removeCallbacks(refreshSession)
                }
            }
        }, SESSION_URL + URLEncoder.encode(sessionId, "UTF-8"))
    }

    // Drawing

    private fun showTrip(shown: Trip) {
        trip = shown
        val status = if (shown.closed) "ended" else "active"
        // For example, "Session ID: 3F2A9C1E (active)", the start date, then "4 pins".
        tvSessionInfo.text = "Session ID: ${shown.sessionID} ($status)\nStarted: ${shown.date}\n${shown.pins.size} pins"
        // The pins are copied into adapterPins rather than handing the adapter shown.pins, so the
        // adapter's reordering never touches the trip.
        adapterPins.clear()
        adapterPins.addAll(shown.pins)
        pinsAdapter.notifyDataSetChanged()
        drawTrip()
    }

    private fun drawTrip() {
        val googleMap = gMap ?: return
        val pins = trip?.pins ?: return
        // Old markers and the line are cleared, and every pin is redrawn from scratch on each
        // call.
        googleMap.clear()
        if (pins.isEmpty()) {
            return
        }
        val format = SimpleDateFormat("MM/dd HH:mm", Locale.ENGLISH)
        val line = PolylineOptions().color(mAct.appColor).width(8f)
        val bounds = LatLngBounds.Builder()
        pins.forEachIndexed { index, pin ->
            val position = LatLng(pin.lat, pin.long)
            googleMap.addMarker(
                MarkerOptions()
                    .position(position)
                    .title("Pin ${index + 1}")
                    .snippet(format.format(pin.date) + " - ${pin.batteryPercent}% Battery")
            )
            line.add(position)
            bounds.include(position)
        }
        googleMap.addPolyline(line)
        val last = pins[pins.size - 1]
        // A single pin gives zero-size bounds, so the camera centres on it at zoom 15 instead.
        // Several pins are fitted with 100 px padding.
        if (pins.size == 1) {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(LatLng(last.lat, last.long), 15f))
        } else {
            googleMap.moveCamera(CameraUpdateFactory.newLatLngBounds(bounds.build(), 100))
        }
    }

    companion object {
        /** Session server: GET <id> answers the feed TagAlongParser reads; POST <id>/points and <id>/close update it. */
        const val SESSION_URL = "https://tagalong.api.appvendor.example/prod/session/"
        /**
         * The poll interval for someone else's session: 30 seconds.
         */
        private const val REFRESH_INTERVAL_MS = 30_000L

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val ret = TagAlongMapFragment()
            ret.setCoordinatorAct(activity)
            val bundle = Bundle()
            // Arguments travel as one serializable OCVArgs under the "args" key.
            bundle.putSerializable("args", args)
            ret.setArguments(bundle)
            return ret
        }
    }
}
