package com.norvario.core.widget.views.WeatherWidget

import com.norvario.core.base.BaseFragment
import com.norvario.core.widget.models.WeatherWidgetViewModel

/**
 * Builds the weather widgets' view model for the activity the widget [fragment] is shown in.
 */
fun createWeatherWidgetViewModel(fragment: BaseFragment): WeatherWidgetViewModel {
    return WeatherWidgetViewModel(fragment.mAct)
}
