/*
 * Shows an emergency-info screen with a Contacts tab and a Checklist tab, built from a "feed"
 * argument that is either an https URL or inline JSON. onViewInflated starts the loading state and
 * hands the feed to getFeed, which downloads it through EmergencyInfoController or parses it with
 * Moshi, stores the result in data, and posts build to the UI thread. build colours the tabs and
 * share button, attaches a pager adapter that creates both child fragments from this fragment's
 * arguments, and wires the share button. shareFeature reads the cached checklist and contacts from
 * app-private files with Java deserialization, formats them as plain text and passes the text to
 * the activity's share.
 */
package com.norvario.core.features.emergency_info

import android.graphics.Color
import android.os.Bundle
import android.view.View
import android.widget.Button
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.models.EmergencyInfoFeed
import com.norvario.core.models.MyInfoData
import com.norvario.core.parsers.EmergencyInfoController
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ObjectInputStream
import java.io.Serializable
import java.net.URLEncoder
import java.util.Vector

class EmergencyInfoFragment : OCVFragment() {
    lateinit var feed: String
    /**
     * Null until getFeed succeeds. build only runs after it is set, so it is non-null whenever the
     * pager adapter hands it to the checklist page.
     */
    var data: EmergencyInfoFeed? = null

    /**
     * Lazy lookups resolve on first access, so these views must not be touched before the layout
     * is inflated; only build, which runs after onViewInflated, uses them.
     */
    val viewPager: ViewPager by lazy {
        findViewById(R.id.emergency_viewPager)
    }
    val tabLayout: TabLayout by lazy {
        findViewById(R.id.emergency_tab)
    }
    val shareButton: Button by lazy {
        findViewById(R.id.emergency_share_button)
    }

    override fun onClick(v: View?) {
    }

    override fun setLayoutID() {
        layoutID = R.layout.emergency_info_frag
    }

    /**
     * The cast throws if the "feed" argument is absent or is not a String, before any loading work
     * starts.
     */
    public override fun onViewInflated() {
        mAct.startLoading()
        val feed = this.arguments.get("feed")
        getFeed(feed as String)
    }

    /**
     * Downloads the feed when given a URL, otherwise parses it as inline JSON, then builds the UI on the main thread
     */
    private fun getFeed(feed: String) {
        if(feed.startsWith("https://")) {
            val feedController = EmergencyInfoController(mAct)
            feedController.download(feed, object: ReturnDelegate<EmergencyInfoFeed> {
                // The thread this callback runs on is not assumed, so build is posted to the UI
                // thread rather than called directly.
                override fun receive(value: EmergencyInfoFeed?) {
                    when (value) {
                        // Inside this object the call resolves to the delegate's own error method,
                        // not Kotlin's top-level error, so a null result is only logged and
                        // nothing throws.
                        null -> error("EmergencyPlanFeed Request Returned Null")
                        else -> {
                            data = value
                            mAct.runOnUiThread {
                                build()
                            }
                        }
                    }
                }
                // Only logs; the loading state started in onViewInflated is not ended here, so the
                // screen stays loading.
                override fun error(error: String?) {
                    OCVLog.e("OCV - Key not found", error)
                }

            })
        } else {
            try {
                // KotlinJsonAdapterFactory lets Moshi build a reflection-based adapter for the
                // Kotlin model class; the Moshi instance is rebuilt on every call.
                val moshi = Moshi.Builder()
                        .add(KotlinJsonAdapterFactory())
                        .build()
                val jsonAdapter = moshi.adapter(EmergencyInfoFeed::class.java)
                // A parse failure is logged below, and a null result skips build; in both cases the
                // screen stays in its loading state.
                data = jsonAdapter.fromJson(feed)
                if(data != null) {
                    mAct.runOnUiThread {
                        build()
                    }
                }
            } catch (err: Exception) {
                // err.message can be null, in which case a null message is logged.
                OCVLog.e("OCV - Feed parse error", err.message)
            }
        }
    }

    private fun build() {
        // build arrives through a posted runnable, so the fragment may already be detached;
        // touching its views or childFragmentManager then would fail.
        if(!isAdded) return
        var color = mAct.navBarColor
        // A light nav-bar colour is replaced by black for readability. Example: with a light
        // navBarColor, selected and unselected tab text are both black and only the indicator
        // marks the selected tab.
        color =  if(mAct.isLightColor(color)) {
            Color.BLACK
        } else {
            color
        }
        tabLayout.setTabTextColors(Color.BLACK, color)
        tabLayout.setSelectedTabIndicatorColor(color)

        // Looks up the same view as shareButton directly.
        mAct.updateBGToColor(findViewById(R.id.emergency_share_button), color)
        // childFragmentManager is used because the pages are nested inside this fragment;
        // setupWithViewPager takes tab titles from getPageTitle and, with autoRefresh true,
        // rebuilds the tabs when the adapter changes.
        viewPager.adapter = EmergencyAdapter(childFragmentManager)
        tabLayout.setupWithViewPager(viewPager, true)

        // The listener exists only after build, so the button does nothing until the feed has
        // loaded.
        shareButton.setOnClickListener {
            shareFeature()
        }
    }

