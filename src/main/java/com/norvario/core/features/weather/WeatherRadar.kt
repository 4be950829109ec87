/*
 * Shows the radar page for the arguments' coordinates in a WebView with JavaScript enabled. The
 * page is loaded once, when the view is created, and the view holds no Compose state.
 */
package com.norvario.core.features.weather

import android.annotation.SuppressLint
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.webkit.WebViewClient
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.utility.OCVArgs

/**
 * The radar map of the weather screen, centred on the "lat"/"long" arguments: the weather
 * service's radar page (the host of its other endpoints) in a WebView.
 */
class WeatherRadar : OCVFragment() {

    companion object {
        private const val RADAR_URL = "https://weather.api.example/prod/radar?zoom=7"

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = WeatherRadar()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)
            return fragment
        }
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        // Coordinates arrive as strings and are appended unchanged; a missing one falls back to
        // "0.0".
        val lat = arguments["lat"] as String? ?: "0.0"
        val long = arguments["long"] as String? ?: "0.0"
        return WebView(requireContext()).apply {
            settings.javaScriptEnabled = true
            // Setting any WebViewClient keeps links followed on the page inside this view.
            webViewClient = WebViewClient()
            // RADAR_URL already carries a query, so the coordinates are joined with "&". For
            // example, "40.1" and "-75.2" end the address with "&latitude=40.1&longitude=-75.2".
            loadUrl("$RADAR_URL&latitude=$lat&longitude=$long")
        }
    }

    override fun setLayoutID() {}

    override fun onViewInflated() {}

    override fun onClick(v: View?) {}
}
