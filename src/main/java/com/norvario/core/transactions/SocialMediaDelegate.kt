/*
 * Builds a social media web link from a network type and an id, then opens it with an ACTION_VIEW
 * intent. When there is no link or nothing can open it, it logs instead of throwing. getLink does
 * the building and is public, so callers can use it on its own. The companion maps types to web
 * addresses and to display names, and both maps are keyed by the lower-cased type.
 */
package com.norvario.core.transactions

import android.content.Intent
import android.net.Uri
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.error.OCVLog

/**
 * Opens a social media page or post: [id] is a full link, or the page name / post id on the
 * network named by [type] ("facebook", "facebookPost", "twitter", "instagram", "youtube").
 * The link is handed to the system, which opens the network's app when it is installed and
 * the browser otherwise. [title] names the page in the log when it cannot be opened.
 */
class SocialMediaDelegate(
    private val act: CoordinatorActivity,
    private val type: String,
    private val title: String?,
    private val id: String?
) : Delegate {

    override fun execute() {
        val link = getLink()
        if (link == null) {
            OCVLog.e(OCVLog.SOCIAL_MEDIA, "No $type link for ${title ?: "this item"}")
            return
        }
        try {
            // startActivity throws ActivityNotFoundException when no app handles the link. The
            // exception is caught and logged here.
            act.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(link)))
        } catch (e: Exception) {
            OCVLog.e(OCVLog.SOCIAL_MEDIA, "Could not open $link: ${e.message}")
        }
    }

    /** The web link of the page or post, or null when there is nothing to open. */
    fun getLink(): String? {
        // Trimmed so that spaces around a full link in the feed don't make it look like a bare id.
        val target = id?.trim()
        if (target.isNullOrEmpty()) return null
        // A full link is used as is, whatever the type.
        if (target.startsWith("http://") || target.startsWith("https://")) return target
        // The type is lower-cased with Kotlin's root-locale lowercase, so "facebookPost" finds
        // "facebookpost". An unknown type gives null.
        val address = WEB_ADDRESSES[type.lowercase()] ?: return null
        // For example, type "Twitter" with id " @news " gives the twitter address followed by
        // "news".
        return address + target.removePrefix("@")
    }

    companion object {
        /** Web address of each network's pages, by type. */
        private val WEB_ADDRESSES = mapOf(
            "facebook" to "https://www.facebook.com/",
            "facebookpost" to "https://www.facebook.com/",
            "twitter" to "https://twitter.com/",
            "instagram" to "https://www.instagram.com/",
            "youtube" to "https://www.youtube.com/"
        )

        /** How each network is named to the user, by type. */
        private val NAMES = mapOf(
            "facebook" to "Facebook",
            "facebookpost" to "Facebook",
            "twitter" to "Twitter",
            "instagram" to "Instagram",
            "youtube" to "YouTube"
        )

        /** The network's name for a social media type, or null when [type] names no network. */
        @JvmStatic
        fun getNetworkName(type: String): String? = NAMES[type.lowercase()]
    }
}
