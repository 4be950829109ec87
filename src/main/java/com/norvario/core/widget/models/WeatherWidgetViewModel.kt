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
 * Holds the daily forecast shown by the weather widget. The forecast is asked for the device
 * location when the weather screen was set to local weather and a fix is known, and for the app's
 * default location otherwise; the temperature unit is the one chosen on the weather settings.
 */
class WeatherWidgetViewModel(val mAct : CoordinatorActivity) : ViewModel() {

    private val dailyRoute = "https://weather.api.example/prod/forecastDaily"
    private val TAG = "WeatherWidgetViewModel - "

    // Data holder for the daily forecast; empty until the first answer arrives
    private val _weatherDailyFeed = MutableStateFlow(WeatherDailyFeed(null))

    val weatherDailyFeed: StateFlow<WeatherDailyFeed> get() = _weatherDailyFeed

    /**
     * Reads the cached temperature unit into [units] and asks for the daily forecast again; when
     * it arrives the feed is replaced and [lastUpdated] gets the time of the answer.
     */
    fun refreshViewModelDaily(lastUpdated: MutableState<String>, units: MutableState<TemperatureUnits>) {
        val transactionCoordinator = TransactionCoordinator.getInstance()
        // Fahrenheit when the weather settings were never saved
        units.value = transactionCoordinator.load<TemperatureUnits>("Weather", "Temperature") ?: TemperatureUnits.FAHRENHEIT

        val isUsingLocal = transactionCoordinator.load<Boolean>("weather_location", "isUsingLocal") ?: false
        val latLon = LocationCoordinator.getInstance().getLatLon()
        val params = ArrayList<Pair<String, String>>()
        if (isUsingLocal && latLon != null) {
            params.add(Pair("latitude", "${latLon.first}"))
            params.add(Pair("longitude", "${latLon.second}"))
        } else {
            params.add(Pair("latitude", "${APICoordinator.getInstance().lat}"))
            params.add(Pair("longitude", "${APICoordinator.getInstance().lon}"))
        }

        APICoordinator.getInstance().GET(dailyRoute, object : ReturnDelegate<String> {
            override fun receive(value: String?) {
                if (value == null) {
                    error("No content")
                    return
                }
                val feed = try {
                    getDailyFeed(value)
                } catch (e: Exception) {
                    error("$e")
                    return
                }
                val time = SimpleDateFormat("h:mm aa", Locale.ENGLISH).format(Date())
                mAct.runOnUiThread {
                    _weatherDailyFeed.value = feed
                    lastUpdated.value = "Last updated $time"
                }
            }

            override fun error(error: String) {
                // The widget keeps the forecast it already shows
                Log.d(TAG, "refreshViewModelDaily - error: $error")
            }
        }, Pair("x-api-key", mAct.resources.getString(R.string.aws_api_key)), params, "")
    }

    private fun getDailyFeed(json: String): WeatherDailyFeed {
        val moshi = Moshi.Builder()
            .add(StringArrayListMoshiAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
        return moshi.adapter(WeatherDailyFeed::class.java).fromJson(json)!!
    }
}
