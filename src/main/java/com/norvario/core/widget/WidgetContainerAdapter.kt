/*
 * Hands ViewPager2 one widget fragment per entry in a Widget's view list. The list order is fixed
 * once when the adapter is built, and is shuffled only when the widget is marked as randomized.
 * For each page, createFragment maps the view's type string to a widget class. It builds that
 * fragment's arguments from the view payload as a JSON string and the toolbar flag, and only some
 * types also get the API key or a playlist flag. Unknown types fall back to the image widget, so a
 * page is always created.
 */
package com.norvario.core.widget

import android.util.Log
import androidx.viewpager2.adapter.FragmentStateAdapter
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.features.whereami.WhereAmIWidget
import com.norvario.core.models.Widget
import com.norvario.core.models.WidgetView
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.norvario.core.widget.views.ArcGisWidget
import com.norvario.core.widget.views.ButtonsWidget
import com.norvario.core.widget.views.CalendarWidget
import com.norvario.core.widget.views.ContactWidget
import com.norvario.core.widget.views.DigestWidget
import com.norvario.core.widget.views.FavoritesWidget
import com.norvario.core.widget.views.GifWidget
import com.norvario.core.widget.views.HeaderWidget
import com.norvario.core.widget.views.ImageBlogWidget
import com.norvario.core.widget.views.ImageWidget
import com.norvario.core.widget.views.NewsBlogWidget
import com.norvario.core.widget.views.WeatherWidget.WeatherDailyWidget
import com.norvario.core.widget.views.WeatherWidget.WeatherHourlyWidget
import com.norvario.core.widget.views.YoutubeWidget
import org.json.JSONObject
import unnamed.TimerWidget

/**
 * xAPIKey is passed only to the arcgis and digest widgets, and showToolbar is passed to every
 * widget.
 */
class WidgetContainerAdapter(val mAct: CoordinatorActivity, val widget: Widget, private val xAPIKey: String, val showToolbar: Boolean): FragmentStateAdapter(mAct) {
    /**
     * Both init and createFragment index this list by page position.
     */
    var views: List<WidgetView>
    private val TAG = "WidgetContainerAdapter - "
    /**
     * This gives the same count as views because shuffling keeps every element.
     */
    override fun getItemCount(): Int = widget.views?.size ?: 0

    //An adapter for inflating a number of widget fragments
    init {
        // The shuffle happens only once per adapter, so pages keep their order while this adapter
        // is alive. A null randomized value counts as not randomized. widget.views must be
        // non-null here, or the double-bang throws while the adapter is being built.
        views = if (widget.randomized == true) widget.views!!.shuffled() else widget.views!!
    }

    override fun createFragment(position: Int): BaseFragment {
        // Each branch turns the payload into a JSONObject and then back into a string, so a
        // payload JSONObject cannot parse throws here instead of inside the widget. The same key
        // is given different argument names: arcgis reads it as "x-api-key" and digest as
        // "apiKey". Both youtube types use one class, and isPlaylist tells them apart.
        return when (views[position].type){
            "image", "feature" -> ImageWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "header" ->  HeaderWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "arcgis" -> ArcGisWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("x-api-key", xAPIKey), SerialPair("toolbar", showToolbar)), mAct)
            "timer" -> TimerWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "digest" -> DigestWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("apiKey", xAPIKey), SerialPair("toolbar", showToolbar)), mAct)
            "calendar" -> CalendarWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "buttons" -> ButtonsWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "imageBlog" -> ImageBlogWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "newsBlog" -> NewsBlogWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "favorites" -> FavoritesWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "contact" -> ContactWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "gif" -> GifWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "weatherHourly" -> WeatherHourlyWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "weather" -> WeatherDailyWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "whereAmI" -> WhereAmIWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            "youtube", "youtubePlaylist" -> YoutubeWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar), SerialPair("isPlaylist", views[position].type == "youtubePlaylist")), mAct)

            else -> {
                // The log records only the position, not the unknown type string.
                Log.d(TAG, "createFragment: else statement was used for index: " + position)
                // Unknown types are shown as an image widget built from the same payload and
                // toolbar arguments, so that page still has a fragment.
                ImageWidget.newInstance(OCVArgs(SerialPair("payload", JSONObject(views[position].payload).toString()), SerialPair("toolbar", showToolbar)), mAct)
            }
        }
    }
}
