/*
 * Turns the parsed manifest into views, one section at a time. build picks the manifest (an open
 * sub-manifest before the app manifest), sets the background and optionally adds a nav bar. It
 * then walks the layout names and appends each built section to the manifest_content column,
 * giving the feature menu the remaining height. The singleton also holds screen state between
 * builds: the activity last built with, the toolbar flag, the launch popup flags and the running
 * background slider step. The companion's static helpers make the settings and weather features
 * and their nav-bar buttons for other builders.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.ScrollView
import android.widget.TextView
import androidx.compose.ui.graphics.Color as ComposeColor
import androidx.compose.ui.platform.ComposeView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.lifecycle.setViewTreeLifecycleOwner
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.components.FeatureIconType
import com.norvario.core.components.FeatureIconsColorManager
import com.norvario.core.components.FeatureIconsGrid
import com.norvario.core.components.WeatherWidget
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.ManifestParser
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.ImageObject
import com.norvario.core.models.LabelObject
import com.norvario.core.models.LineObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.utility.getColorByPriorityList

/**
 * Draws the main screen from the manifest into the main_menu layout: the nav bar, then the
 * sections named by manifest.layout in that order (foobar, section0 hot buttons, widget pager, consolidated
 * search, labels, lines, images and the section1 feature menu from build.one), over the
 * manifest's background colour or image. One instance is shared by every main-menu screen.
 */
class ManifestBuilder private constructor() {

    /**
     * Set by setActivity and again by every build; reading it before either throws, as for any
     * lateinit.
     */
    lateinit var mAct: CoordinatorActivity
        private set
    /**
     * An injected parser; build falls back to the ManifestParser singleton when none is set.
     */
    private var parser: ManifestParser? = null

    // True while a sub-manifest menu shows the activity toolbar, which replaces the nav bar.
    private var manifestMenuToolbar = false

    /**
     * Plain flags that only the setters below change and that the getters expose.
     */
    private var launchPopupCurrent = false
    private var launchPopupShown = false

    // Handler step of the running background slider; replaced on every build.
    private var sliderStep: Runnable? = null

    /** True while the launch popup dialog is on screen. */
    val isLaunchPopupCurrent: Boolean
        get() = launchPopupCurrent

    /** True once the launch popup was accepted in this process. */
    val isLaunchPopupShown: Boolean
        get() = launchPopupShown

