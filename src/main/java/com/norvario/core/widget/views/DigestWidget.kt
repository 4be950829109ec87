/*
 * Shows the first entry of a digest feed as a card with an image, title, origin label, relative
 * and absolute time, and a "show all" link. onViewInflated binds the views and parses a JSON
 * widget payload from the arguments. When the app language is not English, it copies translated
 * fields onto that payload by reflection, then passes the payload's eid to parseDigest.
 * parseDigest requests the digest list over HTTP, or reads a list serialized on disk if the
 * request fails. Either path hands the list to updateUI on the UI thread. updateUI picks labels
 * and click targets by the item's type code and writes into the view fields that onViewInflated
 * set.
 */
package com.norvario.core.widget.views

import android.os.Bundle
import android.text.format.DateUtils
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.error.OCVLog
import com.norvario.core.features.blog.PaginatedBlogFragment
import com.norvario.core.features.calendar.CalendarFragment
import com.norvario.core.features.digest.DigestDetailFragment
import com.norvario.core.features.push_3.PushHistoryFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.DigestObject
import com.norvario.core.models.WidgetPayload
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.transactions.SocialMediaDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.SerialPair
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.norvario.core.widget.models.DigestWidgetFeed
import com.squareup.moshi.JsonAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.Types
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.io.ObjectInputStream
import java.net.URLEncoder
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale

class DigestWidget : OCVFragment() {
    private val TAG = "DigestWidget - "

    /**
     * The request URL is this prefix plus an app id segment and, when present, "/" plus the eid.
     */
    val baseRoute = "https://api.appcontent.example/dynamic/digest/"

    /**
     * These stay null until onViewInflated finds them; updateUI reaches them through safe calls,
     * so a missing view is skipped rather than crashing.
     */
    private var mainImageView:ImageView? = null
    private var bgGradientFrameLayout:FrameLayout? = null
    private var descriptionTV:TextView? = null
    private var timestampTV:TextView? = null
    private var notificationOriginTV:TextView? = null
    private var viewAllPostsTV:TextView? = null

    override fun setLayoutID(){layoutID = R.layout.digest_widget_layout}
    override fun onClick(v: View) {}

    /**
     * Used by every click handler in updateUI to push the next screen.
     */
    val fragmentCoordinator = FragmentCoordinator.getInstance()

