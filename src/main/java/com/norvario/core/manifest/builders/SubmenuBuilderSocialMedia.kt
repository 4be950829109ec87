/*
 * Shows a downloaded social media feed inside a submenu section. getSocialFeed returns an empty
 * FrameLayout at once and starts the download. When the feed arrives, a SocialFeedUpdate is added
 * on the UI thread, and its init calls buildSocialMediaView to turn each post into an inflated
 * card. The container is therefore always empty when first laid out and fills in later. It stays
 * empty for good on a non-https url or a failed download.
 */
package com.norvario.core.manifest.builders

import android.annotation.SuppressLint
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.SubmenuItem
import com.norvario.core.models.SubmenuObject
import com.norvario.core.models.SubmenuSocialMediaFeed
import com.norvario.core.parsers.SubmenuSocialMediaController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.getColorByPriorityList
import java.text.DateFormat
import java.util.Date

/**
 * The social media section: an empty frame that receives the feed's posts once the feed at the
 * section's url (an https URL) has downloaded.
 */
internal fun SubmenuBuilder.getSocialFeed(item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity): View {
    val container = FrameLayout(act)
    val url = item.url
    // Only https URLs are downloaded; a null url or any other url leaves the frame empty
    // permanently.
    if (url == null || !url.startsWith("https://")) return container
    SubmenuSocialMediaController(act).download(url, object : ReturnDelegate<SubmenuSocialMediaFeed> {
        override fun receive(value: SubmenuSocialMediaFeed) {
            // The view is added through runOnUiThread because views may only be changed on the
            // main thread. The isDestroyed check skips the add when the activity closed while the
            // feed was downloading.
            act.runOnUiThread {
                if (!act.isDestroyed) container.addView(SocialFeedUpdate(value, this@getSocialFeed, item, submenu, act))
            }
        }

        // A failed download is only logged; the frame stays empty and the user sees no message.
        override fun error(error: String) {
            OCVLog.e("Submenu", "Social media feed failed: $error")
        }
    })
    return container
}

/**
 * The posts of a social media feed, one card each: author and date, text, image. A tap on a post
 * with a link opens it.
 */
@SuppressLint("InflateParams")
internal fun SubmenuBuilder.buildSocialMediaView(socialMedia: SubmenuSocialMediaFeed, item: SubmenuItem, submenu: SubmenuObject, act: CoordinatorActivity): View {
    val list = LinearLayout(act)
    list.orientation = LinearLayout.VERTICAL
    // Text colour is taken from the item's textHex, then the submenu's, then black. The same
    // colour is applied to the author, date and text of every card.
    val textColor = Color.parseColor(getColorByPriorityList(listOf(item.textHex, submenu.textHex, "#000000")))
    val inflater = LayoutInflater.from(act)
    for (post in socialMedia.entries) {
        val card = inflater.inflate(R.layout.submenu_social_post, null, false)
        card.findViewById<TextView>(R.id.submenu_social_author).apply {
            // The author label falls back to the post type, then to an empty label.
            text = post.author ?: post.type ?: ""
            setTextColor(textColor)
        }
        card.findViewById<TextView>(R.id.submenu_social_date).apply {
            // date is in seconds since the epoch and is multiplied by 1000 for Date, which takes
            // milliseconds; for example, 1700 becomes 1700000 ms. It is formatted in the device
            // locale with a medium date and a short time, and a post without a date gets an empty
            // label.
            text = post.date?.let { DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(Date(it * 1000)) } ?: ""
            setTextColor(textColor)
        }
        card.findViewById<TextView>(R.id.submenu_social_text).apply {
            text = post.text ?: ""
            setTextColor(textColor)
        }
        val image = card.findViewById<ImageView>(R.id.submenu_social_image)
        // Without an image, the ImageView is removed from layout so the card shrinks to its text.
        if (post.imageURL.isNullOrEmpty()) {
            image.visibility = View.GONE
        } else {
            Glide.with(act).load(post.imageURL).into(image)
        }
        val link = post.link
        // link is copied to a local val so the non-null smart cast holds inside the listener.
        // Posts without a link get no click handler.
        if (!link.isNullOrEmpty()) card.setOnClickListener { TransactionCoordinator.getInstance().openLink(link) }
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        // The 8dp gap is set below every card, including the last one.
        params.bottomMargin = act.getDP(8)
        list.addView(card, params)
    }
    return list
}

/**
 * Holds the view of a downloaded social media feed (built by buildSocialMediaView).
 */
class SocialFeedUpdate(
    val feed: SubmenuSocialMediaFeed,
    builder: SubmenuBuilder,
    item: SubmenuItem,
    submenu: SubmenuObject,
    activity: CoordinatorActivity
) : FrameLayout(activity) {
    /**
     * The feed view is built once here; feed stays readable through the property.
     */
    init {
        addView(builder.buildSocialMediaView(feed, item, submenu, activity))
    }
}
