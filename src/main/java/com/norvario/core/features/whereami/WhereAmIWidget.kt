/*
 * Shows the device's position on a widget page and keeps it current. onViewInflated parses the
 * JSON payload, overlays the translation for the activity's language, styles the views and
 * registers the page with LocationCoordinator. The coordinator then calls onLocationChanged for
 * each fix and onLocationNotFound when none comes. Each fix writes the coordinates at once and
 * fetches a street address on a NetworkCoordinator background task, and onDestroy ends the
 * registration.
 */
package com.norvario.core.features.whereami

import android.graphics.Color
import android.location.Geocoder
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.LinearLayout
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.WidgetPayload
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.LocationUpdateDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.WhereAmIWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Field
import java.util.Locale

/**
 * Widget page that shows where the device is: the street address of the current fix (looked up
 * with the platform geocoder) and its coordinates, kept up to date while the page exists.
 */
class WhereAmIWidget : OCVFragment(), LocationUpdateDelegate {
    //Views
    private var rootLayout: LinearLayout? = null
    private var titleTV: TextView? = null
    private var addressTV: TextView? = null
    private var coordinatesTV: TextView? = null
    private val TAG = "WhereAmIWidget - "

    /**
     * Without arguments the page keeps its layout texts and never registers for fixes.
     */
    override fun onViewInflated() {
        //Checks
        if (arguments == null) return
        //GetJson
        val json = arguments?.get("payload") as String
        val activity = mAct as ManifestActivity
        // The JSON is parsed as WhereAmIWidgetFeed and held as WidgetPayload, so the cast back
        // further down always matches.
        val payload: WidgetPayload = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(WhereAmIWidgetFeed::class.java).fromJson(json)!!
        //Apply the translation for the current language
        val languageCode = activity.languageCode
        // Translation runs only for a language other than English that translationObject has a key
        // for, e.g. "es".
        if (languageCode != "en" && payload.translationObject?.containsKey(languageCode) == true) {
            try {
                val translation = payload.translationObject?.get(languageCode)
                // Copying goes by field name: each field the translation's class declares is read
                // from the translation and written onto the payload.
                val fields: Array<Field>? = translation?.javaClass?.declaredFields
                if (fields != null) {
                    //Copy every non-empty translated value onto the payload
                    for (field in fields) {
                        field.isAccessible = true
                        val value = field.get(translation)
                        // Nulls, empty strings and the field named translation are skipped, so
                        // blank translated fields keep the base text.
                        if (value != null && field.name != "translation" && !(value is String && value == "")) {
                            field.set(payload, value)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failure stops the copying there; fields already copied stay translated.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
        //Init the views
        val widgetFeed = payload as WhereAmIWidgetFeed
        rootLayout = findViewById(R.id.where_am_i_widget_root)
        titleTV = findViewById(R.id.where_am_i_widget_title)
        addressTV = findViewById(R.id.where_am_i_widget_address)
        coordinatesTV = findViewById(R.id.where_am_i_widget_coordinates)

        // A null or empty title falls back to the default heading.
        titleTV?.text = if (widgetFeed.title.isNullOrEmpty()) "Where Am I?" else widgetFeed.title
        addressTV?.text = "Finding your location..."
        coordinatesTV?.text = ""

        try {
            // parseColor throws on a malformed hex, and the shared try means a bad bgHex also
            // skips the text colours.
            if (!widgetFeed.bgHex.isNullOrEmpty()) rootLayout?.setBackgroundColor(Color.parseColor(widgetFeed.bgHex))
            if (!widgetFeed.textHex.isNullOrEmpty()) {
                val textColor = Color.parseColor(widgetFeed.textHex)
                titleTV?.setTextColor(textColor)
                addressTV?.setTextColor(textColor)
                coordinatesTV?.setTextColor(textColor)
            }
        } catch (e: Exception) {
            Log.d(TAG, "onViewInflated: $e")
        }

        //A saved fix comes back at once, later fixes as the device moves
        LocationCoordinator.getInstance().addLocationDelegate(this)
    }

    /**
     * Coordinates show five decimals in English format on the UI thread, e.g. 51.5074, -0.1278
     * gives "51.50740, -0.12780".
     */
    override fun onLocationChanged(lat: Double, lon: Double) {
        mAct.runOnUiThread {
            coordinatesTV?.text = String.format(Locale.ENGLISH, "%.5f, %.5f", lat, lon)
        }
        //The geocoder may go to the network, so the address is looked up off the main thread
        var address: String? = null
        // address is written by the background delegate and read by the completion delegate after
        // it; a geocoder error, an empty result or a missing line all end as "Address not
        // available".
        NetworkCoordinator.getInstance().runAsync(null, Delegate {
            address = try {
                @Suppress("DEPRECATION")
                Geocoder(mAct, Locale.getDefault()).getFromLocation(lat, lon, 1)?.firstOrNull()?.getAddressLine(0)
            } catch (e: Exception) {
                Log.d(TAG, "onLocationChanged: $e")
                null
            }
        }, Delegate {
            addressTV?.text = address ?: "Address not available"
        })
    }

    /**
     * Only the address line changes; coordinates from an earlier fix stay shown.
     */
    override fun onLocationNotFound() {
        mAct.runOnUiThread {
            addressTV?.text = "Your location could not be found"
        }
    }

    /**
     * The page stops listening for fixes when it is destroyed (the pager drops pages that are far
     * from the one shown).
     */
    override fun onDestroy() {
        LocationCoordinator.getInstance().removeDelegate(this)
        super.onDestroy()
    }

    override fun onClick(v: View?) {
    }

    override fun setLayoutID() {
        layoutID = R.layout.where_am_i_widget_layout
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WhereAmIWidget().apply {
                setCoordinatorAct(activity)
                setArguments(Bundle().apply { putSerializable("args", args) })
            }
            return fragment
        }
    }
}
