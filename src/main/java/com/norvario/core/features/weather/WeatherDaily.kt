/*
 * Lists the daily forecast in a lazy Compose column, one WeatherRow per day with its date,
 * conditions, and high and low. The list is Compose state: it is seeded from the "feed" argument
 * while empty and replaced through updateFeed, which redraws the rows without a new view.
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
import com.norvario.core.models.WeatherItem
import com.norvario.core.utility.OCVArgs

/**
 * The "Daily" tab of the weather screen: each day of the daily feed ("feed") with its conditions
 * and high and low temperatures in the chosen unit ("temperatureUnits").
 */
class WeatherDaily : OCVFragment() {

    /**
     * Starts empty. A null feed is stored as an empty list, which draws no rows.
     */
    private val feed = mutableStateOf<List<WeatherItem>>(emptyList())

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WeatherDaily()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    /** Shows a newly downloaded daily feed. */
    fun updateFeed(dailyFeed: List<WeatherItem>?) {
        feed.value = dailyFeed ?: emptyList()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // The list is seeded from the arguments only while it is empty, so a feed given to
        // updateFeed before the view is rebuilt is kept.
        @Suppress("UNCHECKED_CAST")
        if (feed.value.isEmpty()) updateFeed(arguments["feed"] as List<WeatherItem>?)
        // Without a "temperatureUnits" argument, Fahrenheit is used.
        val units = arguments["temperatureUnits"] as TemperatureUnits? ?: TemperatureUnits.FAHRENHEIT
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            setContent {
                LazyColumn {
                    // The label is the abbreviated weekday, abbreviated month and day of month in
                    // the device locale; it is empty when there is no timestamp. The value reads
                    // like "H:72°F L:55°F".
                    items(feed.value) { day ->
                        WeatherRow(
                            formatTimestamp(day.timestamp, "EEE, MMM d"),
                            day.title ?: "",
                            "H:" + formatTemperature(day.maxTempF, day.maxTempC, units) +
                                    " L:" + formatTemperature(day.minTempF, day.minTempC, units)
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
