/*
 * Shows one inmate record from a list: its name, a formatted date, HTML content in a WebView, an
 * optional photo carousel and a button that either runs a manifest feature or opens a
 * notifications screen. After the view is set up, parseCharges posts the inmate's charges and adds
 * the HTML part of the reply to the content. Only once that request succeeds or fails does
 * setupArrowsAndSeekBar wire up the previous/next arrows and the font slider. Moving to another
 * inmate replaces both inmate and arguments["inmate"], then reruns onViewInflated, so the whole
 * load repeats for each record. The options menu shares the record as text and can save its first
 * photo to the gallery.
 */
package com.norvario.core.features.appriss_vine

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Color
import android.os.Bundle
import android.provider.MediaStore
import android.text.Html
import android.util.Log
import android.util.Pair
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.webkit.WebView
import android.widget.Button
import android.widget.RelativeLayout
import android.widget.SeekBar
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.NetworkCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.components.CarouselView
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.error.OCVLog
import com.norvario.core.features.inmate_search.InmateNotificationsFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.ApprissInmateItem
import com.norvario.core.models.CarouselItem
import com.norvario.core.transactions.Delegate
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OCVSnackbarPackage
import com.norvario.core.utility.OptionsMenuManager
import com.norvario.core.utility.SerialPair
import cz.msebera.android.httpclient.StatusLine
import java.net.URL
import java.text.SimpleDateFormat
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.ArrayList
import java.util.Calendar
import java.util.Locale
import java.util.Vector
import kotlin.jvm.JvmStatic
import net.steamcrafted.materialiconlib.MaterialMenuInflater

/**
 * Navigation keeps the current record in arguments, so each rerun of onViewInflated reads the
 * newly chosen inmate.
 */
