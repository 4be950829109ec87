/*
 * Shows today's high and low and the next few hourly readings in one scrolling Compose column. The
 * two feeds are Compose state. onCreateView seeds them from the arguments only while both are
 * empty, and updateFeed can replace them later, which redraws the column in place. Temperatures
 * are formatted in the unit taken from the arguments.
 */
package com.norvario.core.features.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.models.WeatherHourlyItem
import com.norvario.core.models.WeatherItem
import com.norvario.core.utility.OCVArgs

/**
 * The "Current" tab of the weather screen: today's forecast (the first day of "dailyFeed") and the
 * next hours (the start of "hourlyFeed") in the chosen unit ("temperatureUnits").
 */
class WeatherCurrent : OCVFragment() {

    /**
     * Both lists start empty. A null passed to updateFeed is stored as an empty list, so the
     * drawing code never sees null.
     */
    private val hourly = mutableStateOf<List<WeatherHourlyItem>>(emptyList())
    private val daily = mutableStateOf<List<WeatherItem>>(emptyList())

    companion object {
        /** Hours listed under today's forecast. */
        private const val NEXT_HOURS = 6

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WeatherCurrent()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /** Shows newly downloaded feeds. */
    fun updateFeed(hourlyFeed: List<WeatherHourlyItem>?, dailyFeed: List<WeatherItem>?) {
        hourly.value = hourlyFeed ?: emptyList()
        daily.value = dailyFeed ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The arguments seed the feeds only while both are still empty. Feeds pushed through
        // updateFeed before the view is rebuilt are therefore not replaced by the older argument
        // lists.
        @Suppress("UNCHECKED_CAST")
        if (hourly.value.isEmpty() && daily.value.isEmpty())
            updateFeed(arguments["hourlyFeed"] as List<WeatherHourlyItem>?, arguments["dailyFeed"] as List<WeatherItem>?)
        // Without a "temperatureUnits" argument, Fahrenheit is used.
        val units = arguments["temperatureUnits"] as TemperatureUnits? ?: TemperatureUnits.FAHRENHEIT
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                Column(modifier = Modifier.verticalScroll(rememberScrollState())) {
                    // The first daily entry is taken as today. When the daily feed is empty, the
                    // whole Today block is skipped.
                    daily.value.firstOrNull()?.let { today ->
                        Column(modifier = Modifier
                            .fillMaxWidth()
                            .padding(16.dp)) {
                            Text("Today", fontWeight = FontWeight.Bold, fontSize = 18.sp)
                            Text(today.title ?: "", fontSize = 16.sp)
                            // Gives for example "High 72°F, low 55°F". A missing reading shows as
                            // "N/A°F".
                            Text(
                                "High " + formatTemperature(today.maxTempF, today.maxTempC, units) +
                                        ", low " + formatTemperature(today.minTempF, today.minTempC, units),
                                fontSize = 16.sp
                            )
                        }
                    }
                    // Shows at most NEXT_HOURS entries from the start of the feed, in feed order,
                    // so a three-hour feed gives three rows. The label is the hour with an AM/PM
                    // marker.
                    hourly.value.take(NEXT_HOURS).forEach { hour ->
                        WeatherRow(
                            formatTimestamp(hour.timestamp, "h a"),
                            hour.title ?: "",
                            formatTemperature(hour.tempF, hour.tempC, units)
                        )
                    }
                }
            }
        }
    }

    /**
     * The view comes from onCreateView, so these base-class hooks stay empty.
     */
    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}
}
