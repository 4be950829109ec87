/*
 * MapPoint is a map pin read from JSON by Moshi, whose annotations bind each JSON key to a field.
 * It also serves as a clustering item on the map and sorts by title. Its phone, email, link and
 * social fields feed two outputs: a Vector of ContactInfo records and a plain-text message for
 * sharing. The favorited flag has no JSON key and stays local state.
 */
package com.norvario.core.models

import com.google.android.gms.maps.model.LatLng
import com.google.maps.android.clustering.ClusterItem
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.squareup.moshi.Json
import java.io.Serializable
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Vector

data class MapPoint(
        @field:Json(name = "address")         var address:         String?,
        @field:Json(name = "description")     var description:     String?,
        @field:Json(name = "directions")      var directions:      Boolean? = true,
        @field:Json(name = "email")           var email:           List<MapPointEmail> = listOf(),
        @field:Json(name = "endDate")         var endDate:         Long?,
        @field:Json(name = "extra")           var extra:           Any?,
        @field:Json(name = "facebookLink")    var facebookLink:    String = "",
        var favorited: Boolean = false,
        @field:Json(name = "filterPrimary")   var filterPrimary:   String?,
        @field:Json(name = "filterSecondary") var filterSecondary: String?,
        @field:Json(name = "images")          var images:          List<MapPointImage> = listOf(),
        @field:Json(name = "latitude")        var latitude:        String?,
        @field:Json(name = "longitude")       var longitude:       String?,
        @field:Json(name = "links")           var links:           List<MapPointLink> = listOf(),
        @field:Json(name = "pinID")           var pinID:           String?,
        @field:Json(name = "pinType")         var pinType:         String?,
        @field:Json(name = "phone")           var phone:           List<MapPointPhone> = listOf(),
        @field:Json(name = "startDate")       var startDate:       Long?,
        @field:Json(name = "status")          var status:          String?,
        @field:Json(name = "subtitle")        var subtitle:        String?,
        @field:Json(name = "tags")            var tags:            List<String>?,
        @Json(name = "title")                 var titleRaw:        String = "",
        @field:Json(name = "twitterHandle")   var twitterHandle:   String = ""
) : Serializable, ClusterItem, Comparable<MapPoint> {
    // The no-argument constructor sets every nullable field to null and every list to empty. The
    // social strings and titleRaw become empty, directions is true and favorited is false.
    constructor() : this(null, null, true, listOf(), null, null, "", false, null, null,
            listOf(), null, null, listOf(), null, null, listOf(),
            null, null, null, null, "", "")

    // A missing or unparseable coordinate becomes 0.0 instead of throwing. For example, a latitude
    // of "abc" with a longitude of "12.5" places the pin at (0.0, 12.5).
    override fun getPosition(): LatLng {
        val lat = latitude?.toDoubleOrNull() ?: 0.0
        val lng = longitude?.toDoubleOrNull() ?: 0.0
        return LatLng(lat, lng)
    }

    override fun getTitle(): String = titleRaw
    // Pins have no snippet text in the clustering API.
    override fun getSnippet(): String? = null

    // Sorting compares titles by character values, so the order is case-sensitive: "Zoo" comes
    // before "apple" because 'Z' (90) is less than 'a' (97).
    override fun compareTo(other: MapPoint): Int = title.compareTo(other.title)

    // Entries come out in a fixed order: all phones, then emails, then links, then Facebook and
    // then Twitter. Each list keeps its own order.
    fun getContactInformation(): Vector<ContactInfo> {
        val contactInfo = Vector<ContactInfo>()
        if (phone.isNotEmpty()) {
            for (p in phone) {
                val ci = ContactInfo()
                ci.setDataType(ContactInfo.DataType.PHONE)
                ci.setName(p.name)
                ci.setData(p.number)
                contactInfo.add(ci)
            }
        }

        if (email.isNotEmpty()) {
            for (e in email) {
                val ci = ContactInfo()
                ci.setDataType(ContactInfo.DataType.EMAIL)
                ci.setName(e.name)
                ci.setData(e.email)
                contactInfo.add(ci)
            }
        }

        if (links.isNotEmpty()) {
            for (l in links) {
                val ci = ContactInfo()
                ci.setDataType(ContactInfo.DataType.LINK)
                ci.setName(l.name)
                ci.setData(l.link)
                contactInfo.add(ci)
            }
        }

        // An empty string means a social account is absent, so only non-empty values produce an
        // entry. Those entries get a fixed display name instead of one from the data.
        if (facebookLink != "" || twitterHandle != "") {
            if (facebookLink != "") {
                val ci = ContactInfo()
                ci.setData(facebookLink)
                ci.setDataType(ContactInfo.DataType.FACEBOOK)
                ci.setName("Facebook")
                contactInfo.add(ci)
            }

            if (twitterHandle != "") {
                val ci = ContactInfo()
                ci.setData(twitterHandle)
                ci.setDataType(ContactInfo.DataType.TWITTER)
                ci.setName("Twitter")
                contactInfo.add(ci)
            }
        }

        return contactInfo
    }

    // Builds the share text section by section, adding a section only when its data is present.
    // The activity is used only to read the app name and app id resources for the footer.
    fun sharePin(mAct: CoordinatorActivity) : String {
        var strSharePin = ""

        if (title.isNotEmpty()) {
            strSharePin += "$title\n\n"
        }

        // A subtitle that is null or empty adds nothing, and neither does an empty title.
        if (subtitle != null && subtitle!!.isNotEmpty()) {
            strSharePin += "$subtitle\n\n"
        }


        strSharePin += "Location Information\n"
        strSharePin += "----------------------------\n"

        // The pattern gives month/day/two-digit year and a 12-hour clock with an AM/PM marker. It
        // uses the device's default locale and time zone.
        val sdf = SimpleDateFormat("MM/dd/yy hh:mm a")

        // The dates are seconds since the epoch, and Date expects milliseconds. For example,
        // 1000000000 becomes 1000000000000 ms.
        startDate?.let {
            strSharePin += "Start: ${sdf.format(Date(it * 1000))}\n"
        }

        endDate?.let {
            strSharePin += "End: ${sdf.format(Date(it * 1000))}\n"
        }

        if (phone.isNotEmpty()) {
            // The heading is plural only for more than one entry: one phone gives "Phone", two
            // give "Phones". The email and link sections below follow the same rule.
            strSharePin += if (phone.size > 1) "Phones\n" else "Phone\n"
            strSharePin += "-----------\n"
            for (p in phone) {
                // The "Name:" line is dropped when the name is empty, but the number line is
                // always written.
                strSharePin += if (p.name.isNotEmpty()) "Name: ${p.name}\n" else ""
                strSharePin += "Number: ${p.number}\n"
            }

            // The trailing blank line separates this section from the next one.
            strSharePin += "\n"
        }

        if (email.isNotEmpty()) {
            strSharePin += if (email.size > 1) "Emails\n" else "Email\n"
            strSharePin += "-----------\n"
            for (e in email) {
                strSharePin += if (e.name.isNotEmpty()) "Name: ${e.name}\n" else ""
                strSharePin += "Email: ${e.email}\n"
            }

            strSharePin += "\n"
        }

        if (links.isNotEmpty()) {
            strSharePin += if (links.size > 1) "Weblinks\n" else "Weblink\n"
            strSharePin += "-----------\n"
            for (l in links) {
                strSharePin += if (l.name.isNotEmpty()) "Name: ${l.name}\n" else ""
                strSharePin += "URL: ${l.link}\n"
            }

            strSharePin += "\n"
        }

        // The "Social Media" heading is printed once when either account is present, and each
        // account line follows it only if that account is set.
        if (facebookLink.isNotEmpty() || twitterHandle.isNotEmpty()) {
            strSharePin += "Social Media\n"
            strSharePin += "------------------\n"
        }

        if (facebookLink.isNotEmpty()) {
            strSharePin += "Facebook Page: $facebookLink\n"
        }
        if (twitterHandle.isNotEmpty()) {
            strSharePin += "Twitter Account: $twitterHandle\n"
        }

        val appName = mAct.resources.getString(R.string.app_name)
        val appId = mAct.getString(R.string.app_id)
        // The footer is always appended, with two newlines before it, even when every section
        // above was empty.
        strSharePin += "\n\nShared from the $appName app at https://apps.share-host.example/share/$appId"
        return strSharePin
    }
}