    private fun shareFeature() {
        //Checklist
        val checklistCoordinator = TransactionCoordinator.getInstance()
        // Gives "<packageName>_emergencyInfo_checklistItems"; URL-encoding leaves these letters
        // unchanged. The name must match the one the checklist is saved under, or the read fails
        // and an empty checklist is shared.
        val checklistFile = checklistCoordinator.activity.packageName + "_" +
                URLEncoder.encode("emergencyInfo", "UTF-8") + "_" + URLEncoder.encode("checklistItems", "UTF-8")
        // Both streams are closed by use. A wrong stored type is turned into a ClassCastException
        // so it falls into the same catch as a missing or corrupt file.
        val savedData: Vector<*>? = try {
            checklistCoordinator.activity.openFileInput(checklistFile).use { fileStream ->
                ObjectInputStream(fileStream).use { objectStream ->
                    val saved = objectStream.readObject()
                    if (saved !is Vector<*>) {
                        throw ClassCastException("Expected ${Vector::class}, found ${saved::class}")
                    }
                    saved
                }
            }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error",
                    "Couldn't read cache for " + URLEncoder.encode("emergencyInfo") + "_" +
                            URLEncoder.encode("checklistItems"))
            null
        }
        // A missing or unreadable checklist cache leaves savedData null, so an empty checklist is
        // used and the contacts are still shared.
        val checklistItems = (savedData ?: Vector<Any>()).elements()

        var share = "Checklist: \n"
        while (checklistItems.hasMoreElements()) {
            // Every element must be an EmergencyChecklistItem; this cast is outside the try, so
            // any other element type throws here.
            val ect = checklistItems.nextElement() as EmergencyChecklistFragment.EmergencyChecklistItem
            // viewType 0 marks a section header; every other type is an item. Example: header
            // "Supplies" followed by a checked item "Water" with description "3 days" appends
            // "\n\nSupplies\n\n✓ Water: 3 days".
            if (ect.viewType == 0) {
                share += "\n\n${ect.sectionTitle}\n"
            }
            if(ect.viewType != 0) {
                share += if (ect.isCheckmarked) {
                    "\n\u2713 "
                } else {
                    "\nX "
                }
                share += ect.title
                share += ": ${ect.description}"
            }
        }

        //Contacts
        share += "\n\n"
        // The same coordinator singleton as the checklist read above; the contacts file follows
        // the same naming rule with key "emergencyContactData".
        val contactsCoordinator = TransactionCoordinator.getInstance()
        val contactsFile = contactsCoordinator.activity.packageName + "_" +
                URLEncoder.encode("emergencyInfo", "UTF-8") + "_" + URLEncoder.encode("emergencyContactData", "UTF-8")
        val myInfoData: MyInfoData? = try {
            contactsCoordinator.activity.openFileInput(contactsFile).use { fileStream ->
                ObjectInputStream(fileStream).use { objectStream ->
                    val saved = objectStream.readObject()
                    if (saved !is MyInfoData) {
                        throw ClassCastException("Expected ${MyInfoData::class}, found ${saved::class}")
                    }
                    saved
                }
            }
        } catch (e: Exception) {
            OCVLog.d("OCV - Caching Error",
                    "Couldn't read cache for " + URLEncoder.encode("emergencyInfo") + "_" +
                            URLEncoder.encode("emergencyContactData"))
            null
        }
        // A missing or unreadable cache falls back to a fresh MyInfoData; each section below is
        // skipped when its list is null or empty.
        val data = if (myInfoData is MyInfoData)
            myInfoData
        else
            MyInfoData()

        //Family contacts
        if (data.familyItems != null && data.familyItems!!.isNotEmpty()) {
            // The section header is written only for a non-empty list. Each field goes on its own
            // line only when it is non-null and non-empty, so an entry with just a phone yields
            // only "Phone: ...".
            share += "Family Contacts: \n"

            for (info in data.familyItems!!) {
                share += if (info.title != null && info.title!!.isNotEmpty()) {
                    "Name: ${info.title}\n"
                } else {
                    ""
                }

                share += if (info.type != null && info.type!!.isNotEmpty()) {
                    "Relation: ${info.type}\n"
                } else {
                    ""
                }

                share += if (info.address != null && info.address!!.isNotEmpty()) {
                    "Address: ${info.address}\n"
                } else {
                    ""
                }

                share += if (info.phone != null && info.phone!!.isNotEmpty()) {
                    "Phone: ${info.phone}\n"
                } else {
                    ""
                }

                // Home phone is printed only for family contacts.
                share += if (info.homePhone != null && info.homePhone!!.isNotEmpty()) {
                    "Home Phone: ${info.homePhone}\n"
                } else
                    ""
            }
            // Blank lines separate this section from the next one.
            share += "\n\n"
        }

