/*
 * Shows a YouTube video or playlist entry that is built from a JSON payload in the fragment
 * arguments. onViewInflated parses the payload with Moshi into a YoutubeWidgetFeed and overlays
 * any translation for the activity's language. It then fills the title, loads a thumbnail for
 * videos with Glide, and sets a tap on the root view that hands a built link to
 * TransactionCoordinator. newInstance creates the fragment, and setLayoutID supplies the layout
 * that these views are found in.
 */
package com.norvario.core.widget.views

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.TransactionCoordinator
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.WidgetPayload
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.YoutubeWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Field

/**
 * Shows a YouTube video (its thumbnail) or playlist (the YouTube logo) with the payload's title;
 * a tap opens the video or playlist page outside the app. The "isPlaylist" argument tells which
 * kind of ID the payload holds.
 */
class YoutubeWidget : OCVFragment() {
    //Views
    private var thumbnailView: ImageView? = null
    private var titleView: TextView? = null
    private val TAG = "YoutubeWidget - "

    override fun onViewInflated() {
        //Checks
        if (arguments == null) return
        //GetJson
        val json = arguments?.get("payload") as String
        // A missing or null flag counts as false, so the ID is treated as a video ID.
        val isPlaylist = arguments?.get("isPlaylist") as Boolean? ?: false
        val activity = mAct as ManifestActivity
        // The !! makes a payload that parses to null fail here with an exception instead of
        // further down.
        val payload: WidgetPayload = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(YoutubeWidgetFeed::class.java).fromJson(json)!!
        //Apply the translation for the current language
        val languageCode = activity.languageCode
        // English uses the payload's own values. Any other code, such as "es", is applied only
        // when translationObject has an entry under that exact key.
        if (languageCode != "en" && payload.translationObject?.containsKey(languageCode) == true) {
            try {
                val translation = payload.translationObject?.get(languageCode)
                // Fields are read from the translation's class and written onto payload. field.set
                // needs payload to be an instance of the class that declares the field, and any
                // exception ends the loop there, keeping the values already copied.
                val fields: Array<Field>? = translation?.javaClass?.declaredFields
                if (fields != null) {
                    //Copy every non-empty translated value onto the payload
                    for (field in fields) {
                        field.isAccessible = true
                        val value = field.get(translation)
                        // Null values, empty strings and the field named "translation" are
                        // skipped, so a blank translation keeps the default text.
                        if (value != null && field.name != "translation" && !(value is String && value == "")) {
                            field.set(payload, value)
                        }
                    }
                }
            } catch (e: Exception) {
                // After a failure the widget goes on with untranslated or partly translated
                // values.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
        //Init the views
        val widgetFeed = payload as YoutubeWidgetFeed
        thumbnailView = findViewById(R.id.youtube_widget_thumbnail)
        titleView = findViewById(R.id.youtube_widget_title)

        // A null or empty title hides the title view completely rather than leaving a blank line.
        if (widgetFeed.title.isNullOrEmpty()) {
            titleView?.visibility = View.GONE
        } else {
            titleView?.text = widgetFeed.title
        }

        val id = widgetFeed.id
        // Without an ID the method ends before any thumbnail or click listener is set, so taps do
        // nothing.
        if (id.isNullOrEmpty()) {
            Log.d(TAG, "onViewInflated: id is null. Check payload -> id key in control panel manifest")
            return
        }

        //A video shows its thumbnail; a playlist keeps the YouTube logo of the layout
        if (!isPlaylist && thumbnailView != null) {
            try {
                Glide.with(mAct as FragmentActivity).load("https://img.youtube.com/vi/$id/hqdefault.jpg").into(thumbnailView!!)
            } catch (e: Exception) {
                Log.d(TAG, "onViewInflated: $e")
            }
        }

        //Open the video or playlist page on tap
        val link = if (isPlaylist) "https://www.youtube.com/playlist?list=$id" else "https://www.youtube.com/watch?v=$id"
        findViewById<View>(R.id.youtube_widget_root)?.setOnClickListener {
            TransactionCoordinator.getInstance().openLink(link)
        }
    }

    /**
     * Left empty because taps are handled by the root view's listener.
     */
    override fun onClick(v: View?) {
    }

    override fun setLayoutID() {
        // This layout must contain youtube_widget_thumbnail, youtube_widget_title and
        // youtube_widget_root, because onViewInflated looks each of them up.
        layoutID = R.layout.youtube_widget_layout
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            // Attaches the coordinator activity and stores args as a serializable value under
            // "args" before the fragment is returned.
            val fragment = YoutubeWidget().apply {
                setCoordinatorAct(activity)
                setArguments(Bundle().apply { putSerializable("args", args) })
            }
            return fragment
        }
    }
}
