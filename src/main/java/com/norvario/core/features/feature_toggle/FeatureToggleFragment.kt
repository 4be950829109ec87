/*
 * Shows one feature that a remote blog feed picks, nested inside this fragment. onViewInflated
 * reads the feed and app ID from the arguments and calls parseBlogFeed, which requests the feed's
 * first page through APICoordinator. The callback decodes the body with Moshi, reads a featureID
 * from the first post's extra, looks it up in the activity's manifest, and adds the built fragment
 * to the child container. Each shown feature is cached through TransactionCoordinator so an empty
 * reply can fall back to it. Loading starts in onViewInflated and is stopped inside the callback.
 */
package com.norvario.core.features.feature_toggle

import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.View
import com.bugsnag.android.Bugsnag
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.BlogFeed
import com.norvario.core.models.BlogItem
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.parseExtra
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import org.json.JSONObject
import java.util.Vector

class FeatureToggleFragment : OCVFragment() {

    private val TAG = "FeatureToggleFragment - "

    override fun setLayoutID() {
        this.layoutID = R.layout.feature_toggle_frag
    }

    override fun onClick(v: View?) {

    }

    override fun onViewInflated() {
        // The spinner started here is stopped only inside the network callback's receive branches.
        mAct.startLoading()

        try{
            // A missing or non-string feed makes the cast or the feed!! in parseBlogFeed throw,
            // and that is caught below and sent to Bugsnag.
            val feed = arguments.get("feed") as String?
            val appID = arguments.get("appID") as String?
            parseBlogFeed(feed, appID)
        }
        catch(e: Exception){
            Log.e(TAG, "Failed parsing/processing")
            Bugsnag.notify(e)
        }

    }

    val paginatedBlogRoute = "https://blogapi.vendor.example/prod/paginatedBlog/"

    private fun parseBlogFeed(feed: String?, appID: String?) {
        feed!!
        // For a feed such as ".../feeds/news.json" the second branch takes the text after the last
        // slash up to ".json", giving "news". A feed such as ".../feeds/news" takes everything
        // after the last slash, also giving "news".
        val blogKey = when {
            // For a feed such as ".../blog_abc.json" the key runs from "blog_" up to ".json",
            // giving "blog_abc". Without ".json" the key runs to the end of the feed.
            feed.contains("blog_") -> feed.substring(feed.indexOf("blog_"), feed.indexOf(".json").let { if (it < 0) feed.length else it })
            feed.contains(".json") -> feed.substring(feed.lastIndexOf("/") + 1, feed.indexOf(".json"))
            else -> feed.substring(feed.lastIndexOf("/") + 1)
        }

        // Asks for page 1 of at most 250 normal posts, sorted by ascending date, for the derived
        // blog key.
        val params = ArrayList<Pair<String, String>>()
        params.add(Pair("blogKey", blogKey))
        params.add(Pair("limit", "250"))
        params.add(Pair("sort", "dateAsc"))
        params.add(Pair("type", "normal"))
        params.add(Pair("page", "1"))

        // The API key header and the appID go with the request. Every UI change in the delegate is
        // posted with runOnUiThread.
        APICoordinator.getInstance().GET(
                paginatedBlogRoute,
                object : ReturnDelegate<String> {
                    override fun receive(value: String?) {
                        if (value != null && value.isNotEmpty()) {
                            // The extra adapter and the string-list adapter are registered before
                            // the reflection factory, so Moshi tries them first for the types they
                            // handle.
                            val moshi = Moshi.Builder()
                                    .add(AnyBlogExtraMoshiAdapter())
                                    .add(StringArrayListMoshiAdapter())
                                    .add(KotlinJsonAdapterFactory())
                                    .build()

                            // A body that fails to decode, or decodes to null, stops loading and
                            // shows the nothing-to-display toast.
                            val feed = try {
                                moshi.adapter(BlogFeed::class.java).fromJson(value)
                            } catch (e: Exception) {
                                null
                            }
                            if (feed == null) {
                                this@FeatureToggleFragment.mAct.runOnUiThread {
                                    mAct.stopLoading()
                                    errorHandling(ERROR_NOTHING_TO_DISPLAY)
                                }
                                return
                            }

                            this@FeatureToggleFragment.mAct.runOnUiThread{

                                // Copies the decoded entries into a Vector that the later checks
                                // index.
                                val posts = Vector<BlogItem>(feed.entries)

                                // Loading is stopped before any check, so each exit path below
                                // leaves no spinner running.
                                mAct.stopLoading()

                                if (posts.isEmpty()) {
                                    errorHandling(ERROR_NOTHING_TO_DISPLAY)
                                    return@runOnUiThread
                                }

                                // More than one post is only logged, and the first post is still
                                // used.
                                if (posts.size > 1) {
                                    errorHandling(ERROR_TOO_MANY_FEATURES)
                                }

                                val post = posts[0]

                                // A null extra is logged but not returned from. Its text then
                                // fails to yield a featureID, and the null-featureID check below
                                // ends the flow.
                                if (post.extra == null) {
                                    errorHandling(ERROR_NO_FEATURES)
                                }

                                var featureID: String? = null
                                try {
                                    // Round-trips the extra through JSONObject so parseExtra gets
                                    // JSON text. Any parse error leaves featureID null.
                                    val extra = JSONObject(post.extra.toString()).toString()
                                    featureID = com.norvario.core.models.parseExtra(extra)?.featureID
                                } catch (e: Exception) {
                                    // Unparseable extra is treated as a missing feature below
                                }

                                if (featureID == null) {
                                    errorHandling(ERROR_NOTHING_TO_DISPLAY)
                                    return@runOnUiThread
                                }

                                // The featureID must be a key in the loaded manifest's features
                                // map. The manifest is asserted non-null here and in each later
                                // access.
                                if (!(mAct as ManifestActivity).parser.appManifest!!.features.containsKey(featureID)) {
                                    errorHandling(ERROR_TOGGLE_INCORRECT_SETUP)
                                    return@runOnUiThread
                                }

                                val feature = (mAct as ManifestActivity).parser.appManifest!!.features.get(featureID)

                                val frag = ManifestActionRunner.getInstance().getFragmentFromFeature(
                                        feature,
                                        (mAct as ManifestActivity).parser.appManifest!!,
                                        this@FeatureToggleFragment.usesToolbar
                                )

                                // The fragment is added only on a fresh start with a built
                                // fragment. A saved state or a null fragment gives the FeatureSet
                                // error toast instead.
                                if (this@FeatureToggleFragment.savedInstanceState == null && frag != null) {
                                    frag.analyticsId = ""

                                    childFragmentManager.beginTransaction()
                                            .add(R.id.fraggy_container, frag)
                                            .commit()

                                    // Stores the shown feature under the ("feature_toggle",
                                    // "feature") key that the empty-reply branch reads back.
                                    TransactionCoordinator.getInstance().cache("feature_toggle", "feature", feature)
                                } else {
                                    errorHandling(ERROR_FEATURE_NOT_FOUND_IN_FS)
                                }
                            }
                        } else {
                            // A null or empty body logs an error and then tries to rebuild the
                            // last cached feature. If nothing is cached, the screen stays empty.
                            this@FeatureToggleFragment.mAct.runOnUiThread{
                                mAct.stopLoading()

                                errorHandling(ERROR_RETURN_NULL)

                                // Fall back to the last feature shown
                                val cache = TransactionCoordinator.getInstance().load<FeatureObject>("feature_toggle", "feature") ?: return@runOnUiThread

                                val frag = ManifestActionRunner.getInstance().getFragmentFromFeature(
                                        cache,
                                        (mAct as ManifestActivity).parser.appManifest!!,
                                        this@FeatureToggleFragment.usesToolbar

                                )

                                // Unlike the main path, a null fragment here or a saved state is
                                // skipped silently with no toast.
                                if (this@FeatureToggleFragment.savedInstanceState == null && frag != null) {
                                    childFragmentManager.beginTransaction()
                                            .add(R.id.fraggy_container, frag)
                                            .commit()
                                }
                            }
                        }
                    }

                    // Request failures are only logged. No toast is shown and no cached fallback
                    // is used.
                    override fun error(error: String) {
                        Log.e(TAG, "parseBlogFeed() - error: ${error}")
                    }
                },
                Pair("x-api-key", resources.getString(R.string.aws_api_key)),
                params,
                appID
        )
    }

