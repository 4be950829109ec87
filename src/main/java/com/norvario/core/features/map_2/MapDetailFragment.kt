/*
 * Fills the pin detail layout from the MapPoint and MapV4Feed passed in the arguments, hiding each
 * optional view whose value is null or empty. Once the views are bound, finishLoading is called.
 * The options menu reads the same item, so it needs onViewInflated to have run first. Contact rows
 * and detail buttons dispatch through TransactionCoordinator and createDetailButtons, and the
 * favourite toggle reads, edits and writes back the cached pinID list.
 */
package com.norvario.core.features.map_2

import android.graphics.Color
import android.os.Bundle
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.CarouselView
import com.norvario.core.manifest.builders.createDetailButtons
import com.norvario.core.models.CarouselItem
import com.norvario.core.models.ContactInfo
import com.norvario.core.models.DetailButtonsArrayItem
import com.norvario.core.models.MapPoint
import com.norvario.core.models.MapV4Feed
import com.norvario.core.models.SingleDetailButton
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.Vector

/**
 * Detail screen of one map pin: images, title, subtitle, pin type and status, dates, address with
 * directions, HTML description, contact rows (phone, email, links, Facebook, Twitter) and the
 * feature's detail buttons. The menu shares the pin and adds it to or removes it from the
 * favorites, which are cached as the pinIDs under "map"/"favorites".
 * @param args item (MapPoint), feed (MapV4Feed), detailButton, detailButtons, formDetailID
 */
class MapDetailFragment : OCVFragment() {