    override fun onViewInflated() {
        // Without arguments no view is bound and no request is made, so the layout keeps its
        // defaults.
        if (arguments == null){
            return
        }

        mainImageView = findViewById(R.id.bgIV) as ImageView?
        bgGradientFrameLayout = findViewById(R.id.bgIVGradientFL) as FrameLayout?
        descriptionTV = findViewById(R.id.descriptionTV) as TextView?
        notificationOriginTV = findViewById(R.id.notificationTV) as TextView?
        timestampTV = findViewById(R.id.timeslotTV) as TextView?
        viewAllPostsTV = findViewById(R.id.viewAllPostsTV) as TextView?

        val payloadString = arguments!!.get("payload") as String
        // The host must be a ManifestActivity, because languageCode is read from it; any other
        // host throws ClassCastException here.
        val mManAct = mAct as ManifestActivity
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()
        // Parsed as DigestWidgetFeed but held as WidgetPayload so the translation step can treat
        // it generically; a JSON null makes the !! throw.
        val adapter: JsonAdapter<DigestWidgetFeed> = moshi.adapter(DigestWidgetFeed::class.java)
        var payload: WidgetPayload? = adapter.fromJson(payloadString)!!
        val currentLangCode = mManAct.languageCode
        //translation
        if (currentLangCode != "en" && payload!!.translationObject != null && payload!!.translationObject!!.containsKey(currentLangCode)) { //we need to do translation
            // Each declared field of the language's translation object (own class only, not
            // superclasses) is written onto the payload under the same field. For example, a
            // translated title "Hola" with an empty description replaces the title and keeps the
            // original description.
            try {
                val ob = payload!!.translationObject!![currentLangCode]
                val c: Class<*>? = ob?.javaClass
                if (c != null) {
                    val objectFields = c!!.declaredFields
                    if (objectFields != null) {
                        for (field in objectFields) {
                            field.isAccessible = true
                            val fieldObject: Any? = field.get(ob)
                            // Skips null values, the field named "translation", and empty strings,
                            // so partial translations fall back to the base text.
                            if (fieldObject != null && field.name != "translation" && (fieldObject !is String || fieldObject != "")) {
                                field.set(payload, fieldObject)
                            }
                        }
                    }
                }
            } catch (e: Exception) {
                // Fields copied before a failure keep their translated values; the rest stay in
                // the base language.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        } //translation
        var payloadObject = payload as DigestWidgetFeed
        payloadObject.alpha?.let{
            bgGradientFrameLayout!!.alpha = it.toDouble().toFloat()
        }
        // With no eid the digest is never requested, and the card shows only layout defaults.
        payloadObject.eid?.let {
            parseDigest(it,payloadObject.appID)
        } ?: Log.d(TAG, "onViewInflated: eid is null")

    }

    private fun parseDigest(eid:String,appID:String?){
        // The hash and time pair is sent as request parameters along with the app id.
        val pair = APICoordinator.getInstance().getHashAndTime()
        val hash = pair.first
        val time = pair.second

        val params = ArrayList<Pair<String, String>>()
        // The appID parameter always uses the resource app id, while the URL path uses the appID
        // argument when it is non-empty. For example, appID "abc" and eid "12" give baseRoute +
        // "abc/12", and a null appID with an empty eid gives baseRoute + the resource id with no
        // trailing segment.
        params.add(Pair("appID", resources.getString(R.string.app_id)))
        params.add(Pair("hash", hash))
        params.add(Pair("time", "$time"))

        var url = baseRoute
        url += if (mAct.isNullOrEmpty(appID)) resources.getString(R.string.app_id) else appID
        url += if (!mAct.isNullOrEmpty(eid)) "/$eid" else ""

        // Both callbacks post their view work through runOnUiThread, so updateUI runs on the main
        // thread whichever thread delivers the result.
        APICoordinator.getInstance().GET(url, object: ReturnDelegate<String>{
            override fun receive(value: String?) {
                if (value != null) {
                    // getDigestFeed throws on malformed JSON; that is not caught here.
                    var feed = getDigestFeed(value)
                    mAct.runOnUiThread {
                        updateUI(feed)
                    }
                } else {
                    Log.d(TAG, "parseDigest() - receive: value is null")
                }
            }
            // On a network error the widget tries a list of DigestObject serialized to a private
            // file, keyed by the eid.
            override fun error(error:String?) {
                Log.d(TAG, "parseDigest() - error: ${error}")

                // fall back to the digest cached on disk
                val feedItems = try {
                    val cacheURL =  "digest"
                    val cachedURL = "$cacheURL".replace("/","")
                    // The file name is package name, "_digest_", then the URL-encoded eid. For
                    // example, package "com.x" with eid "a b" gives "com.x_digest_a+b", because
                    // URLEncoder turns a space into "+".
                    val filename = TransactionCoordinator.getInstance().activity.packageName+ "_" + URLEncoder.encode(cachedURL, "UTF-8") + "_" + URLEncoder.encode(eid, "UTF-8")
                    try {
                        val file = TransactionCoordinator.getInstance().activity.openFileInput(filename)
                        file.use {
                            ObjectInputStream(file).use {
                                val fromFile = it.readObject()
                                // return@use leaves only the inner lambda; the list becomes the
                                // value of both use blocks and of this try expression, and both
                                // streams are closed.
                                return@use if (fromFile is List<*>) fromFile
                                else throw ClassCastException("Expected ${List::class}, found ${fromFile::class}")
                            }
                        }
                    } catch (e: Exception) {
                        // A missing file, unreadable stream or non-list content all yield null,
                        // which the check below turns into an early return.
                        OCVLog.d("App - Caching Error","Couldn't read cache for ${URLEncoder.encode(cacheURL, "UTF-8") + "_" + URLEncoder.encode(eid, "UTF-8")}")
                        null
                    }
                } catch (e: Exception) {
                    // Reached only if building the file name or reaching the activity fails;
                    // nothing is shown in that case.
                    OCVLog.d("App - Caching Error","No digest cached. No data will display...")
                    return
                }
                if (feedItems == null) {
                    OCVLog.d("App - Caching Error","No digest cached. No data will display...")
                    return
                }

                // The cast checks only that the object is a List, because element types are erased
                // at runtime.
                try {
                    @Suppress("UNCHECKED_CAST") //there's a try catch to get a different error, if it is one, then oh well
                    val cast = feedItems as List<DigestObject>
                    mAct.runOnUiThread {
                        updateUI(cast)
                    }
                } catch (e:Exception) {
                    OCVLog.d("App - Caching Error","No digest cached. No data will display...")
                }
            }

        },
            Pair("x-api-key",resources.getString(R.string.aws_api_key)),
            params, ""
        )
    }

    /**
     * Renders only the first element; the whole list is passed on to detail and list screens as
     * "items".
     */
    private fun updateUI(ocvItems:List<DigestObject>){
        // For an empty list, placeholder texts are set and the link is hidden, so no handler
        // matters.
        if(ocvItems.isEmpty()){
            descriptionTV?.text = "No current posts"
            notificationOriginTV?.text = "N/A"
            timestampTV?.text = "0:00"
            viewAllPostsTV?.visibility = View.GONE
            return
        }
        val ocvItem = ocvItems[0]
        var notificationOriginString = ""
        var viewAllPostsString = ""
        // The link is made visible again here, because an earlier empty list may have hidden it.
        viewAllPostsTV?.visibility = View.VISIBLE

        // Type codes: 1 and 6 are blog feeds, 2 is notifications, 3 is a Facebook post, 4 is
        // calendar, and 5 is a notification channel. Any other code is labelled as notifications.
        when(ocvItem.type){
            1,6->{ //blog
                notificationOriginString = "Via ${ocvItem.blogTitle}"
                viewAllPostsString = "Show All Posts >"

                val subtypes = ArrayList<String>()
                var feed: String? = ""
                // Type 6 passes blogIdentifier as the feed with subtype "rtjb". Type 1 uses it
                // directly when it is an absolute http or https URL; otherwise it builds a CDN
                // path, so identifier "news" becomes ".../public/blog_news.json".
                when (ocvItem.type) {
                    6 -> {
                        subtypes.add("rtjb")
                        feed = ocvItem.blogIdentifier
                    }
                    else -> {
                        feed = if(ocvItem.blogIdentifier?.startsWith("http://") == true || ocvItem.blogIdentifier?.startsWith("https://") == true) ocvItem.blogIdentifier!! else "https://cdn.appcontent.example/apps/${mAct.getString(R.string.app_id)}/public/blog_${ocvItem.blogIdentifier}.json"
                    }
                }
                // setOnClickListener replaces any earlier listener, so each updateUI call rebinds
                // the handlers to the current item and list.
                viewAllPostsTV?.setOnClickListener {
                    val postArgs = OCVArgs(
                        SerialPair("title", ocvItem.blogTitle),
                        SerialPair("subtypes",subtypes),
                        SerialPair("item", ocvItem),
                        SerialPair("items", ocvItems),
                        SerialPair("toolbar",true),
                        SerialPair("feed",feed),
                    )
                    fragmentCoordinator.newFragment(PaginatedBlogFragment.newInstance(postArgs, mAct) as Fragment)
                }

                // Tapping the image opens the detail screen for this item, with the same feed and
                // list.
                mainImageView?.setOnClickListener {
                    val postArgs = OCVArgs(
                        SerialPair("title", ocvItem.title),
                        SerialPair("item", ocvItem),
                        SerialPair("toolbar",true),
                        SerialPair("feed",feed),
                        SerialPair("items", ocvItems),
                    )
                    fragmentCoordinator.newFragment(DigestDetailFragment.newInstance(postArgs, mAct) as Fragment)
                }
            }
            // Sets only the origin label; the link text stays empty and no listener is set for
            // this type.
            2-> { //notifications
                notificationOriginString = "Via Notifications"
            }
            3->{ //social media
                notificationOriginString = "Via Facebook"
                viewAllPostsString = "View Facebook Profile >"

                viewAllPostsTV?.setOnClickListener {
                    // Opens the post through SocialMediaDelegate using the item's title and
                    // facebookPostID.
                    SocialMediaDelegate(mAct, "facebookPost", ocvItem.title, ocvItem.facebookPostID).execute()
                }
                mainImageView?.setOnClickListener {
                    val postArgs = OCVArgs(
                        SerialPair("title", ocvItem.title),
                        SerialPair("showDate", true),
                        SerialPair("showTime", true),
                        SerialPair("item", ocvItem),
                        SerialPair("items", ocvItems),
                        SerialPair("apiKey",null),
                    )
                    fragmentCoordinator.newFragment(DigestDetailFragment.newInstance(postArgs, mAct) as Fragment)
                }
            }
            // The "show all" link opens a calendar whose feed URL is built from the resource app
            // id and the item's calendarID.
            4->{ //calendar
                notificationOriginString = "Via ${ocvItem.calendarTitle}"
                viewAllPostsString = "Show All Events >"

                viewAllPostsTV?.setOnClickListener {
                    val postArgs = OCVArgs(
                        SerialPair("title", ocvItem.title),
                        SerialPair("feed","https://apps.appcontent.example/feed/calendar/${mAct.getString(R.string.app_id)}/${ocvItem.calendarID}")
                    )
                    fragmentCoordinator.newFragment(CalendarFragment.newInstance(postArgs, mAct) as Fragment)
                }
            }
            5->{ //notifications by channel
                notificationOriginString = "Via ${ocvItem.channelTitle}"
                viewAllPostsString = "Show All Notifications >"

                viewAllPostsTV?.setOnClickListener {
                    // Title and analytics id come from manifest overrides when present, else "Push
                    // History" and "pushHistory".
                    val manifest = (mAct as ManifestActivity).manifest
                    val analyticsTitle = manifest?.featureTitlesOverride?.pushHistory ?: "Push History"
                    val analyticsID = manifest?.analyticsOverride?.pushHistory ?: "pushHistory"
                    val fragmentArgs = OCVArgs(
                        SerialPair("title", analyticsTitle),
                        SerialPair("analyticsID", analyticsID)
                    )
                    fragmentCoordinator.newFragment(PushHistoryFragment.newInstance(mAct,fragmentArgs))
                }
                mainImageView?.setOnClickListener {
                    val postArgs = OCVArgs(
                        SerialPair("title", ocvItem.title),
                        SerialPair("showDate", true),
                        SerialPair("showTime", true),
                        SerialPair("item", ocvItem),
                        SerialPair("items", ocvItems),
                        SerialPair("apiKey",null),
                    )
                    fragmentCoordinator.newFragment(DigestDetailFragment.newInstance(postArgs, mAct) as Fragment)
                }
            }
            else->{
                notificationOriginString = "Via Notifications"
            }
        }

        //setting views
        ocvItem.images?.let { images ->
            if (images.isNotEmpty() && mainImageView != null) {
                // Loads the large URL of the first image; null or empty images, or a missing image
                // view, fall back to the androidicon drawable.
                Glide.with(mAct).load(ocvItem.images!![0].large).into(mainImageView!!)
            }
            else
                mainImageView?.setImageDrawable(ContextCompat.getDrawable(mAct,R.drawable.androidicon))
        } ?: run {
            mainImageView?.setImageDrawable(ContextCompat.getDrawable(mAct,R.drawable.androidicon))
        }

        descriptionTV?.text = ocvItem.title
        notificationOriginTV?.text = notificationOriginString

        val cal = Calendar.getInstance()
        // epoch holds seconds and is scaled to milliseconds, so 90 becomes 90000; a null epoch
        // makes the !! throw.
        cal.timeInMillis = ocvItem.epoch!!.toLong()*1000
        // Locale.ENGLISH keeps month names and the AM/PM marker in English whatever the device
        // locale.
        val sdf = SimpleDateFormat("MMMM d, yyyy 'at' h:mm aa", Locale.ENGLISH)
        // Shown as a relative time, a bar, then the absolute date and time.
        timestampTV?.text = "${timestampHelper(cal.timeInMillis)} | ${sdf.format(cal.time)}"

        viewAllPostsTV?.text = viewAllPostsString
    }

    /**
     * Picks the DateUtils resolution from the item's age, so the relative text uses the coarsest
     * unit that still fits. For example, an item 90000 ms old falls in the minute band and is
     * described in minutes.
     */
    private fun timestampHelper(epoch:Long):CharSequence{
        val epochDifferenceMS = System.currentTimeMillis() - epoch
        var dateResult: CharSequence = DateUtils.getRelativeTimeSpanString(
            epoch, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS,
            DateUtils.FORMAT_ABBREV_RELATIVE
        )
        // Band limits are one minute (60000), one hour (3600000), one day (86400000) and one week
        // (604800000), in milliseconds. A future epoch gives a negative difference and lands in
        // the seconds band.
        if (epochDifferenceMS < 60000) {
            dateResult = DateUtils.getRelativeTimeSpanString(
                epoch, System.currentTimeMillis(), DateUtils.SECOND_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )
        } else if (epochDifferenceMS < 3600000 && epochDifferenceMS >= 60000) {
            dateResult = DateUtils.getRelativeTimeSpanString(
                epoch,
                System.currentTimeMillis(),
                DateUtils.MINUTE_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )
        } else if (epochDifferenceMS < 86400000 && epochDifferenceMS >= 3600000) {
            dateResult = DateUtils.getRelativeTimeSpanString(
                epoch, System.currentTimeMillis(), DateUtils.HOUR_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )
        } else if (epochDifferenceMS < 604800000 && epochDifferenceMS >= 86400000) {
            dateResult = DateUtils.getRelativeTimeSpanString(
                epoch, System.currentTimeMillis(), DateUtils.DAY_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )
        } else if (epochDifferenceMS >= 604800000) {
            dateResult = DateUtils.getRelativeTimeSpanString(
                epoch, System.currentTimeMillis(), DateUtils.WEEK_IN_MILLIS,
                DateUtils.FORMAT_ABBREV_RELATIVE
            )
        }
        return dateResult
    }

    /**
     * Parses the response body as a JSON array of DigestObject; malformed JSON throws from
     * fromJson, and a JSON null makes the !! throw.
     */
    private fun getDigestFeed(jsonString: String) : List<DigestObject>{
        val type = Types.newParameterizedType(List::class.java, DigestObject::class.java)

        // The custom adapters are registered before the reflective Kotlin factory so Moshi tries
        // them first for the types they handle.
        val moshi = Moshi.Builder()
            .add(AnyBlogExtraMoshiAdapter())
            .add(StringArrayListMoshiAdapter())
            .add(KotlinJsonAdapterFactory())
            .build()
        val adapter: JsonAdapter<List<DigestObject>> = moshi.adapter<List<DigestObject>>(type)
        return adapter.fromJson(jsonString)!!
    }

    companion object{
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment = DigestWidget().apply{
            // The coordinator activity is set before the arguments; the OCVArgs are stored as a
            // Serializable under the key "args".
            this.setCoordinatorAct(activity)
            val bundle = Bundle()
            bundle.putSerializable("args", args)
            setArguments(bundle)
        }
    }
}
