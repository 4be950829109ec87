/*
 * Fetches the daily and hourly forecasts and publishes them through read-only StateFlows that the
 * widgets collect. Both public refresh calls share one private routine. It first writes the saved
 * temperature unit into the caller's state, then picks the coordinates and sends a GET with an API
 * key header. It parses the answer in the callback, and on the UI thread it gives the result to a
 * function that either stores the feed or returns a message. A failure at any step is only logged,
 * so the flows keep their last value.
 */
package com.norvario.core.widget.models

import android.util.Log
import android.util.Pair

import androidx.compose.runtime.MutableState
import androidx.lifecycle.ViewModel

import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.LocationCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.features.weather.TemperatureUnits
import com.norvario.core.models.WeatherDailyFeed
import com.norvario.core.models.WeatherHourlyFeed
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * Holds the forecasts shown by the weather widgets: the daily one and the hourly one. A forecast is
 * asked for the device location when the weather screen was set to local weather and a fix is
 * known, and for the app's default location otherwise; the temperature unit is the one chosen on
 * the weather settings.
 */
class WeatherWidgetViewModel(val mAct : CoordinatorActivity) : ViewModel() {

    private val dailyRoute = "https://weather.api.example/prod/forecastDaily"
    private val hourlyRoute = "https://weather.api.example/prod/forecastHourly"
    private val TAG = "WeatherWidgetViewModel - "

    // Data holders for the forecasts; empty until the first answer arrives
    private val _weatherDailyFeed = MutableStateFlow(WeatherDailyFeed(null))
    private val _weatherHourlyFeed = MutableStateFlow(WeatherHourlyFeed(null))

    /**
     * Exposed as StateFlow so that only this class can replace the feeds.
     */
    val weatherDailyFeed: StateFlow<WeatherDailyFeed> get() = _weatherDailyFeed
    val weatherHourlyFeed: StateFlow<WeatherHourlyFeed> get() = _weatherHourlyFeed

    /**
     * Reads the cached temperature unit into [units] and asks for the daily forecast again; when
     * it arrives the feed is replaced and [lastUpdated] gets the time of the answer.
     */
    fun refreshViewModelDaily(lastUpdated: MutableState<String>, units: MutableState<TemperatureUnits>) {
        refresh(dailyRoute, WeatherDailyFeed::class.java, lastUpdated, units) { feed ->
            _weatherDailyFeed.value = feed
            // Returning null means the daily feed is always accepted, so the "Last updated" stamp
            // is always refreshed for it.
            null
        }
    }

    /**
     * The same for the hourly forecast; an answer with a message (the service could not answer)
     * leaves the widget with what it shows.
     */
    fun refreshViewModelHourly(lastUpdated: MutableState<String>, units: MutableState<TemperatureUnits>) {
        refresh(hourlyRoute, WeatherHourlyFeed::class.java, lastUpdated, units) { feed ->
            feed.message ?: run {
                _weatherHourlyFeed.value = feed
                null
            }
        }
    }

    /**
     * Asks [route] for a forecast of type [type] and, on the UI thread, hands it to [show], which
     * returns an error message instead of showing it, or null.
     */
    private fun <T> refresh(route: String, type: Class<T>, lastUpdated: MutableState<String>, units: MutableState<TemperatureUnits>, show: (T) -> String?) {
        val transactionCoordinator = TransactionCoordinator.getInstance()
        // Fahrenheit when the weather settings were never saved
        units.value = transactionCoordinator.load<TemperatureUnits>("Weather", "Temperature") ?: TemperatureUnits.FAHRENHEIT

        val isUsingLocal = transactionCoordinator.load<Boolean>("weather_location", "isUsingLocal") ?: false
        val latLon = LocationCoordinator.getInstance().getLatLon()
        val params = ArrayList<Pair<String, String>>()
        // Device coordinates go out only when the setting is on and LocationCoordinator has a fix.
        // Otherwise APICoordinator's own lat and lon are sent. The query always carries latitude
        // first, then longitude.
        if (isUsingLocal && latLon != null) {
            params.add(Pair("latitude", "${latLon.first}"))
            params.add(Pair("longitude", "${latLon.second}"))
        } else {
            params.add(Pair("latitude", "${APICoordinator.getInstance().lat}"))
            params.add(Pair("longitude", "${APICoordinator.getInstance().lon}"))
        }

        APICoordinator.getInstance().GET(route, object : ReturnDelegate<String> {
            override fun receive(value: String?) {
                // This error() is the anonymous object's own member, which Kotlin resolves before
                // the throwing top-level error(), so it logs and returns instead of throwing.
                if (value == null) {
                    error("No content")
                    return
                }
                // The !! turns a JSON null body into an exception, so it and any parse failure end
                // in the same catch and log.
                val feed = try {
                    Moshi.Builder()
                        .add(StringArrayListMoshiAdapter())
                        .add(KotlinJsonAdapterFactory())
                        .build()
                        .adapter(type).fromJson(value)!!
                } catch (e: Exception) {
                    error("$e")
                    return
                }
                // Taken when the answer arrives, in English whatever the device locale, e.g. "3:07
                // PM", which becomes "Last updated 3:07 PM".
                val time = SimpleDateFormat("h:mm aa", Locale.ENGLISH).format(Date())
                // Feeds and Compose state are changed only on the UI thread. When show returns a
                // message, error() runs, and since its Unit result is non-null the elvis branch is
                // skipped, so the stamp stays as it was.
                mAct.runOnUiThread {
                    // The widget keeps the forecast it already shows when this one is refused
                    show(feed)?.let { error(it) } ?: run { lastUpdated.value = "Last updated $time" }
                }
            }

            override fun error(error: String) {
                // The widget keeps the forecast it already shows
                Log.d(TAG, "refresh $route - error: $error")
            }
        }, Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)), params, "")
    }
}
