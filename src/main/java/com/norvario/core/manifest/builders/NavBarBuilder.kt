/*
 * Builds the top bar of a manifest screen from settings passed into the constructor. buildNavBar
 * inflates nav_bar, picks the bar and content colours, and fills the centre with either the title
 * or a remote image. It then fills the left and right LinearLayouts in a fixed order, and
 * featureButton makes each icon button. Feature keys are looked up in the app manifest loaded by
 * ManifestParser, so a key missing from its features map gives no button. Taps go to
 * ManifestActionRunner, which must already have been created for the activity when a button is
 * tapped.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.components.WeatherWidget
import com.norvario.core.manifest.ManifestParser
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.NavBar

/**
 * Builds the manifest's nav bar (layout nav_bar): the title, or the navBarImageURL image in its
 * place, in the middle; on the left an optional back button, the micro weather view
 * (navBarLeftWeatherWidget) or the navBarLeftButtonKey feature, then navBar.leftButtonKeys; on the
 * right navBar.rightButtonKeys, the navBarRightButtonKey feature and the settings button
 * (iOSShowNavBarSettings). Feature buttons show the feature's menu icon (or imageURL) and run the
 * feature on tap. With iOSShowNavBar false the bar is built hidden.
 */
class NavBarBuilder(
    val mAct: CoordinatorActivity,
    private val iOSShowNavBar: Boolean,
    private val navBarLeftWeatherWidget: Boolean,
    private val iOSShowNavBarSettings: Boolean,
    private val title: String?,
    private val navBarImageURL: String?,
    private val navBarLeftButtonKey: String?,
    private val navBarColor: String?,
    private val navBarTextColor: String?,
    private val navBarRightButtonKey: String?,
    private val navBar: NavBar?
) {

    /**
     * showBack adds a back button at the left end that goes back like the system back key.
     */
    fun buildNavBar(inflater: LayoutInflater, showBack: Boolean): RelativeLayout {
        val layout = inflater.inflate(R.layout.nav_bar, null, false) as RelativeLayout
        // Inflated without a parent, the bar keeps its 56dp height only through these params.
        layout.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, mAct.getDP(56))
        // This returns before any colour, title or button work, so a hidden bar holds only what
        // the layout inflates.
        if (!iOSShowNavBar) {
            layout.visibility = View.GONE
            return layout
        }

        val manifest = ManifestParser.getInstance().appManifest
        // The bar colour comes from navBarColor first, then the manifest's primaryHex, then white.
        // Color.parseColor throws IllegalArgumentException on a string it cannot parse, such as a
        // hex value without '#'.
        val barHex = if (!mAct.isNullOrEmpty(navBarColor)) navBarColor!! else manifest?.primaryHex ?: "#FFFFFF"
        val barColor = Color.parseColor(barHex)
        // Without a text colour the bar's content contrasts with its background.
        val textColor = if (!mAct.isNullOrEmpty(navBarTextColor)) Color.parseColor(navBarTextColor)
            else if (mAct.isLightColor(barColor)) Color.parseColor("#121212") else Color.WHITE
        layout.setBackgroundColor(barColor)

        val titleView = layout.findViewById<TextView>(R.id.nav_bar_title)
        val imageView = layout.findViewById<ImageView>(R.id.nav_bar_image)
        // The image takes the title's place entirely, and the title text then serves only as the
        // image's content description.
        if (!mAct.isNullOrEmpty(navBarImageURL)) {
            titleView.visibility = View.GONE
            imageView.visibility = View.VISIBLE
            imageView.contentDescription = title
            Glide.with(mAct).load(navBarImageURL).into(imageView)
        } else {
            imageView.visibility = View.GONE
            titleView.text = title ?: ""
            titleView.setTextColor(textColor)
        }

        // LinearLayout places children in the order they are added, so the order of the blocks
        // below is the order on screen.
        val left = layout.findViewById<LinearLayout>(R.id.nav_bar_left)
        val right = layout.findViewById<LinearLayout>(R.id.nav_bar_right)

        if (showBack) {
            val back = TextView(mAct)
            back.text = "‹"
            back.textSize = 30f
            back.setTextColor(textColor)
            back.contentDescription = "Back"
            back.setPadding(mAct.getDP(8), 0, mAct.getDP(8), 0)
            back.setOnClickListener { mAct.onBackPressed() }
            left.addView(back)
        }

        // The weather view and the navBarLeftButtonKey feature exclude each other: with the widget
        // on, the left key feature is never shown.
        if (navBarLeftWeatherWidget) {
            val weather = WeatherWidget(mAct, barHex, true)
            weather.contentDescription = "Weather"
            weather.setOnClickListener {
                ManifestActionRunner.getInstance().runFeature(manifest, ManifestBuilder.getWeatherFeature())
            }
            left.addView(weather)
        } else {
            // A null or unknown key gives null from the map lookup, so no button is added.
            manifest?.features?.get(navBarLeftButtonKey)?.let { left.addView(featureButton(it, textColor)) }
        }
        // These buttons follow the back button and the weather or left-key slot. Unknown keys are
        // skipped, and a repeated key gives a repeated button.
        navBar?.leftButtonKeys?.forEach { key ->
            manifest?.features?.get(key)?.let { left.addView(featureButton(it, textColor)) }
        }

        navBar?.rightButtonKeys?.forEach { key ->
            manifest?.features?.get(key)?.let { right.addView(featureButton(it, textColor)) }
        }
        // The single right key comes after the right key list, and settings is always added last,
        // at the right end.
        manifest?.features?.get(navBarRightButtonKey)?.let { right.addView(featureButton(it, textColor)) }
        if (iOSShowNavBarSettings)
            right.addView(featureButton(ManifestBuilder.getSettingsFeature(), textColor))

        return layout
    }

    /**
     * Makes a 30dp square icon with 6dp margins on each side. A feature with an imageURL shows
     * that image untinted. Otherwise the named menu icon from ManifestResourceRunner is tinted
     * with the bar's content colour, so bundled icons match the title. A null image name is passed
     * on as an empty string.
     */
    private fun featureButton(feature: FeatureObject, tint: Int): View {
        val button = ImageView(mAct)
        val size = mAct.getDP(30)
        val params = LinearLayout.LayoutParams(size, size)
        params.marginStart = mAct.getDP(6)
        params.marginEnd = mAct.getDP(6)
        button.layoutParams = params
        button.contentDescription = feature.title
        if (!mAct.isNullOrEmpty(feature.imageURL)) {
            Glide.with(mAct).load(feature.imageURL).into(button)
        } else {
            button.setImageDrawable(ManifestResourceRunner.getInstance().getMenuIcon(feature.image ?: ""))
            button.setColorFilter(tint)
        }
        // The manifest is read when the button is tapped, not when the bar is built, so a manifest
        // loaded after the bar was built is the one used.
        button.setOnClickListener {
            ManifestActionRunner.getInstance().runFeature(ManifestParser.getInstance().appManifest, feature)
        }
        return button
    }
}