class ApprissVineDetailFragment : OCVFragment() {
    /**
     * Record now on screen. The arrows find its position in inmatesList with indexOf, so it must
     * be an element of that list.
     */
    lateinit var inmate: ApprissInmateItem
    lateinit var inmatesList: Vector<ApprissInmateItem>
    lateinit var register: Button
    /**
     * HTML part of the charges reply, or empty after an error. It stays uninitialized until the
     * first reply, which is why sharing checks isInitialized.
     */
    lateinit var charges: String
    lateinit var stage: String
    lateinit var seekBar: SeekBar
    lateinit var inmateContent: WebView
    /**
     * These four flags keep their defaults when the matching argument is absent.
     */
    var usePhotos = false
    var manageNotificationDetailText = ""
    var manageNotificationDetailFeatureID = ""
    var noVINEDetail = false
    /**
     * Runs on first inflation, again when the notifications fragment is popped, and on every arrow
     * tap. It starts the loading indicator, which only the parseCharges callbacks stop.
     */
    override fun onViewInflated() {
        mAct.startLoading()
        setHasOptionsMenu(true)
        usePhotos = if (arguments["usePhotos"] != null) arguments["usePhotos"] as Boolean else false
        manageNotificationDetailText =
            if (arguments["apprissNotificationDetailText"] != null) arguments["apprissNotificationDetailText"] as String else ""
        manageNotificationDetailFeatureID =
            if (arguments["apprissNotificationDetailFeatureID"] != null) arguments["apprissNotificationDetailFeatureID"] as String else ""
        // A missing flag casts to null and counts as false. Nothing here sets noVINEDetail back to
        // false, so once true it stays true for later reruns.
        if (arguments["noVINEDetail"] as Boolean? == true) {
            noVINEDetail = true
        }
        inmate = arguments["inmate"] as ApprissInmateItem
        inmatesList = arguments["inmates"] as Vector<ApprissInmateItem>
        findViewById<TextView>(R.id.inmate_name).text = inmate.title
        val date = findViewById<TextView>(R.id.inmate_date_sec)
        if (inmate.date?.sec != null) {
            // sec holds seconds, so it is multiplied into milliseconds; 90 becomes 90000. The
            // result is formatted in the device's time zone with English month names.
            val instant = Instant.ofEpochMilli(inmate.date!!.sec!! * 1000)
            val zoneId = ZoneId.systemDefault()
            val dateFormat = DateTimeFormatter.ofPattern("MMMM d, yyyy, h:mm a", Locale.ENGLISH)
            date.text = "Date: " + instant.atZone(zoneId).format(dateFormat)
        }
        inmateContent = findViewById(R.id.inmate_detail)
        seekBar = findViewById(R.id.font_slider)
        // Stage is stored so the notifications screen can receive it.
        stage = arguments["apprissStage"] as String
        // Loads the base content at once. The charges HTML is appended later by a second load from
        // the request callbacks.
        inmateContent.loadDataWithBaseURL(null, inmate.content!!, "text/html; charset=utf-8", "utf-8", null)
        val carouselView = findViewById<CarouselView>(R.id.inmate_carousel)
        mAct.setCarouselRatio(carouselView, 0.3)
        // Each image adds one carousel entry with its large and small URLs. Without photos the
        // carousel is removed from the layout.
        if (usePhotos) {
            val carouselItems: MutableList<CarouselItem> = ArrayList()
            for (img in inmate.images) {
                carouselItems.add(CarouselItem(img.large, img.small))
            }
            carouselView.setList(carouselItems)
        } else {
            carouselView.visibility = View.GONE
        }
        inmateContent.setBackgroundColor(Color.TRANSPARENT)
        register = findViewById(R.id.extra_button)
        if (noVINEDetail) {
            register.visibility = View.GONE
        } else {
            register.visibility = View.VISIBLE
        }
        // Without a custom label the button shows the default status-change text.
        mAct.updateBGToAppColor(register)
        if (manageNotificationDetailText.isNotEmpty()) {
            register.text = manageNotificationDetailText
        } else {
            register.text = "Notify Me of Status Change"
        }
        // A configured feature ID takes priority over the built-in notifications flow.
        register.setOnClickListener(View.OnClickListener {
            if (manageNotificationDetailFeatureID.isNotEmpty()) {
                val runner = ManifestActionRunner.getInstance()
                val manifest = (mAct as ManifestActivity).manifest
                val feature = manifest?.features?.get(manageNotificationDetailFeatureID)
                // An ID that is not in the manifest's features makes the tap do nothing.
                if (feature != null) {
                    runner.runFeature(manifest, feature)
                }
            } else {
                // Offline taps show a toast and stop there.
                if (!NetworkCoordinator.getInstance().checkInternet()) {
                    mAct.displayToast("There seems to be a problem with your internet connection")
                    return@OnClickListener
                } else if (inmate.custodyStatus!!.contains("OUT") ||
                           inmate.custodyStatus!!.contains("TRANSFERRED")) {
                    OCVDialog.createAlertDialog(
                        mAct,
                        resources.getString(R.string.deny_notifications_title),
                        resources.getString(R.string.deny_notifications_desc))
                    return@OnClickListener
                }
                // Passes the original arguments on unchanged and adds appriss as true and the
                // current stage.
                val inmateNotificationsFragment: BaseFragment =
                    InmateNotificationsFragment.newInstance(
                        mAct,
                        OCVArgs(
                            SerialPair("inmate", arguments["inmate"]),
                            SerialPair("apiKey", arguments["apiKey"]),
                            SerialPair("useSMS", arguments["useSMS"]),
                            SerialPair("appriss", true),
                            SerialPair("classic", arguments["classic"]),
                            SerialPair("apprissStage", stage),
                            SerialPair("ads", extend),
                            SerialPair("extend", extend)))
                // When the notifications fragment is popped, the whole detail view reloads,
                // including a new charges request.
                FragmentCoordinator.getInstance()
                    .addOnFragmentPoppedListener({ onViewInflated() }, inmateNotificationsFragment)
                FragmentCoordinator.getInstance().newFragment(inmateNotificationsFragment)
            }
        })
        parseCharges()
    }

