/*
 * Shows one image from a blog feed and makes it open a linked feature. onViewInflated parses the
 * payload with Moshi and overlays translated values for a non-English language. It then derives a
 * blog key from the feed's URL and requests the first page of that blog through APICoordinator.
 * The ReturnDelegate callback parses the response into a BlogFeed on the UI thread and loads the
 * first image of the first entry with Glide. It also attaches a click listener that runs the
 * manifest feature named by the entry's extra. Failures along the way go to the delegate's error
 * method, which only logs.
 */
package com.norvario.core.widget.views

import android.os.Bundle
import android.util.Log
import android.util.Pair
import android.view.View
import android.widget.ImageView

import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.APICoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.AnyBlogExtraMoshiAdapter
import com.norvario.core.models.BlogExtra
import com.norvario.core.models.BlogFeed
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.WidgetPayload
import com.norvario.core.models.parseExtra
import com.norvario.core.transactions.ReturnDelegate
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.StringArrayListMoshiAdapter
import com.norvario.core.widget.models.ImageBlogWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

import org.json.JSONObject

class ImageBlogWidget: OCVFragment() {

    val TAG = "ImageBlogWidget - "
    /**
     * Endpoint for the paginated blog request; the blog key and paging values are sent separately
     * as query parameters.
     */
    private val blogRoute = "https://blogapi.company.example/prod/paginatedBlog/"

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag = ImageBlogWidget()
            frag.setCoordinatorAct(activity)
            val args1 = Bundle()
            args1.putSerializable("args", args)
            frag.setArguments(args1)
            return frag
        }
    }

    /**
     * Resolved on first access, which happens inside the response callback after the view has been
     * inflated.
     */
    val imageView: ImageView by lazy { findViewById(R.id.image_blog_widget_image) }

    override fun setLayoutID() {
        layoutID = R.layout.image_blog_widget_layout
    }

    override fun onViewInflated() {
        if(arguments === null) {
            Log.d(TAG, "onViewInflated: arguments are null")
            return
        }

        val payloadJson = arguments?.get("payload") as String?
        val manifestAct = mAct as ManifestActivity
        val languageCode = manifestAct.languageCode
        val moshi = Moshi.Builder()
            .add(KotlinJsonAdapterFactory())
            .build()

        // The feed is cast to WidgetPayload so its translationObject can be read and overwritten.
        // It is cast back to ImageBlogWidgetFeed afterwards to read url.
        val feed = moshi.adapter(ImageBlogWidgetFeed::class.java).fromJson(payloadJson!!) as WidgetPayload

        // If translation object exists and active language is not English (source), set values
        if (languageCode != "en" && feed.translationObject != null && feed.translationObject!!.containsKey(languageCode)) {
            // Every non-null field of the language's translation entry replaces the feed's value,
            // except the field named translation and empty strings. Any failure is logged and the
            // source values stay.
            try {
                val translatedFeature: Any? = feed.translationObject!![languageCode]
                if (translatedFeature != null) {
                    val properties = translatedFeature.javaClass.declaredFields
                    for (prop in properties) {
                        prop.isAccessible = true
                        val value: Any? = prop[translatedFeature]
                        if (value != null) {
                            if (prop.name == "translation") continue
                            if (value is String) {
                                if (value != "") prop[feed] = value
                            } else prop[feed] = value
                        }
                    }
                }
            } catch (e: Exception){
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }

        val feedCastFeed = feed as ImageBlogWidgetFeed
        val blogUrl = feedCastFeed.url

        val queryParams = ArrayList<Pair<String, String>>()
        // The blog key is the part of the URL from blog_ up to but not including .json, e.g.
        // .../blog_42.json gives blog_42. Without .json the key runs to the end of the URL; without
        // blog_, indexOf returns -1 and substring throws.
        val blogKeyIdx = blogUrl.indexOf("blog_")
        val blogKeyIdxEnd = blogUrl.indexOf(".json").let { if (it < 0) blogUrl.length else it }
        val blogKey = blogUrl.substring(blogKeyIdx, blogKeyIdxEnd)

        // Asks for page 1 with up to 50 entries sorted by date ascending, so the entry picked
        // below is the first of what the API returns in that order.
        queryParams.add(Pair("blogKey", blogKey))
        queryParams.add(Pair("limit", "50"))
        queryParams.add(Pair("sort", "dateAsc"))
        queryParams.add(Pair("type", "normal"))
        queryParams.add(Pair("page", "1"))


        APICoordinator.getInstance().GET(
            blogRoute,
            object: ReturnDelegate<String> {
                override fun receive(response: String) {
                    // An empty body is reported through error rather than parsed.
                    if(!response.isEmpty()) {

                        // All parsing and view work is posted to the UI thread, where the views
                        // may be touched.
                        mAct.runOnUiThread {
                            val moshi = Moshi.Builder()
                                .add(AnyBlogExtraMoshiAdapter())
                                .add(StringArrayListMoshiAdapter())
                                .add(KotlinJsonAdapterFactory())
                                .build()

                            // The blog Moshi instance adds adapters for the entry extra and for
                            // string lists. fromJson is force-unwrapped, so a JSON null body
                            // throws.
                            val blogFeed = moshi.adapter(BlogFeed::class.java).fromJson(response)!!
                            if(blogFeed.entries.isEmpty()) {
                                // Inside the delegate object, error resolves to the delegate's own
                                // error method rather than Kotlin's stdlib error. This line
                                // therefore logs and returns instead of throwing.
                                return@runOnUiThread error("No entries in blog (all hidden)")
                            }

                            if(blogFeed.entries.size > 1) Log.e(TAG, "Multiple unhidden entries, choosing first one")

                            val selectedItem = blogFeed.entries[0]

                            // Entries without images stop here; when there are several images,
                            // only images[0].large is loaded.
                            if(selectedItem.images.isNullOrEmpty()) return@runOnUiThread error("No images in selected blog item")
                            if(selectedItem.images.size > 1) Log.e(TAG, "Multiple blog images in selected blog item, choosing first one")
                            // Glide.with rejects a destroyed activity, and the response can arrive
                            // after the screen is gone, so the load is skipped in that case.
                            if(!mAct.isDestroyed) Glide.with(mAct)
                                .load(selectedItem.images[0].large)
                                .into(imageView)


                            var extra: BlogExtra? = null;
                            try {
                                // Round-tripping through JSONObject makes any extra that is not a
                                // valid JSON object throw, which leaves extra null.
                                val jObj  =  JSONObject(selectedItem.extra.toString()).toString()

                                extra = parseExtra(jObj)

                            } catch(_: Exception) {
                                // without a valid extra the image has no click action
                            }

                            // A val copy gives the click lambda a stable value it can type-check.
                            val finalExtra = extra

                            imageView.setOnClickListener {
                                // A null extra fails this check too, so the image then does
                                // nothing when clicked.
                                if(finalExtra !is BlogExtra) return@setOnClickListener

                                val mar = ManifestActionRunner.getInstance()
                                val manifestAct = mAct as ManifestActivity
                                val parser = (manifestAct as ManifestActivity).parser
                                val manifest = parser.appManifest!!
                                // A missing or non-FeatureObject entry for the extra's featureID
                                // ends the click with no action. Otherwise ManifestActionRunner
                                // runs that feature against the current manifest.
                                val feature = manifest.features[finalExtra.featureID]

                                if(feature !is FeatureObject) return@setOnClickListener
                                mar.runFeature((mAct as ManifestActivity).parser.appManifest, feature)
                            }
                        }
                    } else error("No response")
                }

                // Only logs, on the UI thread; no message is shown to the user.
                override fun error(error: String) {
                    mAct.runOnUiThread {
                        Log.e(TAG, error)
                    }
                }

            },
            Pair("x-api-key", resources.getString(R.string.aws_api_key)),
            queryParams,
            resources.getString(R.string.app_id)
        )
    }

    override fun onClick(view: View){

    }
}
