/*
 * Shows a one-day weather card in Compose: the city, a last-updated label, the first forecast
 * day's average temperature, its title with high and low, and a condition icon. newInstance stores
 * the args and the coordinator activity. onCreateView hosts a ComposeView that gets a
 * WeatherWidgetViewModel, asks it to fill the fragment's two state holders, then draws
 * WeatherWidgetDailyScreen. The screen collects the daily feed as state and picks Fahrenheit or
 * Celsius fields from weatherUnits. The screen casts mAct to ManifestActivity, so the fragment
 * must be hosted by one.
 */
package com.norvario.core.widget.views.WeatherWidget

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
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
import androidx.lifecycle.HasDefaultViewModelProviderFactory
import androidx.lifecycle.viewmodel.CreationExtras
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.lifecycle.viewmodel.compose.viewModel
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.components.BasicSpacer
import com.norvario.core.features.weather.TemperatureUnits
import com.norvario.core.features.weather.toIntStringNA
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.builders.ManifestBuilder
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.viewModelProviderFactoryOf
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.WeatherWidgetViewModel

class WeatherDailyWidget : OCVFragment() {
    /**
     * Passed to the view model by refreshViewModelDaily and read on every recomposition of the
     * screen to choose the F or C fields, so changing it redraws the temperatures.
     */
    var weatherUnits = mutableStateOf(TemperatureUnits.FAHRENHEIT)
    /**
     * Also handed to the view model, and shown in gray beside the city; the placeholder stays
     * until something writes a new value.
     */
    private var lastUpdatedTime = mutableStateOf("Last updated --")

    companion object {
        // Args go into the bundle under the key "args" as a Serializable, so a null args is stored
        // as null; the coordinator activity is set on the fragment directly, not through the
        // bundle.
        fun newInstance(args: OCVArgs?, activity: CoordinatorActivity?): BaseFragment {
            val fragment: BaseFragment =
                WeatherDailyWidget()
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
            setViewCompositionStrategy(ViewCompositionStrategy.Default)
            setContent {
                // The factory's lambda is invoked only when the store has no view model under the
                // key yet, and it builds one with this fragment.
                val factory = viewModelProviderFactoryOf {
                    createWeatherWidgetViewModel(this@WeatherDailyWidget)
                }
                val viewModelStoreOwner = LocalViewModelStoreOwner.current
                // Throws IllegalStateException with this message if the composition has no
                // ViewModelStoreOwner.
                checkNotNull(viewModelStoreOwner) { "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner" }
                // The owner's own default extras are used when it offers them; otherwise no extras
                // are passed.
                val extras = if (viewModelStoreOwner is HasDefaultViewModelProviderFactory) {
                    (viewModelStoreOwner as HasDefaultViewModelProviderFactory).defaultViewModelCreationExtras
                } else {
                    CreationExtras.Empty
                }
                // With the fixed key "WeatherWidget", later compositions get the same instance
                // from this owner, and so does any other caller using the same owner and key.
                val vm = viewModel(
                    modelClass = WeatherWidgetViewModel::class,
                    viewModelStoreOwner = viewModelStoreOwner,
                    key = "WeatherWidget",
                    factory = factory,
                    extras = extras,
                )
                // This call sits in the content body, so it runs on each recomposition of this
                // lambda, not just once.
                vm.refreshViewModelDaily(lastUpdatedTime, weatherUnits)
                WeatherWidgetDailyScreen(vm = vm)
            }
        }
    }