    /**
     * Builds the JSON body by string formatting and posts it to the charges endpoint for this
     * entry ID. The reply is handled by the delegate below.
     */
    fun parseCharges() {
        val chargeList = StringBuilder()
        val chargeArray = inmate.chargeArray
        if (chargeArray != null) {
            for (charge in chargeArray) {
                // Each charge is wrapped in quotes and followed by a comma. For charges A and B
                // this gives "A","B", and the step below removes the last comma.
                chargeList.append("\"").append(charge).append("\",")
            }
        }
        // With no charges the builder stays empty and the body gets an empty array.
        if (chargeList.isNotEmpty()) {
            chargeList.deleteCharAt(chargeList.length - 1)
        }
        val request = String.format(
                "{\n" +
                "    \"siteID\": \"%s\",\n" +
                "    \"agencyID\": \"%s\",\n" +
                "    \"timeZone\": \"%s\",\n" +
                "    \"chargeArray\": [\n" +
                "        %s\n" +
                "    ]\n" +
                "}",
                inmate.siteID,
                inmate.agencyID,
                inmate.timeZone,
                chargeList)
        // Callbacks may arrive off the main thread, which is why both of them touch views only
        // inside runOnUiThread.
        APICoordinator.getInstance().POST(
            "https://charges.api.example/charges/${inmate.entryID!!.id}",
            object : ReturnDelegate<Pair<StatusLine, String>> {
                override fun receive(returnValue: Pair<StatusLine, String>?) {
                    // A null result or an empty object body goes to the error path.
                    if (returnValue != null && returnValue.second != "{}") {
                        try {
                            // Keep only the HTML part of the response
                            charges = returnValue.second.substring(
                                    returnValue.second.indexOf("<")..returnValue.second.lastIndexOf(">"))
                        } catch (exception: Exception) {
                            error(exception.message)
                            return
                        }
                        // Cached per inmate ID under the charges group.
                        TransactionCoordinator.getInstance().cache("charges",
                                                                   "inmate " + inmate.inmateID,
                                                                   charges)
                        // Arrows and slider are set up only here or in error, so they stay
                        // inactive while charges load.
                        mAct.runOnUiThread {
                            inmateContent.loadDataWithBaseURL(
                                    null,
                                    inmate.content + charges,
                                    "text/html; charset=utf-8",
                                    "utf-8",
                                    null)
                            mAct.stopLoading()
                            setupArrowsAndSeekBar()
                        }
                    } else error(returnValue?.second)
                }

                // Clears charges so the content and any share use the base HTML only, and still
                // ends loading and enables navigation. If that throws, loading stops and a
                // snackbar offers a retry that restarts parseCharges.
                override fun error(error: String?) {
                    try {
                        charges = ""
                        mAct.displayToast("Error getting charges")
                        mAct.runOnUiThread {
                            inmateContent.loadDataWithBaseURL(
                                    null,
                                    inmate.content + charges,
                                    "text/html; charset=utf-8",
                                    "utf-8",
                                    null)
                            mAct.stopLoading()
                            setupArrowsAndSeekBar()
                        }
                    } catch (exception: Exception) {
                        mAct.runOnUiThread { mAct.stopLoading() }
                        mAct.displaySnackbar(
                            "There was an error loading the content. Would you like to retry?",
                            OCVSnackbarPackage("Retry") {
                                mAct.startLoading()
                                parseCharges()
                            })
                        OCVLog.e("OCV - Critical Error", error)
                    }
                }
            },
            Pair(
                "x-api-key",
                mAct.resources.getString(R.string.prod3_api_key)),
            request)
    }

    /**
     * Enables the slider and button and attaches arrow listeners. Each arrow tap clears the
     * WebView, picks the neighbouring inmate, reruns the load, then detaches both arrows.
     * Navigation stays off until the next charges callback calls this again.
     */
    fun setupArrowsAndSeekBar() {
        seekBar.isClickable = true
        register.isClickable = true
        val last = findViewById<RelativeLayout>(R.id.last_container)
        val next = findViewById<RelativeLayout>(R.id.next_container)
        last.setOnClickListener(View.OnClickListener {
            inmateContent.loadData("", "text/html; charset=utf-8", "utf-8")
            // The index wraps around backwards. With 5 inmates, index 0 gives (0 + 5 - 1) % 5 = 4.
            inmate = inmatesList[(inmatesList.indexOf(inmate) + inmatesList.size - 1) % inmatesList.size]
            // onViewInflated reads the inmate from arguments, so this must be written before the
            // call below.
            arguments["inmate"] = inmate
            arguments["title"] = (arguments["inmate"] as ApprissInmateItem).title
            mAct.setToolbar((arguments["inmate"] as ApprissInmateItem).title, null, true)
            onViewInflated()
            // Clearing both listeners and disabling controls makes extra taps during the reload do
            // nothing.
            last.setOnClickListener(null)
            next.setOnClickListener(null)
            register.isClickable = false
            seekBar.isClickable = false
        })
        next.setOnClickListener(View.OnClickListener {
            inmateContent.loadData("", "text/html; charset=utf-8", "utf-8")
            // The index wraps around forwards. With 5 inmates, index 4 gives (4 + 1) % 5 = 0.
            inmate = inmatesList[(inmatesList.indexOf(inmate) + 1) % inmatesList.size]
            arguments["inmate"] = inmate
            arguments["title"] = (arguments["inmate"] as ApprissInmateItem).title
            mAct.setToolbar((arguments["inmate"] as ApprissInmateItem).title, null, true)
            onViewInflated()
            last.setOnClickListener(null)
            next.setOnClickListener(null)
            register.isClickable = false
            seekBar.isClickable = false
        })
        // The font size range is 12 to 36.
        seekBar.min = 12
        seekBar.max = 36
        seekBar.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar?, progress: Int, fromUser: Boolean) {
                // Every change is applied to the WebView and cached, so the chosen size carries
                // over to later records and visits.
                inmateContent.settings.defaultFontSize = progress
                TransactionCoordinator.getInstance().cache(
                        "textSize", "detailSize", progress)
                seekBar?.contentDescription = "is the current font scaling percentage."
            }

