/*
 * Plays an animated GIF from a URL given in the widget's JSON payload. onViewInflated parses the
 * "payload" argument as a GifWidgetFeed with Moshi and overlays translated values for the
 * activity's language, field by field, by reflection. It then loads the feed's url into the
 * gifPlayer ImageView through Glide. When its view is destroyed, the fragment also removes itself
 * from its parent fragment manager.
 */
package com.norvario.core.widget.views

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.models.WidgetPayload
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.GifWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Field

class GifWidget : OCVFragment() {
    //Views
    private var imageView: ImageView? = null
    private val TAG = "GifWidget - "
    override fun onViewInflated() {
        //Checks
        if (arguments == null) return
        //GetJson
        val json = arguments?.get("payload") as String
        val activity = mAct as ManifestActivity
        val payload: WidgetPayload = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(GifWidgetFeed::class.java).fromJson(json)!!
        //Apply the translation for the current language
        val languageCode = activity.languageCode
        // Only non-English languages that have an entry are overlaid. Non-null, non-empty
        // translated fields replace the payload's values, and empty strings keep the base value.
        if (languageCode != "en" && payload.translationObject?.containsKey(languageCode) == true) {
            try {
                val translation = payload.translationObject?.get(languageCode)
                val fields: Array<Field>? = translation?.javaClass?.declaredFields
                if (fields != null) {
                    //Copy every non-empty translated value onto the payload
                    for (field in fields) {
                        field.isAccessible = true
                        val value = field.get(translation)
                        if (value != null && field.name != "translation" && !(value is String && value == "")) {
                            field.set(payload, value)
                        }
                    }
                }
            } catch (e: Exception) {
                // A failed copy is logged, and loading goes on with whatever values were copied
                // before the failure.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
        //Init the view
        val widgetFeed = payload as GifWidgetFeed
        imageView = findViewById(R.id.gifPlayer)
        //Load the gif with the link
        if (imageView != null && widgetFeed.url != null) {
            try {
                // Glide.with on the activity ties the request to that activity's lifecycle. A null
                // url or a missing view skips loading, which leaves the ImageView empty.
                Glide.with(mAct as FragmentActivity).asGif().load(widgetFeed.url).into(imageView!!)
            } catch (e: Exception) {
                // Exceptions thrown while building the request are only logged, so the widget
                // simply shows nothing.
                Log.d(TAG, "onViewInflated: $e")
            }
        }
    }

    override fun onDestroyView() {
        super.onDestroyView()
        // commitAllowingStateLoss lets the removal go through even after the activity's state has
        // been saved, where commit would throw.
        parentFragmentManager.beginTransaction().remove(this).commitAllowingStateLoss()
    }

    override fun onClick(v: View?) {
    }

    override fun setLayoutID() {
        // This layout must contain the gifPlayer ImageView looked up in onViewInflated.
        layoutID = R.layout.gif_widget_layout
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = GifWidget().apply {
                setCoordinatorAct(activity)
                setArguments(Bundle().apply { putSerializable("args", args) })
            }
            return fragment
        }
    }
}
