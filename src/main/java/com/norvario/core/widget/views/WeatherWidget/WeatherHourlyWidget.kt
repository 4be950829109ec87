package com.norvario.core.widget.views.WeatherWidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.ViewModelProvider
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.weather.TemperatureUnits
import com.norvario.core.features.weather.toIntStringNA
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.builders.ManifestBuilder
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.WeatherHourlyItem
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.WeatherWidgetViewModel
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Widget page with the next hours of the hourly forecast: for each hour its time, conditions icon
 * and temperature in the unit chosen on the weather settings. A tap opens the weather screen.
 */
class WeatherHourlyWidget : OCVFragment() {
    var weatherUnits = mutableStateOf(TemperatureUnits.FAHRENHEIT)
    private var lastUpdatedTime = mutableStateOf("Last updated --")

    // The number of hours that fit side by side on the page
    private val hoursShown = 5

    companion object {
        fun newInstance(args: OCVArgs?, activity: CoordinatorActivity?): BaseFragment {
            val fragment: BaseFragment =
                WeatherHourlyWidget()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?,
    ): ComposeView {
        return ComposeView(requireContext()).apply {
            setViewCompositionStrategy(ViewCompositionStrategy.DisposeOnViewTreeLifecycleDestroyed)
            // Asked once per view; the forecast and the time of the answer land in the states
            val vm = hourlyViewModel()
            vm.refreshViewModelHourly(lastUpdatedTime, weatherUnits)
            setContent {
                WeatherWidgetHourlyScreen(vm = vm)
            }
        }
    }

    /**
     * The fragment's own view model, kept across views of this page.
     */
    private fun hourlyViewModel(): WeatherWidgetViewModel {
        return ViewModelProvider(
            this,
            viewModelProviderFactoryOf { WeatherWidgetViewModel(mAct) }
        )["WeatherHourlyWidget", WeatherWidgetViewModel::class.java]
    }

    @Composable
    fun WeatherWidgetHourlyScreen(vm: WeatherWidgetViewModel) {
        val weatherForecast = vm.weatherHourlyFeed.collectAsState()
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .clickable {
                    ManifestActionRunner.getInstance().runFeature(
                        (mAct as ManifestActivity).manifest, ManifestBuilder.getWeatherFeature()
                    )
                }, contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                val manifest = (mAct as ManifestActivity).manifest
                // Without a manifest or default city, the city label is empty.
                val defaultCity = manifest?.defaultCity ?: ""
                Row(modifier = Modifier.fillMaxWidth()) {
                    Text(text = defaultCity, fontSize = getNonScaledSp(12.sp))
                    BasicSpacer(15)
                    Text(
                        text = lastUpdatedTime.value,
                        color = Color.Gray,
                        fontSize = getNonScaledSp(12.sp)
                    )
                }
                BasicSpacer(10)
                val hours = weatherForecast.value.data.take(hoursShown)
                Row(modifier = Modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
                    if (hours.isEmpty()) {
                        Text(text = "--\u00B0", fontSize = getNonScaledSp(40.sp))
                    }
                    for (hour in hours) {
                        HourColumn(hour, Modifier.weight(1f))
                    }
                }
            }
        }
    }

    @Composable
    fun HourColumn(hour: WeatherHourlyItem, modifier: Modifier) {
        Column(modifier = modifier, horizontalAlignment = Alignment.CenterHorizontally) {
            val time = hour.timestamp?.let { SimpleDateFormat("h a", Locale.ENGLISH).format(Date(it * 1000)) } ?: "--"
            Text(text = time, fontSize = getNonScaledSp(12.sp))
            BasicSpacer(5)
            // The icon name is taken up to the first dot, so "pcloudy.png" gives "pcloudy", which
            // is looked up as "mcloudy" like on the daily widget; hours without a bundled icon
            // show none.
            val icon = hour.icon?.split(".")?.get(0)
            val iconName = if (icon != null && icon.contains("pcloudy", ignoreCase = true)) {
                icon.replace("pcloudy", "mcloudy", ignoreCase = true)
            } else icon
            val iconID = if (iconName == null) 0 else mAct.resources.getIdentifier("ic_$iconName", "drawable", mAct.packageName)
            if (iconID != 0) {
                Image(
                    painter = painterResource(iconID),
                    contentDescription = hour.title ?: "",
                    modifier = Modifier.size(40.dp)
                )
            } else {
                BasicSpacer(40)
            }
            BasicSpacer(5)
            val temperature = if (weatherUnits.value == TemperatureUnits.FAHRENHEIT) {
                hour.tempF.toIntStringNA()
            } else {
                hour.tempC.toIntStringNA()
            }
            Text(text = temperature + "\u00B0", fontSize = getNonScaledSp(20.sp))
        }
    }

    // Undoes the user's font scale so the text keeps its given size
    @Composable
    fun getNonScaledSp(textSize: TextUnit): TextUnit {
        val density = LocalDensity.current
        return (textSize.value / density.fontScale).sp
    }

    override fun setLayoutID() {

    }

    override fun onViewInflated() {

    }

    override fun onClick(v: View?) {
    }
}
