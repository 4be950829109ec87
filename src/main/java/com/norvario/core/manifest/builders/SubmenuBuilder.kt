/*
 * Turns each submenu section into a standalone Android view, one public method per section type;
 * the caller adds the returned views. Feature sections take a getFeature lookup from the caller,
 * except getFeatureListView, which builds its own. They set titles and icons through bindFeature
 * and route taps through runFeature. Audio and video sections drive an ExoPlayer passed in by the
 * caller, and the icons section is Compose content hosted in a ComposeView.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.net.Uri
import android.text.TextUtils
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.HorizontalScrollView
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.compose.ui.platform.AbstractComposeView
import androidx.compose.ui.platform.ComposeView
import androidx.compose.ui.platform.ViewCompositionStrategy
import androidx.core.text.HtmlCompat
import androidx.lifecycle.setViewTreeLifecycleOwner
import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.StyledPlayerView
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject
import com.norvario.core.utility.getColorByPriorityList

/**
 * Keyed by section type string. Looking up a type that is not listed returns null. For example,
 * "image" keeps 6dp above and 3dp below.
 */
val SUBMENU_SPACING_VALUES = mapOf(
    "feature" to SubmenuSpace(3,3),
    "hotButtons" to SubmenuSpace(3,3),
    "header" to SubmenuSpace(6,6),
    "textColumns" to SubmenuSpace(6,6),
    "image" to SubmenuSpace(6,3),
    "icons" to SubmenuSpace(4,0),
    "widget" to SubmenuSpace(3,3),
    "socialMediaView" to SubmenuSpace(6,6),
    "ticker" to SubmenuSpace(0,0),
    "foobar" to SubmenuSpace(0,0),
    "bodyText" to SubmenuSpace(6,6),
    "video" to SubmenuSpace(6,6),
    "audio" to SubmenuSpace(6,6),
    "featureList" to SubmenuSpace(3,3),
    "imageList" to SubmenuSpace(6,3),
    "horizontalImages" to SubmenuSpace(6,3)
)

/**
 * A [ViewCompositionStrategy] which disposes the composition of an [AbstractComposeView] whenever the view is
 * attached to or detached from a window.
 *
 * @see ViewCompositionStrategy.DisposeOnDetachedFromWindow
 */
val ViewCompositionStrategy.Companion.DisposeAbstractComposeViewOnAttachAndDetach: ViewCompositionStrategy get() = object : ViewCompositionStrategy {
    // Both attaching and detaching dispose the current composition. The returned lambda removes
    // only this listener, so once the strategy is uninstalled no further disposals occur.
    override fun installFor(view: AbstractComposeView): () -> Unit {
        val listener = object : View.OnAttachStateChangeListener {
            override fun onViewAttachedToWindow(v: View) {
                view.disposeComposition()
            }
            override fun onViewDetachedFromWindow(v: View) {
                view.disposeComposition()
            }
        }
        view.addOnAttachStateChangeListener(listener)
        return { view.removeOnAttachStateChangeListener(listener) }
    }
}

/**
 * Vertical space (dp) a submenu section of one type keeps above and below itself.
 */
data class SubmenuSpace(val top: Int, val bottom: Int)

/**
 * Builds the views of a submenu screen's sections (see buildSubmenuContent). Colours come from the
 * section first, then the submenu, then the manifest; feature sections look their features up with
 * getFeature and run them through ManifestActionRunner.
 */
class SubmenuBuilder {