    @Composable
    fun WeatherWidgetDailyScreen(vm: WeatherWidgetViewModel) {
        val weatherForecast = vm.weatherDailyFeed.collectAsState()
        val units = remember { mutableStateOf("F") }
        // Remembered across recompositions and overwritten during composition from the first
        // forecast entry; while the feed is empty it keeps its last value, "--" at first.
        val temperature = remember { mutableStateOf("--") }
        // Only data[0] is read; any unit other than FAHRENHEIT takes the Celsius branch.
        if (weatherForecast.value.data.isNotEmpty()) if (weatherUnits.value == TemperatureUnits.FAHRENHEIT) {
            temperature.value =
                weatherForecast.value.data[0].avgTempF.toIntStringNA() + "\u00B0"
        } else {
            temperature.value =
                weatherForecast.value.data[0].avgTempC.toIntStringNA() + "\u00B0"
            units.value = "C"
        }
        Box(
            modifier = Modifier
                .fillMaxSize()
                .background(Color.White)
                .clickable {
                    // A tap anywhere on the card runs the weather feature with the host activity's
                    // manifest.
                    ManifestActionRunner.getInstance().runFeature(
                        (mAct as ManifestActivity).manifest, ManifestBuilder.getWeatherFeature()
                    )
                }, contentAlignment = Alignment.TopStart
        ) {
            Column(modifier = Modifier.padding(10.dp)) {
                val manifest = (mAct as ManifestActivity).manifest
                // Falls back to an empty label when the manifest or its default city is null.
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
                Row(modifier = Modifier.fillMaxWidth()) {
                    // Row weights 0.15, 0.1 and 0.1 split the width 3:2:2, so the temperature gets
                    // about 43% and the title column and icon about 29% each.
                    Text(
                        text = temperature.value,
                        modifier = Modifier.weight(0.15f),
                        fontSize = getNonScaledSp(70.sp)
                    )
                    Column(
                        modifier = Modifier.fillMaxHeight().weight(0.1f),
                        verticalArrangement = Arrangement.Center
                    ) {
                        // Three cases: Fahrenheit with data, any other unit with data, and a
                        // placeholder when the feed is empty.
                        if (weatherUnits.value == TemperatureUnits.FAHRENHEIT && weatherForecast.value.data.isNotEmpty()) {
                            Text(text = weatherForecast.value.data[0].title)
                            Text(
                                text = "H:" + weatherForecast.value.data[0].maxTempF.toIntStringNA() + "\u00B0 L:" + weatherForecast.value.data[0].minTempF.toIntStringNA() + "\u00B0",
                                fontSize = getNonScaledSp(12.sp)
                            )
                        } else if (weatherForecast.value.data.isNotEmpty()) {
                            Text(text = weatherForecast.value.data[0].title)
                            Text(
                                text = "H:" + weatherForecast.value.data[0].maxTempC.toIntStringNA() + "\u00B0 L:" + weatherForecast.value.data[0].minTempC.toIntStringNA() + "\u00B0",
                                fontSize = getNonScaledSp(12.sp)
                            )
                        } else {
                            Text(text = "--")
                            Text(text = "H:--\u00B0 L:--\u00B0", fontSize = getNonScaledSp(12.sp))
                        }
                    }
                    if (weatherForecast.value.data.isNotEmpty()) {
                        // Keeps the text before the first dot and throws if icon is null; e.g.
                        // "pcloudy.png" gives "pcloudy", which the rule below turns into
                        // "mcloudy", looked up as drawable "ic_mcloudy".
                        val icon =
                            weatherForecast.value.data[0].icon!!.split(".")[0]
                        // Icon names containing "pcloudy" are looked up with every 'p' replaced by 'm'
                        val iconName = if (icon.contains("pcloudy", ignoreCase = true)) {
                            icon.replace("p", "m")
                        } else icon
                        // The drawable is found by name at runtime in the activity's package
                        // rather than through a compile-time R reference.
                        Image(
                            painter = painterResource(
                                mAct.resources.getIdentifier(
                                    "ic_$iconName", "drawable", mAct.packageName
                                )
                            ),
                            contentDescription = "",
                            modifier = Modifier
                                .size(200.dp)
                                .weight(0.1f)
                        )
                    } else {
                        // With no forecast data, a fixed drawable fills the icon slot.
                        Image(
                            painter = painterResource(R.drawable.ic_blowingsnow),
                            contentDescription = "",
                            modifier = Modifier
                                .size(200.dp)
                                .weight(0.1f)
                        )
                    }
                }
            }
        }
    }

    // Undoes the user's font scale so the text keeps its given size
    @Composable
    fun getNonScaledSp(textSize: TextUnit): TextUnit {
        val density = LocalDensity.current
        // Dividing by fontScale cancels the system scaling: 12.sp at fontScale 1.5 becomes 8.sp,
        // which the system scales back to 12 units.
        return (textSize.value / density.fontScale).sp
    }

    /**
     * Left empty; the layout is the ComposeView built in onCreateView.
     */
    override fun setLayoutID() {

    }

    /**
     * No work after inflation; all content is set up in setContent.
     */
    override fun onViewInflated() {

    }

    /**
     * Clicks are handled by the card's clickable modifier, not by this listener.
     */
    override fun onClick(v: View?) {
    }
}