            override fun onStartTrackingTouch(seekBar: SeekBar?) {}
            override fun onStopTrackingTouch(seekBar: SeekBar?) {}
        })
        // Restores the cached size, or 14 if none was cached. Setting a different progress fires
        // onProgressChanged, which applies it to the WebView.
        seekBar.progress = TransactionCoordinator.getInstance().load<Int>("textSize", "detailSize") ?: 14
    }

    override fun onDestroy() {
        super.onDestroy()
        // Cancels outstanding network work when the fragment is destroyed.
        NetworkCoordinator.getInstance().cancelThreads()
    }

    override fun setLayoutID() {
        layoutID = R.layout.inmate_detail
    }

    /**
     * Tints the inflated menu icons with the theme's foregroundColor attribute before attaching
     * the share action.
     */
    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        val typedValue = TypedValue()
        val theme = mAct.theme
        theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
        val foregroundColor = typedValue.data
        val materialMenuInflater = MaterialMenuInflater.with(context)
            .setDefaultColor(foregroundColor)
        materialMenuInflater.inflate(R.menu.menu_inmates, menu)
        val share = menu.findItem(R.id.menu_inmates_share)
        OptionsMenuManager.createMenuOptionItem(share) {
            // The share time uses a 24-hour clock, unlike the 12-hour on-screen date.
            val dateToString = SimpleDateFormat(
                    "MMMM dd, yyyy 'at' HH:mm:ss",
                    Locale.ENGLISH)
            // A record with an empty title shares nothing.
            if (mAct.isNullOrEmpty(inmate.title)) {
                mAct.displayToast("Nothing to share")
                return@createMenuOptionItem
            }
            val cal = Calendar.getInstance()
            // Converts seconds to milliseconds. An inmate with no date shares an empty time, like
            // the guarded date label above.
            val time = inmate.date?.sec?.let {
                // Seconds become milliseconds, as with the on-screen date. An inmate with no date
                // shares an empty time.
                cal.timeInMillis = it * 1000
                dateToString.format(cal.time)
            } ?: ""
            // Share text is the time, two blank lines, then the content plus charges turned into
            // plain text by Html.fromHtml.
            mAct.share(inmate.title,
                       """
                       $time
                       
                       
                       """.trimIndent()
                               + Html.fromHtml(inmate.content + (if (::charges.isInitialized) charges else "")))
            // A one-slot array lets the background block hand the bitmap to the completion block.
            val bm = arrayOfNulls<Bitmap>(1)

            // Download the bitmap from the image source in the background
            if (usePhotos && inmate.images.isNotEmpty()) {
                // The Delegate downloads and decodes the first large image. A failure is only
                // logged, and bm[0] stays null.
                NetworkCoordinator.getInstance().runAsync(
                        null,
                        Delegate {
                            try {
                                bm[0] = BitmapFactory.decodeStream(
                                        URL(inmate.images[0].large).openConnection().getInputStream())
                                Log.d("Image Download Success", "Inmate Search image saved")
                            } catch (e: Exception) {
                                Log.e("Image Download Failed", e.toString())
                            }
                        }) {

                    // After the bitmap is ready, save it to the gallery
                    mAct.displayToast("Image saved successfully.")
                    // The trailing block saves bm[0] to the gallery, using the trimmed large-image
                    // URL as the title.
                    MediaStore.Images.Media.insertImage(
                            mAct.contentResolver,
                            bm[0],
                            inmate.images[0].large!!.trim{ it <= ' ' }, "Downloaded from inmateSearch")
                }
            }
        }
    }

    override fun onClick(view: View?) {}

    companion object {

        /**
         * Stores the OCVArgs serialized under the key "args" and attaches the coordinator activity
         * before the fragment is shown.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = ApprissVineDetailFragment()
            fragment.setCoordinatorAct(activity)
            val argsOut = Bundle()
            argsOut.putSerializable("args", args)

            fragment.setArguments(argsOut)
            return fragment
        }
    }
}
