/*
 * Holds each downloaded weather feed: the parsed JSON object, a parsed flag, and a list that
 * setFeed copies out of the object's data. getFeed returns only what the last setFeed copied, so
 * setFeed has to run after fullJSON changes. Hourly, Daily and Current also keep the fragment that
 * shows them.
 */
package com.norvario.core.features.weather

import com.norvario.core.base.BaseFragment
import com.norvario.core.models.WeatherAlertsFeed
import com.norvario.core.models.WeatherAlertsItem
import com.norvario.core.models.WeatherDailyFeed
import com.norvario.core.models.WeatherHourlyFeed
import com.norvario.core.models.WeatherHourlyItem
import com.norvario.core.models.WeatherItem

/**
 * The alerts feed of the weather screen: the downloaded JSON, whether it has arrived since the
 * last build, and the alerts themselves.
 */
class Alerts {
    var fullJSON: WeatherAlertsFeed? = null
    var parsed = false
    private var feed: ArrayList<WeatherAlertsItem>? = null

    /** Takes the alerts out of [fullJSON]; with no alert the feed is null and the icon hidden. */
    fun setFeed() {
        // A missing list and an empty list both leave null, so callers only test for null.
        // Otherwise the data is copied into a new ArrayList, so later changes to the JSON object's
        // list do not reach it.
        feed = fullJSON?.data?.takeIf { it.isNotEmpty() }?.let { ArrayList(it) }
    }

    fun getFeed(): ArrayList<WeatherAlertsItem>? = feed
}

/**
 * The hourly forecast of the weather screen and its "Hourly" tab; the first hour is also shown as
 * the current conditions.
 */
class Hourly {
    var fullJSON: WeatherHourlyFeed? = null
    var parsed = false
    var fragment: BaseFragment? = null
    private var feed: ArrayList<WeatherHourlyItem>? = null

    fun setFeed() {
        // Unlike Alerts, an empty data list stays an empty list here. The feed is null only when
        // the JSON or its data is missing.
        feed = fullJSON?.data?.let { ArrayList(it) }
    }

    fun getFeed(): ArrayList<WeatherHourlyItem>? = feed
}

/**
 * The daily forecast of the weather screen and its "Daily" tab.
 */
class Daily {
    var fullJSON: WeatherDailyFeed? = null
    var parsed = false
    var fragment: BaseFragment? = null
    private var feed: ArrayList<WeatherItem>? = null

    fun setFeed() {
        // Copies the data like Hourly does. An empty list stays empty, and a missing JSON gives
        // null.
        feed = fullJSON?.data?.let { ArrayList(it) }
    }

    fun getFeed(): ArrayList<WeatherItem>? = feed
}

/**
 * The "Current" tab of the weather screen, built from the hourly and daily feeds.
 */
class Current {
    var fragment: BaseFragment? = null
}
