/*
 * Fills a submenu's LinearLayout from its section list and then styles the base layout. Each
 * section adds a top spacer, a view chosen by the section's type, and a bottom spacer, in that
 * order. Before the loop, the function works out whether the submenu is opened from a tab bar
 * entry, and passes that flag to widget views. If the submenu is not scrollable, it moves the
 * LinearLayout out of its ScrollView. Audio and video sections each create an ExoPlayer and append
 * it to the caller's players list, which keeps the players after this returns.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ScrollView

import com.bumptech.glide.Glide
import com.google.android.exoplayer2.ExoPlayer
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject

internal suspend fun SubmenuBuilder.buildSubmenuContent(
    mAct: CoordinatorActivity,
    submenu: SubmenuObject,
    baseLayout: FrameLayout,
    linearLayout: LinearLayout,
    backgroundImage: ImageView,
    submenuIdOrURL: String?,
    getFeature: (String) -> FeatureObject,
    players: MutableList<ExoPlayer>,
    title: String
) {
    // The cast and !! throw if the activity is not a ManifestActivity or its manifest is not
    // loaded yet.
    val feed = (mAct as ManifestActivity).manifest!!
    // true when this submenu is opened from one of the tab bar entries
    var isTabBar = false
    // isTabBar becomes true when any tab's feature has a submenuID or url equal to submenuIdOrURL.
    feed.tabBar?.tabs?.forEach { t ->
        if ((mAct as ManifestActivity).manifest!!.features[t]?.submenuID == submenuIdOrURL
                || (mAct as ManifestActivity).manifest!!.features[t]?.url == submenuIdOrURL) isTabBar = true
    }

    // Counts the players created here and serves as the index into players, so
    // players[currentPlayer++] is the player just added only while players held nothing before
    // this call.
    var currentPlayer = 0
    var player: ExoPlayer
    // Each widget section gets the next index in order: 0, 1, 2, and so on.
    var widgetIndex = 0

    // The LinearLayout must be removed from the ScrollView before it is added to baseLayout,
    // because an Android view can have only one parent and addView throws otherwise.
    if (!submenu.scrollable) {
        val scrollViewToRemove =
            baseLayout.findViewById<ScrollView>(R.id.submenu_scroll)
        scrollViewToRemove.removeView(linearLayout)
        baseLayout.removeView(scrollViewToRemove)
        baseLayout.addView(linearLayout)
        linearLayout.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
    }

    // Sections of these types get no 14 dp outer spacer at the start or end of the submenu.
    val specialSpaceCases = listOf("foobar", "ticker")

    // sections!![0] throws if sections is null or empty.
    if (!specialSpaceCases.contains(submenu.sections!![0].type)) linearLayout.addView(getVerticalSpacer(mAct, 14))

    for (item in submenu.sections!!) {
        // A section's margin replaces both its top and bottom spacer, truncated by toInt, so 8.7
        // gives 8 on each side. Without a margin, the per-type table is used, and !! throws for a
        // type that has no entry there.
        linearLayout.addView(getVerticalSpacer(
            mAct,
            item.margin?.toInt() ?: SUBMENU_SPACING_VALUES[item.type]!!.top
        ))

        // Types not listed here become an empty View, but they still get their spacers.
        val view: View = when (item.type) {
            "foobar" -> getFoobarView(item, mAct)
            "feature" -> getFeatureView(item, submenu, mAct, feed, getFeature)
            "widget" -> getWidgetView(item, mAct, isTabBar, widgetIndex++)
            "ticker" -> getTickerView(item, mAct)
            "image" -> getImageView(item, mAct)
            "hotButtons" -> getHotButtonsView(item, submenu, mAct, feed, getFeature)
            "icons" -> getIconsView(item, submenu, mAct, feed, getFeature)
            "featureList" -> getFeatureListView(
                item,
                submenu,
                mAct,
                feed,
                linearLayout
            )
            "header" -> getHeaderView(
                item,
                submenu,
                mAct,
                feed
            )
            "audio" -> {
                // A new player is built for each audio or video section and recorded in players so
                // the caller can release it later.
                player = ExoPlayer.Builder(mAct).build()
                players.add(player)
                getAudioView(
                    item,
                    mAct,
                    players[currentPlayer++]
                )
            }
            "video" -> {
                player = ExoPlayer.Builder(mAct).build()
                players.add(player)
                getVideoView(
                    item,
                    mAct,
                    players[currentPlayer++],
                    title
                )
            }
            "bodyText" -> getBodyTextView(
                item,
                submenu,
                mAct,
                feed
            )
            "textColumns" -> getTextColumnsView(
                item,
                submenu,
                mAct,
                feed
            )
            "horizontalImages" -> getHorizontalImagesView(item, mAct, feed, getFeature)
            "imageList" -> getImageListView(item, submenu, mAct, linearLayout)
            "socialMediaView" -> getSocialFeed(item, submenu, mAct)
            else -> View(mAct)
        }

        // These three types span the full width, and every other view gets 10 dp of horizontal
        // padding.
        if (item.type !in listOf("foobar", "ticker", "icons"))
            view.setPadding(mAct.getDP(10), 0, mAct.getDP(10), 0)

        linearLayout.addView(view)

        linearLayout.addView(getVerticalSpacer(
            mAct,
            item.margin?.toInt() ?: SUBMENU_SPACING_VALUES[item.type]!!.bottom
        ))
    }

    // last() throws on an empty list, matching the first-section check above.
    if (!specialSpaceCases.contains(submenu.sections!!.last().type)) linearLayout.addView(getVerticalSpacer(mAct, 14))

    // optional background image
    if (submenu.backgroundImageURL != null && submenu.backgroundImageURL != "" && !(mAct as ManifestActivity).isDestroyed) {
        backgroundImage.visibility = View.VISIBLE
        // backgroundImageAlpha is converted to a Float and used as the view's alpha.
        backgroundImage.alpha = submenu.backgroundImageAlpha.toFloat()

        // Only "fit" selects FIT_CENTER, and any other value, including null, crops to fill.
        if (submenu.backgroundImageScaleType == "fit") backgroundImage.scaleType = ImageView.ScaleType.FIT_CENTER
            else backgroundImage.scaleType = ImageView.ScaleType.CENTER_CROP

        // Glide loads the image asynchronously, so the image can appear after this function has
        // returned.
        Glide.with(mAct)
            .load(submenu.backgroundImageURL).into(backgroundImage)
    }

    // Only a non-empty hex is applied, and Color.parseColor throws IllegalArgumentException if the
    // string is malformed.
    if (submenu.backgroundHex != "") baseLayout.setBackgroundColor(Color.parseColor(submenu.backgroundHex))
}
