/*
 * Lists the hourly forecast in a lazy Compose column, one WeatherRow per hour with its time,
 * conditions, temperature and feels-like temperature. The list is Compose state: it is seeded from
 * the "feed" argument while empty and replaced through updateFeed, which redraws the rows in
 * place.
 */
package com.norvario.core.features.weather

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.models.WeatherHourlyItem
import com.norvario.core.utility.OCVArgs

/**
 * The "Hourly" tab of the weather screen: each hour of the hourly feed ("feed") with its
 * conditions, temperature and feels-like temperature in the chosen unit ("temperatureUnits").
 */
class WeatherHourly : OCVFragment() {

    /**
     * Starts empty. A null feed is stored as an empty list, which draws no rows.
     */
    private val feed = mutableStateOf<List<WeatherHourlyItem>>(emptyList())

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WeatherHourly()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /** Shows a newly downloaded hourly feed. */
    fun updateFeed(hourlyFeed: List<WeatherHourlyItem>?) {
        feed.value = hourlyFeed ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The list is seeded from the arguments only while it is empty, so a feed already given to
        // updateFeed is not replaced when the view is rebuilt.
        @Suppress("UNCHECKED_CAST")
        if (feed.value.isEmpty()) updateFeed(arguments["feed"] as List<WeatherHourlyItem>?)
        // Without a "temperatureUnits" argument, Fahrenheit is used.
        val units = arguments["temperatureUnits"] as TemperatureUnits? ?: TemperatureUnits.FAHRENHEIT
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LazyColumn {
                    // The label is the hour with AM/PM, such as "3 PM". The value puts the
                    // temperature first and the feels-like second, for example "72°F / 75°F".
                    items(feed.value) { hour ->
                        WeatherRow(
                            formatTimestamp(hour.timestamp, "h a"),
                            hour.title ?: "",
                            formatTemperature(hour.tempF, hour.tempC, units) + " / " +
                                    formatTemperature(hour.feelslikeF, hour.feelslikeC, units)
                        )
                    }
                }
            }
        }
    }

    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}
}