    companion object {
        private const val TAG = "ManifestBuilder"

        // Section names of manifest.layout when the manifest gives none.
        private val DEFAULT_LAYOUT = listOf("foobar", "section0", "section1")

        private var instance: ManifestBuilder? = null

        /**
         * Created lazily on first call and kept for the process, so every screen shares the same
         * state.
         */
        @JvmStatic
        fun getInstance(): ManifestBuilder {
            if (instance == null)
                instance = ManifestBuilder()
            return instance!!
        }

        /**
         * The feature the settings icons open.
         */
        @JvmStatic
        fun getSettingsFeature(): FeatureObject = FeatureObject().apply {
            // The title honours the manifest's featureTitlesOverride; type, image and
            // analyticsName are fixed as "settings".
            title = ManifestParser.getInstance().appManifest?.featureTitlesOverride?.settings ?: "Settings"
            type = "settings"
            image = "settings"
            analyticsName = "settings"
        }

        /**
         * The feature the weather widgets open: the weather screen with the manifest's default
         * location.
         */
        @JvmStatic
        fun getWeatherFeature(): FeatureObject = FeatureObject().apply {
            // Title and analytics name take the manifest's overrides when present.
            title = ManifestParser.getInstance().appManifest?.featureTitlesOverride?.weather ?: "Weather"
            type = "9"
            image = "weather"
            analyticsName = ManifestParser.getInstance().appManifest?.analyticsOverride?.weather ?: "weather"
        }

        /**
         * A settings button to add to the RelativeLayout that holds anchor: the settings icon,
         * tinted to stand out on the background colour hex, placed on anchor's side of the bar
         * (the end side for an anchor without a side) at sideMargin dp from that edge and topMargin
         * dp from the top. A tap runs the settings feature.
         */
        @JvmStatic
        fun buildSettingsWidget(act: CoordinatorActivity, hex: String?, anchor: ImageView, sideMargin: Int, topMargin: Int): View {
            // A 30dp square icon whose tint comes from contrastColor, e.g. a dark #1A237E bar gets
            // a white icon.
            val icon = ImageView(act)
            icon.setImageDrawable(ManifestResourceRunner.getInstance().getMenuIcon("settings"))
            icon.setColorFilter(contrastColor(act, hex))
            icon.contentDescription = "Settings"
            icon.layoutParams = widgetParams(act, anchor, sideMargin, topMargin, act.getDP(30), act.getDP(30))
            icon.setOnClickListener {
                ManifestActionRunner.getInstance().runFeature(
                    (act as ManifestActivity).manifest,
                    getSettingsFeature()
                )
            }
            return icon
        }

        /**
         * A micro weather view (current temperature) to add to the RelativeLayout that holds
         * anchor, placed like [buildSettingsWidget]. A tap runs the weather feature.
         */
        @JvmStatic
        fun buildWeatherWidget(act: CoordinatorActivity, hex: String?, anchor: ImageView, sideMargin: Int, topMargin: Int): View {
            // WeatherWidget is given #FFFFFF when hex is null or empty.
            val background = if (act.isNullOrEmpty(hex)) "#FFFFFF" else hex!!
            val weather = WeatherWidget(act, background, false)
            // The weather view wraps its content, unlike the fixed 30dp settings icon.
            weather.layoutParams = widgetParams(
                act, anchor, sideMargin, topMargin,
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT
            )
            weather.contentDescription = "Weather"
            weather.setOnClickListener {
                ManifestActionRunner.getInstance().runFeature(
                    (act as ManifestActivity).manifest,
                    getWeatherFeature()
                )
            }
            return weather
        }

        // White on dark backgrounds, near-black on light ones; a missing colour counts as light.
        private fun contrastColor(act: CoordinatorActivity, hex: String?): Int {
            // #121212 is returned for a missing colour or a light one, white otherwise; a
            // malformed hex makes parseColor throw.
            if (act.isNullOrEmpty(hex)) return Color.parseColor("#121212")
            return if (act.isLightColor(Color.parseColor(hex))) Color.parseColor("#121212") else Color.WHITE
        }

        private fun widgetParams(act: CoordinatorActivity, anchor: ImageView, sideMargin: Int, topMargin: Int, width: Int, height: Int): RelativeLayout.LayoutParams {
            val params = RelativeLayout.LayoutParams(width, height)
            // The anchor counts as start-side only when its RelativeLayout params align it to the
            // parent's start or left; other params, or none, put the widget at the end.
            val anchorParams = anchor.layoutParams as? RelativeLayout.LayoutParams
            val startSide = anchorParams != null &&
                (anchorParams.getRule(RelativeLayout.ALIGN_PARENT_START) != 0 || anchorParams.getRule(RelativeLayout.ALIGN_PARENT_LEFT) != 0)
            if (startSide) {
                params.addRule(RelativeLayout.ALIGN_PARENT_START)
                params.marginStart = act.getDP(sideMargin)
            } else {
                params.addRule(RelativeLayout.ALIGN_PARENT_END)
                params.marginEnd = act.getDP(sideMargin)
            }
            params.addRule(RelativeLayout.ALIGN_PARENT_TOP)
            // Both margins arrive in dp and are turned into pixels with getDP.
            params.topMargin = act.getDP(topMargin)
            return params
        }
    }

    fun setActivity(activity: CoordinatorActivity) {
        mAct = activity
    }

    fun setParser(parser: ManifestParser) {
        this.parser = parser
    }

    /**
     * While true, build skips the nav bar even when the caller does not use the toolbar.
     */
    fun setManifestMenuToolbar(usesToolbar: Boolean) {
        manifestMenuToolbar = usesToolbar
    }

    fun setLaunchPopupCurrent(current: Boolean) {
        launchPopupCurrent = current
    }

    fun setLaunchPopupShown(shown: Boolean) {
        launchPopupShown = shown
    }