    /**
     * An empty view dp high.
     */
    fun getVerticalSpacer(act: CoordinatorActivity, dp: Int): View {
        val spacer = View(act)
        // These are LinearLayout params, so the height applies as intended only inside a
        // LinearLayout.
        spacer.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, act.getDP(dp))
        return spacer
    }

    /**
     * The section's foobar, built like the main screen's.
     */
    fun getFoobarView(item: SubmenuItem, act: CoordinatorActivity): View {
        // A section without a foobar yields an empty View, so the caller always gets something to
        // add.
        val foobar = item.foobar ?: return View(act)
        return FoobarBuilder(act, foobar).buildFoobar(LayoutInflater.from(act))
    }

    /**
     * One wide button for the feature named by the section's url: its icon and title on the
     * section's fill colour.
     */
    fun getFeatureView(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity, feed: MainManifestFeed, getFeature: (String) -> FeatureObject): View {
        // The url is the key. Otherwise the first entry of items is used, and with neither an
        // empty View is returned. For example, url null and items ["a","b"] pick "a".
        val key = item.url ?: item.items?.firstOrNull() ?: return View(act)
        val feature = getFeature(key)
        // With a null parent, the XML width and height of the layout root are not applied; the
        // params given when the caller adds the view decide its size.
        val view = LayoutInflater.from(act).inflate(R.layout.submenu_feature, null, false)
        // The background list is feature, section, submenu, with no literal at the end. The text
        // list ends in black, and the icon list tries the manifest's primaryHex before black.
        // parseColor throws if the chosen value is not a colour string.
        view.setBackgroundColor(Color.parseColor(getColorByPriorityList(listOf(feature.backgroundHex, item.fillHex, submenu.fillHex))))
        bindFeature(
            act, feed, feature,
            view.findViewById(R.id.submenu_feature_icon),
            view.findViewById(R.id.submenu_feature_title),
            getColorByPriorityList(listOf(feature.textHex, item.textHex, submenu.textHex, "#000000")),
            getColorByPriorityList(listOf(feature.iconHex, item.buttonHex, submenu.buttonHex, feed.primaryHex, "#000000"))
        )
        view.setOnClickListener { runFeature(feed, feature) }
        return view
    }

    /**
     * A one-line scrolling text (tickerDefaultText) on tickerDefaultHex; a tap runs the ticker's
     * feature.
     */
    fun getTickerView(item: SubmenuItem, act: CoordinatorActivity): View {
        val text = TextView(act)
        text.text = item.tickerDefaultText ?: ""
        text.isSingleLine = true
        text.ellipsize = TextUtils.TruncateAt.MARQUEE
        text.marqueeRepeatLimit = -1
        // The marquee scrolls only while the view is selected, single-line and ellipsized with
        // MARQUEE; a repeat limit of -1 makes it scroll forever.
        text.isSelected = true
        text.textSize = 16f
        text.gravity = Gravity.CENTER_VERTICAL
        val padding = act.getDP(10)
        text.setPadding(padding, padding, padding, padding)
        text.setBackgroundColor(Color.parseColor(getColorByPriorityList(listOf(item.tickerDefaultHex, "#000000"))))
        text.setTextColor(Color.parseColor(getColorByPriorityList(listOf(item.tickerDefaultTextHex, "#FFFFFF"))))
        val featureID = item.ticker?.featureID
        // Without a featureID the ticker gets no click listener.
        if (featureID != null) {
            text.setOnClickListener {
                // The manifest is read at tap time, not build time. The cast throws if act is not
                // a ManifestActivity.
                val manifest = (act as com.norvario.core.manifest.ManifestActivity).manifest
                ManifestActionRunner.getInstance().runFeature(manifest, featureID)
            }
        }
        return text
    }

    /**
     * The image at the section's url, as wide as the screen and ratio times as high.
     */
    fun getImageView(item: SubmenuItem, act: CoordinatorActivity): View {
        val image = ImageView(act)
        // Only "fit" letterboxes the image; any other value, null included, crops it to fill.
        image.scaleType = if (item.scaleType == "fit") ImageView.ScaleType.FIT_CENTER else ImageView.ScaleType.CENTER_CROP
        image.adjustViewBounds = true
        image.contentDescription = item.title
        val ratio = item.ratio
        if (ratio != null) {
            // The width is the screen width less 20dp, and the height is that width times ratio.
            // If 20dp is 60px on a 1080px screen, ratio 0.5 gives 510px. Without a ratio no params
            // are set here.
            val width = act.resources.displayMetrics.widthPixels - act.getDP(20)
            image.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (width * ratio).toInt())
        }
        Glide.with(act).load(item.url).into(image)
        return image
    }

    /**
     * A row of equal buttons, one per listed feature, each with its icon above its title.
     */
    fun getHotButtonsView(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity, feed: MainManifestFeed, getFeature: (String) -> FeatureObject): View {
        val row = LinearLayout(act)
        row.orientation = LinearLayout.HORIZONTAL
        val inflater = LayoutInflater.from(act)
        // Null items gives an empty row. Every button has weight 1 and width 0, so they share the
        // width equally, and 3dp margins on each side leave 6dp between neighbours.
        item.items?.forEach { key ->
            val feature = getFeature(key)
            // Inflated against row without attaching so the XML root params resolve, though
            // addView below replaces them.
            val button = inflater.inflate(R.layout.submenu_hot_button, row, false)
            button.setBackgroundColor(Color.parseColor(getColorByPriorityList(listOf(feature.backgroundHex, item.fillHex, submenu.fillHex))))
            bindFeature(
                act, feed, feature,
                button.findViewById(R.id.submenu_hot_button_icon),
                button.findViewById(R.id.submenu_hot_button_title),
                getColorByPriorityList(listOf(feature.textHex, item.textHex, submenu.textHex, "#000000")),
                getColorByPriorityList(listOf(feature.iconHex, item.buttonHex, submenu.buttonHex, feed.primaryHex, "#000000"))
            )
            button.setOnClickListener { runFeature(feed, feature) }
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            params.setMargins(act.getDP(3), 0, act.getDP(3), 0)
            row.addView(button, params)
        }
        return row
    }

    /**
     * The icons grid of the section's features (FeatureIconsGrid).
     */
    fun getIconsView(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity, feed: MainManifestFeed, getFeature: (String) -> FeatureObject): View {
        // Colours are resolved before the ComposeView exists and passed to the content. The circle
        // list ends without a literal fallback.
        val content = SubmenuBuilderGetIconsViewContent(
            item,
            submenu,
            getFeature,
            getColorByPriorityList(listOf(item.textHex, submenu.textHex, "#000000")),
            getColorByPriorityList(listOf(item.buttonHex, submenu.buttonHex, feed.primaryHex, "#000000")),
            getColorByPriorityList(listOf(item.circleHex, submenu.circleHex)),
            feed
        )
        val compose = ComposeView(act)
        // Follows the activity's lifecycle, as the main menu grid does, so it draws again after back.
        compose.setViewTreeLifecycleOwner(act)
        compose.setContent { content() }
        return compose
    }

    /**
     * A list of the section's features, one row each (icon, title, arrow), split by lines.
     * Unknown feature ids show a toast and an empty row.
     */
    fun getFeatureListView(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity, feed: MainManifestFeed, linearLayout: LinearLayout): View {
        // The lookup is built here from feed, this builder and act, rather than taken from the
        // caller.
        val getFeature = SubmenuBuilderGetFeatureListViewGetFeature(feed, this, act)
        // Inflated against linearLayout without attaching, so its XML layout params are kept. The
        // cast throws if the layout root is not a LinearLayout.
        val list = LayoutInflater.from(act).inflate(R.layout.submenu_feature_list_view, linearLayout, false) as LinearLayout
        list.setBackgroundColor(Color.parseColor(getColorByPriorityList(listOf(item.fillHex, submenu.fillHex))))
        // Section-level colours are computed once; each row still tries the feature's own textHex
        // and iconHex first.
        val textHex = getColorByPriorityList(listOf(item.textHex, submenu.textHex, "#000000"))
        val iconHex = getColorByPriorityList(listOf(item.buttonHex, submenu.buttonHex, feed.primaryHex, "#000000"))
        val inflater = LayoutInflater.from(act)
        val keys = item.items ?: listOf()
        keys.forEachIndexed { index, key ->
            val feature = getFeature(key)
            val row = inflater.inflate(R.layout.menu_list_item, list, false)
            bindFeature(
                act, feed, feature,
                row.findViewById(R.id.menu_list_icon),
                row.findViewById(R.id.menu_list_title),
                getColorByPriorityList(listOf(feature.textHex, textHex)),
                getColorByPriorityList(listOf(feature.iconHex, iconHex))
            )
            row.findViewById<TextView>(R.id.menu_list_indicator).setTextColor(Color.parseColor(textHex))
            row.setOnClickListener { runFeature(feed, feature) }
            list.addView(row)
            // Lines go only between rows: 3 keys give 2 lines, a single key none. Each line is 1dp
            // high in the text colour at 20% opacity.
            if (index < keys.size - 1) {
                val line = View(act)
                line.setBackgroundColor(Color.parseColor(textHex))
                line.alpha = 0.2f
                list.addView(line, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, act.getDP(1)))
            }
        }
        return list
    }

    /**
     * The section's title and subtitle, aligned by its alignment.
     */
    fun getHeaderView(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity, feed: MainManifestFeed): View {
        val header = LinearLayout(act)
        header.orientation = LinearLayout.VERTICAL
        val textColor = Color.parseColor(getColorByPriorityList(listOf(item.textHex, submenu.textHex, "#000000")))
        val title = TextView(act)
        // The title is always added, and is empty when null, so the header keeps a title line even
        // without text.
        title.text = item.title ?: ""
        title.textSize = 22f
        title.setTypeface(title.typeface, android.graphics.Typeface.BOLD)
        title.setTextColor(textColor)
        title.gravity = gravityOf(item.alignment)
        // Added without params, a child of a vertical LinearLayout spans the full width, so
        // gravity visibly aligns its text.
        header.addView(title)
        if (!item.subtitle.isNullOrEmpty()) {
            val subtitle = TextView(act)
            subtitle.text = item.subtitle
            subtitle.textSize = 16f
            subtitle.setTextColor(textColor)
            subtitle.gravity = gravityOf(item.alignment)
            header.addView(subtitle)
        }
        return header
    }

    /**
     * Play/pause controls for the audio at the section's url, under its title. The player starts
     * on its own when the section autoplays.
     */
    fun getAudioView(item: SubmenuItem, act: CoordinatorActivity, player: ExoPlayer): View {
        val audio = LinearLayout(act)
        audio.orientation = LinearLayout.VERTICAL
        if (!item.title.isNullOrEmpty()) {
            val title = TextView(act)
            title.text = item.title
            title.textSize = 16f
            audio.addView(title)
        }
        // With an empty url the player is left unchanged, and the controls below still show
        // whatever it holds. setMediaItem replaces the player's current item, so when one player
        // serves several sections the last call wins.
        if (!item.url.isNullOrEmpty()) {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(item.url)))
            player.prepare()
            // prepare starts loading; playWhenReady decides whether playback begins once the media
            // is ready.
            player.playWhenReady = item.autoplay
        }
        val controls = PlayerControlView(act)
        controls.player = player
        // A timeout of 0 keeps the controls visible instead of hiding them after inactivity.
        controls.showTimeoutMs = 0
        audio.addView(controls, LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT))
        return audio
    }

    /**
     * A video player for the video at the section's url, ratio (default 9:16) times as high as it
     * is wide. The screen's title names the video for accessibility.
     */
    fun getVideoView(item: SubmenuItem, act: CoordinatorActivity, player: ExoPlayer, title: String): View {
        val video = StyledPlayerView(act)
        video.player = player
        // The section's own title is used first; the screen title is only the fallback.
        video.contentDescription = item.title ?: title
        val width = act.resources.displayMetrics.widthPixels - act.getDP(20)
        // 0.5625 is 9/16, so a 1000px wide player is 562px high.
        video.layoutParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (width * (item.ratio ?: 0.5625)).toInt())
        if (!item.url.isNullOrEmpty()) {
            player.setMediaItem(MediaItem.fromUri(Uri.parse(item.url)))
            player.prepare()
            player.playWhenReady = item.autoplay
        }
        return video
    }

    /**
     * The section's text (simple HTML allowed), aligned by its alignment.
     */
    fun getBodyTextView(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity, feed: MainManifestFeed): View {
        val text = TextView(act)
        // FROM_HTML_MODE_COMPACT separates block elements with single line breaks. Null text
        // renders as empty.
        text.text = HtmlCompat.fromHtml(item.text ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
        text.textSize = 16f
        text.setTextColor(Color.parseColor(getColorByPriorityList(listOf(item.textHex, submenu.textHex, "#000000"))))
        text.gravity = gravityOf(item.alignment)
        return text
    }

    /**
     * Two text columns side by side: leftColumn and rightColumn.
     */
    fun getTextColumnsView(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity, feed: MainManifestFeed): View {
        val row = LinearLayout(act)
        row.orientation = LinearLayout.HORIZONTAL
        val textColor = Color.parseColor(getColorByPriorityList(listOf(item.textHex, submenu.textHex, "#000000")))
        // Both columns are always added, and a null one is empty, so the left column keeps half
        // the width even when the right has no text. Each column has weight 1 and a 6dp end
        // margin, the right column included.
        for (column in listOf(item.leftColumn, item.rightColumn)) {
            val text = TextView(act)
            text.text = HtmlCompat.fromHtml(column ?: "", HtmlCompat.FROM_HTML_MODE_COMPACT)
            text.textSize = 16f
            text.setTextColor(textColor)
            val params = LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f)
            params.marginEnd = act.getDP(6)
            row.addView(text, params)
        }
        return row
    }

    /**
     * A horizontally scrolling row of images (horizontalImageItems), height dp high; a tap on one
     * runs its feature.
     */
    fun getHorizontalImagesView(item: SubmenuItem, act: CoordinatorActivity, feed: MainManifestFeed, getFeature: (String) -> FeatureObject): View {
        val scroll = HorizontalScrollView(act)
        scroll.isHorizontalScrollBarEnabled = false
        val row = LinearLayout(act)
        row.orientation = LinearLayout.HORIZONTAL
        scroll.addView(row)
        // item.height is in dp and applies to every image. Widths wrap their content, and
        // adjustViewBounds lets each width follow its image's aspect ratio.
        val height = act.getDP(item.height)
        item.horizontalImageItems?.forEach { entry ->
            val image = ImageView(act)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            image.adjustViewBounds = true
            image.contentDescription = entry.accessibilityText
            val params = LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, height)
            params.marginEnd = act.getDP(6)
            Glide.with(act).load(entry.imageURL).into(image)
            // An empty featureID leaves the image without a listener. Otherwise getFeature runs at
            // tap time, not while building.
            if (entry.featureID.isNotEmpty()) {
                image.setOnClickListener { runFeature(feed, getFeature(entry.featureID)) }
            }
            row.addView(image, params)
        }
        return scroll
    }

    /**
     * The images listed in the section's items (image URLs), one under the other at full width.
     */
    fun getImageListView(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity, linearLayout: LinearLayout): View {
        val list = LinearLayout(act)
        list.orientation = LinearLayout.VERTICAL
        // Here items are image URLs, not feature keys as in the other sections. Null items gives
        // an empty list. Each image fills the width and sits 6dp above the next.
        item.items?.forEach { url ->
            val image = ImageView(act)
            image.adjustViewBounds = true
            image.scaleType = ImageView.ScaleType.FIT_CENTER
            val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
            params.bottomMargin = act.getDP(6)
            Glide.with(act).load(url).into(image)
            list.addView(image, params)
        }
        return list
    }

    // Title, icon (imageURL first, else the named menu icon tinted iconHex) of a feature.
    private fun bindFeature(act: CoordinatorActivity, feed: MainManifestFeed, feature: FeatureObject, icon: ImageView, title: TextView, textHex: String, iconHex: String) {
        // imageURL takes precedence over the named image, the reverse of SectionZeroBuilder's
        // order. Only the named icon gets the iconHex tint.
        title.text = feature.title
        title.setTextColor(Color.parseColor(textHex))
        if (!feature.imageURL.isNullOrEmpty()) {
            Glide.with(act).load(feature.imageURL).into(icon)
        } else if (!feature.image.isNullOrEmpty()) {
            icon.setImageDrawable(ManifestResourceRunner.getInstance().getMenuIcon(feature.image))
            icon.setColorFilter(Color.parseColor(iconHex))
        } else {
            // With no image the icon is GONE, so the title takes its space.
            icon.visibility = View.GONE
        }
    }

    // Features without a type are blank placeholders and do nothing.
    private fun runFeature(feed: MainManifestFeed, feature: FeatureObject) {
        if (feature.type != null) ManifestActionRunner.getInstance().runFeature(feed, feature)
    }

    /**
     * alignment must be non-null. Any value other than "left" or "right", such as "center" or an
     * empty string, centres the text.
     */
    private fun gravityOf(alignment: String): Int = when (alignment) {
        "left" -> Gravity.START
        "right" -> Gravity.END
        else -> Gravity.CENTER_HORIZONTAL
    }
}