    /**
     * Both are assigned in onViewInflated and read later by the menu callbacks and contact clicks.
     */
    private lateinit var item: MapPoint
    private lateinit var feed: MapV4Feed

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setHasOptionsMenu(true)
        // Its openers pass no "toolbar"; the share and favourite items live in the toolbar
        usesToolbar = true
    }

    override fun setLayoutID() {
        layoutID = R.layout.map_detail_frag
    }

    override fun onClick(v: View?) {}

    override fun onViewInflated() {
        item = arguments["item"] as MapPoint
        feed = arguments["feed"] as MapV4Feed

        val carousel = findViewById<CarouselView>(R.id.map_detail_carousel)
        if (item.images.isEmpty()) {
            carousel.visibility = View.GONE
        } else {
            // The carousel is given a ratio and a list only when the pin has images; otherwise it
            // is hidden and never filled.
            mAct.setCarouselRatio(carousel, 0.3)
            carousel.setList(item.images.map { CarouselItem(it.large, it.small) })
        }

        findViewById<TextView>(R.id.map_detail_title).text = item.title
        setOptionalText(R.id.map_detail_subtitle, item.subtitle)
        // A pin with no type is looked up under the empty name, and the type row hides if that
        // type has no title.
        setOptionalText(R.id.map_detail_type, feed.getPinType(item.pinType ?: "").title)
        setOptionalText(R.id.map_detail_status, item.status)

        // Dates are epoch seconds, as in MapPoint.sharePin.
        val sdf = SimpleDateFormat("MM/dd/yy hh:mm a", Locale.getDefault())
        // Each date is converted from seconds to milliseconds before formatting, so a startDate of
        // 3600 becomes Date(3600000). When neither date is set, the joined text is empty and the
        // dates row is hidden.
        val dates = listOfNotNull(
            item.startDate?.let { "Start: " + sdf.format(Date(it * 1000)) },
            item.endDate?.let { "End: " + sdf.format(Date(it * 1000)) }
        ).joinToString("\n")
        setOptionalText(R.id.map_detail_dates, dates)

        setOptionalText(R.id.map_detail_address, item.address)
        val directions = findViewById<Button>(R.id.map_detail_directions)
        mAct.updateBGToAppColor(directions)
        // Directions go to the address, or to the coordinates when the pin has no address.
        if (item.directions == false) {
            directions.visibility = View.GONE
        } else {
            directions.visibility = View.VISIBLE
            directions.setOnClickListener {
                // For example, a pin at 35.5, -97.2 with no address asks for directions to
                // "35.5,-97.2".
                val destination = if (!item.address.isNullOrEmpty()) item.address
                else "${item.position.latitude},${item.position.longitude}"
                TransactionCoordinator.getInstance().getDirections(destination)
            }
        }

        val description = findViewById<WebView>(R.id.map_detail_description)
        if (item.description.isNullOrEmpty()) {
            description.visibility = View.GONE
        } else {
            description.setBackgroundColor(Color.TRANSPARENT)
            // The description is loaded as UTF-8 HTML over a transparent background, so the
            // fragment's own background shows through.
            description.loadDataWithBaseURL(null, item.description!!, "text/html; charset=utf-8", "utf-8", null)
        }

        bindContacts(findViewById(R.id.map_detail_contacts), item.getContactInformation())

        // The detail buttons and form ID come straight from the opener's arguments, and the pin's
        // title is handed along to createDetailButtons.
        val detailButtons = arguments["detailButtons"] as List<DetailButtonsArrayItem>?
        val detailButton = arguments["detailButton"] as SingleDetailButton?
        createDetailButtons(
            mAct,
            findViewById(R.id.map_detail_buttons),
            detailButtons,
            detailButton,
            null,
            arguments["formDetailID"] as String?,
            item.title
        )
        finishLoading()
    }

    private fun setOptionalText(id: Int, text: String?) {
        val view = findViewById<TextView>(id)
        if (text.isNullOrEmpty()) {
            view.visibility = View.GONE
        } else {
            view.visibility = View.VISIBLE
            view.text = text
        }
    }

    /** One button per contact entry; a tap calls, writes, or opens the link or profile. */
    private fun bindContacts(container: LinearLayout, contacts: Vector<ContactInfo>) {
        // Clearing first keeps rows from piling up if the contacts are bound more than once.
        container.removeAllViews()
        container.visibility = if (contacts.isEmpty()) View.GONE else View.VISIBLE
        for (contact in contacts) {
            // Entries without data are skipped. A row reads "name: data", or just the data when
            // the name is empty.
            val data = contact.getData() ?: continue
            val row = layoutInflater.inflate(R.layout.map_detail_contact_item, container, false) as Button
            val name = contact.getName()
            row.text = if (name.isNullOrEmpty()) data else "$name: $data"
            mAct.updateBGToAppColor(row)
            row.setOnClickListener {
                val transactions = TransactionCoordinator.getInstance()
                when (contact.getDataType()) {
                    ContactInfo.DataType.PHONE -> transactions.call(data)
                    ContactInfo.DataType.EMAIL -> transactions.email(data)
                    ContactInfo.DataType.TWITTER ->
                        transactions.openLink("https://twitter.com/" + data.removePrefix("@"))
                    else -> transactions.openLink(data)
                }
            }
            container.addView(row)
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        inflater.inflate(R.menu.menu_map_detail, menu)
        val favorite = menu.findItem(R.id.menu_map_detail_favorite)
        // The title reflects the current state and is set again after each toggle, so it names the
        // action the next tap will take.
        favorite.title = if (item.favorited) "Remove Favorite" else "Add Favorite"
        OptionsMenuManager.createMenuOptionItem(favorite) {
            toggleFavorite()
            favorite.title = if (item.favorited) "Remove Favorite" else "Add Favorite"
        }
        OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.menu_map_detail_share)) {
            mAct.share(item.title, item.sharePin(mAct))
        }
    }

    /** Favorites are kept by pinID; a pin without one cannot be favorited. */
    private fun toggleFavorite() {
        val pinID = item.pinID
        // The check comes before the flag flips, so a pin without an ID keeps its favourited state
        // unchanged.
        if (pinID.isNullOrEmpty()) {
            mAct.displayToast("This location can't be saved as a favorite.")
            return
        }
        val transactions = TransactionCoordinator.getInstance()
        // A missing cache entry starts an empty list. The whole list is written back after the
        // change, under the same "map"/"favorites" keys it was read from.
        val favorites = transactions.load<Vector<String>>("map", "favorites") ?: Vector()
        item.favorited = !item.favorited
        if (item.favorited) {
            // The contains check keeps a pinID from being stored twice when the cached list
            // already holds it.
            if (!favorites.contains(pinID)) favorites.add(pinID)
            mAct.displayToast("Added to favorites")
        } else {
            favorites.remove(pinID)
            mAct.displayToast("Removed from favorites")
        }
        transactions.cache("map", "favorites", favorites)
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment =
            MapDetailFragment().also {
                // The OCVArgs are stored whole under the "args" key of the bundle.
                it.setCoordinatorAct(activity)
                it.setArguments(Bundle().also { bundle ->
                    bundle.putSerializable("args", args)
                })
            }
    }
}