        //medical contacts
        if (data.medicalItems != null && data.medicalItems!!.isNotEmpty()) {
            share += "Medical Contacts: \n"

            for (info in data.medicalItems!!) {
                share += if (info.title != null && info.title!!.isNotEmpty()) {
                    "Name: ${info.title}\n"
                } else {
                    ""
                }

                // Medical contacts also label type as "Relation".
                share += if (info.type != null && info.type!!.isNotEmpty()) {
                    "Relation: ${info.type}\n"
                } else {
                    ""
                }

                share += if (info.address != null && info.address!!.isNotEmpty()) {
                    "Address: ${info.address}\n"
                } else {
                    ""
                }

                share += if (info.phone != null && info.phone!!.isNotEmpty()) {
                    "Phone: ${info.phone}\n"
                } else {
                    ""
                }

                share += if (info.description != null && info.description!!.isNotEmpty()) {
                    "Description: ${info.description}\n"
                } else {
                    ""
                }
            }
            share += "\n\n"
        }

        //insurance contacts
        if (data.insuranceItems != null && data.insuranceItems!!.isNotEmpty()) {
            share += "Insurance Contacts: \n"

            for (info in data.insuranceItems!!) {
                share += if (info.title != null && info.title!!.isNotEmpty()) {
                    "Name: ${info.title}\n"
                } else {
                    ""
                }

                // Insurance contacts label the same type field "Insurance Type" and have no
                // address line.
                share += if (info.type != null && info.type!!.isNotEmpty()) {
                    "Insurance Type: ${info.type}\n"
                } else {
                    ""
                }

                share += if (info.phone != null && info.phone!!.isNotEmpty()) {
                    "Phone: ${info.phone}\n"
                } else {
                    ""
                }

                share += if (info.description != null && info.description!!.isNotEmpty()) {
                    "Description: ${info.description}\n"
                } else {
                    ""
                }
            }
            share += "\n\n"
        }

        //Out of town contacts
        if (data.outOfTownItems != null && data.outOfTownItems!!.isNotEmpty()) {
            share += "Out of Town Contacts: \n"

            // Out-of-town contacts print only name, phone and description.
            for (info in data.outOfTownItems!!) {
                share += if (info.title != null && info.title!!.isNotEmpty()) {
                    "Name: ${info.title}\n"
                } else {
                    ""
                }

                share += if (info.phone != null && info.phone!!.isNotEmpty()) {
                    "Phone: ${info.phone}\n"
                } else {
                    ""
                }

                share += if (info.description != null && info.description!!.isNotEmpty()) {
                    "Description: ${info.description}\n"
                } else {
                    ""
                }
            }
            share += "\n\n"
        }

        //Location contacts
        if (data.locationItems != null && data.locationItems!!.isNotEmpty()) {
            share += "Location Contacts: \n"

            // Location contacts print name, phone, address and description, with phone before
            // address.
            for (info in data.locationItems!!) {
                share += if (info.title != null && info.title!!.isNotEmpty()) {
                    "Name: ${info.title}\n"
                } else {
                    ""
                }

                share += if (info.phone != null && info.phone!!.isNotEmpty()) {
                    "Phone: ${info.phone}\n"
                } else {
                    ""
                }

                share += if (info.address != null && info.address!!.isNotEmpty()) {
                    "Address: ${info.address}\n"
                } else {
                    ""
                }

                share += if (info.description != null && info.description!!.isNotEmpty()) {
                    "Description: ${info.description}\n"
                } else {
                    ""
                }
            }
            share += "\n\n"
        }

        // The whole text is built before this single call, so sharing happens even when both
        // caches were unreadable and only the "Checklist:" heading remains.
        mAct.share(share)
    }

    /**
     * A state pager adapter can destroy and recreate pages, so getItem builds a new fragment on
     * every call. Both pages get the same title, toolbar flag and feed; only the checklist page
     * also receives the parsed data.
     */
    private inner class EmergencyAdapter(manager: FragmentManager) : FragmentStatePagerAdapter(manager) {
        override fun getCount(): Int {
            // The count is fixed at 2; getItem and getPageTitle treat any position other than 0 as
            // the checklist page.
            return 2
        }

        override fun getItem(position: Int): Fragment {
            return if(position == 0) {
                EmergencyContactsFragment.newInstance(
                        OCVArgs(
                                SerialPair("title",
                                    arguments.get("title") as Serializable?),
                                SerialPair("toolbar", usesToolbar as Serializable),
                                SerialPair("feed" , arguments.get("feed") as Serializable?)
                        ), mAct
                )
            } else {
                EmergencyChecklistFragment.newInstance(
                        OCVArgs(
                                SerialPair("title",
                                        arguments.get("title") as Serializable?),
                                SerialPair("toolbar", usesToolbar as Serializable),
                                SerialPair("feed" , arguments.get("feed") as Serializable?),
                                SerialPair("data", data as Serializable?)
                        ), mAct
                )
            }
        }

        override fun getPageTitle(position: Int): CharSequence {
            return if(position == 0) {
                "Contacts"
            } else {
                "Checklist"
            }
        }
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment: BaseFragment = EmergencyInfoFragment()
            fragment.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            fragment.setArguments(bundle)

            return fragment
        }
    }
}