    /**
     * Distinct codes that errorHandling switches on. Only their equality matters, not their
     * values.
     */
    private val ERROR_TOO_MANY_FEATURES = 0
    private val ERROR_NO_FEATURES = 1
    private val ERROR_FEATURE_NOT_FOUND_IN_FS = 2
    private val ERROR_TOGGLE_INCORRECT_SETUP = 3
    private val ERROR_NOTHING_TO_DISPLAY = 4
    private val ERROR_RETURN_NULL = 5

    /**
     * Codes 0, 1 and 5 only write to the log. Codes 2, 3 and 4 also show a toast through the
     * activity, so callers must already be on the UI thread, as the callback ensures.
     */
    private fun errorHandling(errorCode: Int){
        when(errorCode){
            ERROR_TOO_MANY_FEATURES         -> { Log.e(TAG, "parseBlogFeed() - receive: More than one visible feature in Control Panel")}
            ERROR_NO_FEATURES               -> { Log.e(TAG, "parseBlogFeed() - receive: Feature Toggle is not set up correctly. No features in extras")}
            ERROR_TOGGLE_INCORRECT_SETUP    -> {
                (mAct).displayToast("Feature Toggle is not set up correctly")
                Log.e(TAG, "parseBlogFeed() - receive: Feature Toggle cannot find this feature within data received from Control Panel")
            }
            ERROR_FEATURE_NOT_FOUND_IN_FS   -> {
                (mAct).displayToast("Feature Toggle cannot find feature within the FeatureSet")
                Log.e(TAG, "parseBlogFeed() - beginTransaction: frag is null (feature exists in Control Panel but not in ManifestActionRunner)")
            }
            ERROR_NOTHING_TO_DISPLAY        -> {
                (mAct).displayToast("Nothing is being displayed at this time")
                Log.e(TAG, "parseBlogFeed() - receive: ReturnDelegate value is null")
            }
            ERROR_RETURN_NULL               -> { Log.e(TAG, "parseBlogFeed() - receive: ReturnDelegate value is null")}
        }
    }

    companion object {

        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = FeatureToggleFragment()

            // The activity is set before the fragment is returned, so the fragment has it before
            // it is used.
            fragment.setCoordinatorAct(activity)

            val bundle = Bundle()
            bundle.putSerializable("args", args)

            fragment.setArguments(bundle)

            return fragment
        }
    }
}