    /**
     * Draws the current manifest (a sub-manifest menu while one is open, else the app manifest)
     * into root, which holds the main_menu views, then runs afterBuild on the UI thread. Without a
     * root or a manifest nothing is drawn, but afterBuild still runs so the loader stops.
     * usesToolbar: the screen shows the activity toolbar, so no nav bar is drawn.
     */
    fun build(act: CoordinatorActivity, root: ConstraintLayout?, afterBuild: () -> Unit, usesToolbar: Boolean) {
        // Remembering the activity here lets the private builders below use mAct without
        // setActivity.
        mAct = act
        val parser = this.parser ?: ManifestParser.getInstance()
        val manifest = parser.currentManifest ?: parser.appManifest

        if (root == null || manifest == null) {
            Log.e(TAG, "build() - nothing to build: " + (if (root == null) "no root view" else "no manifest"))
            act.runOnUiThread { afterBuild() }
            return
        }

        val inflater = LayoutInflater.from(act)
        val content = root.findViewById<LinearLayout>(R.id.manifest_content)
        // Views from the previous build are removed first so a rebuild does not stack sections.
        content.removeAllViews()

        // Done on every build so the slider restarts with the new manifest's images.
        buildBackground(root, manifest)

        // The nav bar needs the manifest's iOSShowNavBar and is skipped when either the caller or
        // an open sub-manifest menu uses the toolbar.
        if (manifest.iOSShowNavBar && !usesToolbar && !manifestMenuToolbar) {
            val navBar = NavBarBuilder(
                act,
                manifest.iOSShowNavBar,
                manifest.navBarLeftWeatherWidget,
                manifest.iOSShowNavBarSettings,
                manifest.title,
                manifest.navBarImageURL,
                manifest.navBarLeftButtonKey,
                manifest.navBarColor,
                manifest.navBarTextColor,
                null,
                manifest.navBar
            ).buildNavBar(inflater, false)
            // The nav bar is the column's first child, above every layout section.
            content.addView(navBar)
        }

        var hasMenu = false
        // Sections are drawn in list order; an unknown name is logged and skipped, and a repeated
        // name draws its section again.
        for (section in manifest.layout ?: DEFAULT_LAYOUT) {
            val view: View? = when (section) {
                // Inflated without a parent, the foobar keeps its layout's 60dp height only through
                // these params (a RelativeLayout that wraps centred children would fill the screen).
                "foobar" -> manifest.foobar?.let { FoobarBuilder(act, it).buildFoobar(inflater) }?.apply {
                    layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, act.getDP(60))
                }
                "section0" -> manifest.build?.zero?.takeIf { it.isNotEmpty() }?.let {
                    SectionZeroBuilder(act).buildSection0(it, inflater)
                }
                "widget" -> manifest.widget?.let { WidgetBuilder(act).buildWidget(inflater, usesToolbar) }
                "consolidatedSearch" -> ConsolidatedSearchBuilder(act).buildConsolidatedSearch()
                "ticker" -> buildTicker(manifest)
                "label" -> manifest.label?.let { buildLabel(it) }
                "label1" -> manifest.label1?.let { buildLabel(it) }
                "line" -> manifest.line?.let { buildLine(it) }
                "line1" -> manifest.line1?.let { buildLine(it) }
                "line2" -> manifest.line2?.let { buildLine(it) }
                "line3" -> manifest.line3?.let { buildLine(it) }
                "line4" -> manifest.line4?.let { buildLine(it) }
                "image" -> manifest.image?.let { buildImage(it, manifest) }
                "image1" -> manifest.image1?.let { buildImage(it, manifest) }
                "section1" -> manifest.build?.one?.let {
                    // hasMenu becomes true only when the section1 list exists; a layout without
                    // section1 or a null list leaves it false.
                    hasMenu = true
                    buildMenu(it, manifest, inflater)
                }
                else -> {
                    Log.i(TAG, "build() - layout section \"$section\" is not drawn")
                    null
                }
            }
            // Sections whose manifest data is missing produce null and take no space.
            if (view == null) continue

            if (section == "section1") {
                // The menu takes the height the other sections leave.
                content.addView(view, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))
            } else {
                // A section that sized itself keeps its size; the others wrap their content.
                content.addView(view, view.layoutParams as? LinearLayout.LayoutParams
                    ?: LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
            }
        }

        // Without a menu, an empty weighted view keeps the sections at the top.
        if (!hasMenu)
            content.addView(View(act), LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, 0, 1f))

        // runOnUiThread calls afterBuild at once when build already runs on the UI thread,
        // otherwise posts it.
        act.runOnUiThread { afterBuild() }
    }

    // Background colour, then an image (backgroundImageLink) or the background slider over it.
    private fun buildBackground(root: ConstraintLayout, manifest: MainManifestFeed) {
        // A missing backgroundHex leaves root's current colour in place.
        if (!mAct.isNullOrEmpty(manifest.backgroundHex))
            root.setBackgroundColor(Color.parseColor(manifest.backgroundHex))

        val background = root.findViewById<ImageView>(R.id.manifest_background)
        // The previous build's slider step is unposted so two sliders never swap images on the
        // same view.
        sliderStep?.let { background.removeCallbacks(it) }
        sliderStep = null

        val slider = manifest.backgroundSlider
        if (slider != null && slider.images.isNotEmpty()) {
            background.visibility = View.VISIBLE
            // Alpha text that does not parse falls back to fully opaque.
            background.alpha = slider.alpha.toFloatOrNull() ?: 1f
            // Only "fit" fits the image; any other value crops.
            background.scaleType = if (slider.scaleType == "fit") ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
            // Shows the images in turn, each for delay seconds.
            val delayMillis = ((slider.delay.toDoubleOrNull() ?: 5.0) * 1000).toLong()
            var index = 0
            val step = object : Runnable {
                override fun run() {
                    // The step ends once the activity is destroyed, which stops the repost chain
                    // with it.
                    if (mAct.isDestroyed) return
                    // index grows without bound and the modulo picks the image, e.g. with three
                    // images the fourth run shows the first again.
                    Glide.with(mAct).load(slider.images[index % slider.images.size]).into(background)
                    index++
                    if (slider.images.size > 1) background.postDelayed(this, delayMillis)
                }
            }
            sliderStep = step
            // The first image loads at once; later ones come from postDelayed.
            step.run()
        } else if (!mAct.isNullOrEmpty(manifest.backgroundImageLink)) {
            background.visibility = View.VISIBLE
            background.alpha = manifest.backgroundImageAlpha?.toFloatOrNull() ?: 1f
            // Only the plain image path uses androidBGScaleType; the slider uses its own
            // scaleType.
            background.scaleType = scaleTypeOf(manifest.androidBGScaleType)
            Glide.with(mAct).load(manifest.backgroundImageLink).into(background)
        } else {
            // Without a slider or image link the image view is hidden so only the colour shows.
            background.visibility = View.GONE
        }
    }

    // androidBGScaleType names an ImageView.ScaleType in lower case ("fit_center", "center_crop").
    private fun scaleTypeOf(name: String): ImageView.ScaleType {
        return try {
            // Example: "center_crop" becomes CENTER_CROP; a name that is no enum constant falls
            // back to FIT_CENTER.
            ImageView.ScaleType.valueOf(name.uppercase())
        } catch (e: IllegalArgumentException) {
            ImageView.ScaleType.FIT_CENTER
        }
    }

    // A one-line scrolling text (tickerDefaultText) on tickerDefaultHex; a tap runs the ticker's
    // feature.
    private fun buildTicker(manifest: MainManifestFeed): View {
        val text = TextView(mAct)
        // A missing tickerDefaultText shows an empty bar.
        text.text = manifest.tickerDefaultText ?: ""
        text.isSingleLine = true
        text.ellipsize = android.text.TextUtils.TruncateAt.MARQUEE
        // -1 repeats the marquee forever; the marquee scrolls only while the view is selected,
        // hence isSelected.
        text.marqueeRepeatLimit = -1
        text.isSelected = true
        text.textSize = 16f
        val padding = mAct.getDP(10)
        text.setPadding(padding, padding, padding, padding)
        // #000000 and #FFFFFF are the last entries of the priority lists, behind the manifest's
        // ticker colours.
        text.setBackgroundColor(Color.parseColor(getColorByPriorityList(listOf(manifest.tickerDefaultHex, "#000000"))))
        text.setTextColor(Color.parseColor(getColorByPriorityList(listOf(manifest.tickerDefaultTextHex, "#FFFFFF"))))
        // The ticker's featureID is looked up in the manifest's features; when the ticker or its
        // feature is missing the text is not tappable.
        val feature = manifest.features[manifest.ticker?.featureID]
        if (feature != null) text.setOnClickListener { ManifestActionRunner.getInstance().runFeature(manifest, feature) }
        return text
    }

    private fun buildLabel(label: LabelObject): View {
        val text = TextView(mAct)
        text.text = label.text
        text.textSize = 16f
        val padding = mAct.getDP(8)
        text.setPadding(padding, padding, padding, padding)
        if (!mAct.isNullOrEmpty(label.bgHex)) text.setBackgroundColor(Color.parseColor(label.bgHex))
        if (!mAct.isNullOrEmpty(label.textHex)) text.setTextColor(Color.parseColor(label.textHex))
        // "left" and "right" map to start and end, so the sides swap in right-to-left layouts; any
        // other value centres.
        text.gravity = when (label.alignment) {
            "left" -> Gravity.START
            "right" -> Gravity.END
            else -> Gravity.CENTER_HORIZONTAL
        }
        return text
    }

    private fun buildLine(line: LineObject): View {
        val view = View(mAct)
        view.setBackgroundColor(if (mAct.isNullOrEmpty(line.hex)) Color.GRAY else Color.parseColor(line.hex))
        // The height is in dp, 1 when the manifest gives none; a missing hex draws grey.
        view.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mAct.getDP(line.height ?: 1))
        return view
    }

    // An image as wide as the screen and ratio times as high; a tap runs its feature, if any.
    private fun buildImage(image: ImageObject, manifest: MainManifestFeed): View {
        val view = ImageView(mAct)
        view.scaleType = ImageView.ScaleType.CENTER_CROP
        view.adjustViewBounds = true
        val ratio = image.ratio
        if (ratio != null) {
            val width = mAct.resources.displayMetrics.widthPixels
            // Example: a 1080 px wide screen with ratio 0.5 fixes the height at 540 px; without
            // ratio adjustViewBounds sizes the view from the image.
            view.minimumHeight = (width * ratio).toInt()
            view.maxHeight = (width * ratio).toInt()
        }
        Glide.with(mAct).load(image.imageURL).into(view)
        // Images without a known featureID get no click handler and no content description.
        val feature = manifest.features[image.featureID]
        if (feature != null) {
            view.contentDescription = feature.title
            view.setOnClickListener { ManifestActionRunner.getInstance().runFeature(manifest, feature) }
        }
        return view
    }

    /**
     * The feature menu of build.one: a list when menuType is "0" (rows split by type0SeparatorHex
     * lines, numberRowsToShow rows per screen height when set), else a grid of menuColumnAmount
     * columns. buttonTextHex colours titles, buttonHex tints icons and fillHex fills the menu.
     * Unknown feature keys are skipped.
     */
    private fun buildMenu(keys: List<String>, manifest: MainManifestFeed, inflater: LayoutInflater): View {
        // Order follows build.one; keys missing from manifest.features are dropped.
        val features = keys.mapNotNull { manifest.features[it] }
        val textHex = getColorByPriorityList(listOf(manifest.buttonTextHex, "#000000"))
        // Icons fall back from buttonHex to primaryHex; each feature can still override with its
        // own iconHex and textHex.
        val iconHex = getColorByPriorityList(listOf(manifest.buttonHex, manifest.primaryHex, "#000000"))

        // "0" is the only menuType value that gives the list; any other value gives the grid.
        val menu: View = if (manifest.menuType == "0") {
            buildListMenu(features, manifest, inflater, textHex, iconHex)
        } else {
            val grid = ComposeView(mAct)
            // The grid's composition follows the activity, not the screen's view lifecycle: the
            // screen keeps its view while a feature is open, and a composition that waited on the
            // destroyed view lifecycle never drew again after back.
            grid.setViewTreeLifecycleOwner(mAct)
            val colorManager = object : FeatureIconsColorManager {
                override fun getTextColor(feature: FeatureObject): ComposeColor =
                    ComposeColor(Color.parseColor(getColorByPriorityList(listOf(feature.textHex, textHex))))

                override fun getIconColor(feature: FeatureObject): ComposeColor =
                    ComposeColor(Color.parseColor(getColorByPriorityList(listOf(feature.iconHex, iconHex))))

                // A feature without backgroundHex gets a circle in the icon colour.
                override fun getCircleColor(feature: FeatureObject): ComposeColor =
                    ComposeColor(Color.parseColor(getColorByPriorityList(listOf(feature.backgroundHex, iconHex))))
            }
            // Text that is not a number gives 3 columns, and so does zero or a negative count,
            // e.g. "0" or "-2".
            val columns = manifest.menuColumnAmount.toIntOrNull() ?: 3
            grid.setContent {
                // A tapped feature runs with the same manifest the menu was built from.
                FeatureIconsGrid(
                    features,
                    colorManager,
                    null,
                    if (columns > 0) columns else 3,
                    FeatureIconType.ICON,
                    48,
                    true
                ) { feature ->
                    ManifestActionRunner.getInstance().runFeature(manifest, feature)
                }
            }
            grid
        }

        // fillHex paints the whole menu view behind the list or grid.
        if (!mAct.isNullOrEmpty(manifest.fillHex))
            menu.setBackgroundColor(Color.parseColor(manifest.fillHex))
        return menu
    }

    private fun buildListMenu(features: List<FeatureObject>, manifest: MainManifestFeed, inflater: LayoutInflater, textHex: String, iconHex: String): View {
        val scroll = ScrollView(mAct)
        val list = LinearLayout(mAct)
        list.orientation = LinearLayout.VERTICAL
        // The inner list wraps its rows so the ScrollView can scroll when they outgrow the menu's
        // height.
        scroll.addView(list, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT))

        val rowsToShow = manifest.numberRowsToShow?.toIntOrNull()
        // #CCCCCC is the last separator colour in the priority list.
        val separator = getColorByPriorityList(listOf(manifest.type0SeparatorHex, "#CCCCCC"))

        features.forEachIndexed { index, feature ->
            val row = inflater.inflate(R.layout.menu_list_item, list, false)
            // Each feature's textHex overrides the menu text colour for its row.
            row.findViewById<TextView>(R.id.menu_list_title).apply {
                text = feature.title
                setTextColor(Color.parseColor(getColorByPriorityList(listOf(feature.textHex, textHex))))
            }
            val icon = row.findViewById<ImageView>(R.id.menu_list_icon)
            // Icon precedence: an imageURL loads through Glide untinted, a bundled icon name is
            // tinted, and a feature with neither hides its icon.
            if (!mAct.isNullOrEmpty(feature.imageURL)) {
                Glide.with(mAct).load(feature.imageURL).into(icon)
            } else if (!mAct.isNullOrEmpty(feature.image)) {
                icon.setImageDrawable(ManifestResourceRunner.getInstance().getMenuIcon(feature.image))
                icon.setColorFilter(Color.parseColor(getColorByPriorityList(listOf(feature.iconHex, iconHex))))
            } else {
                icon.visibility = View.GONE
            }
            val indicator = row.findViewById<TextView>(R.id.menu_list_indicator)
            // The row indicator uses the menu text colour, not the feature's own.
            indicator.visibility = if (manifest.listMenuShowIndicator) View.VISIBLE else View.GONE
            indicator.setTextColor(Color.parseColor(textHex))
            // A tap runs the feature with the manifest the list was built from.
            row.setOnClickListener { ManifestActionRunner.getInstance().runFeature(manifest, feature) }
            list.addView(row)

            // Separators go only between rows, so n features get n - 1 lines.
            if (index < features.size - 1) {
                val line = View(mAct)
                line.setBackgroundColor(Color.parseColor(separator))
                list.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, mAct.getDP(1)))
            }
        }

        // With numberRowsToShow, the rows share the menu's height so that many fit on screen.
        if (rowsToShow != null && rowsToShow > 0) {
            scroll.addOnLayoutChangeListener { _, _, top, _, bottom, _, oldTop, _, oldBottom ->
                if (bottom - top == oldBottom - oldTop) return@addOnLayoutChangeListener
                // Example: a 1200 px menu with numberRowsToShow 4 gives rows of 300 px; the
                // integer division drops any remainder.
                val rowHeight = (bottom - top) / rowsToShow
                // Posted so the row params change after the current layout pass instead of during
                // it.
                scroll.post {
                    for (i in 0 until list.childCount) {
                        val child = list.getChildAt(i)
                        // Only children with the row id are resized; the 1dp separators keep their
                        // height.
                        if (child.id == R.id.menu_list_row) {
                            child.layoutParams = child.layoutParams.apply { height = rowHeight }
                        }
                    }
                }
            }
        }
        return scroll
    }
}
