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
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.WidgetPayload
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.ImageWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Field

/**
 * Shows one image over the whole widget page; a tap runs the manifest feature named by the
 * payload's featureID. It is also the page used for view types the pager does not know.
 */
class ImageWidget : OCVFragment() {
    //Views
    private var imageView: ImageView? = null
    private val TAG = "ImageWidget - "

    override fun onViewInflated() {
        //Checks
        if (arguments == null) return
        //GetJson
        val json = arguments?.get("payload") as String
        val activity = mAct as ManifestActivity
        val payload: WidgetPayload = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(ImageWidgetFeed::class.java).fromJson(json)!!
        //Apply the translation for the current language
        val languageCode = activity.languageCode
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
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
        //Init the view
        val widgetFeed = payload as ImageWidgetFeed
        imageView = findViewById(R.id.image_widget_image)
        //Load the image with the link
        if (imageView != null && widgetFeed.url != null) {
            try {
                Glide.with(mAct as FragmentActivity).load(widgetFeed.url).into(imageView!!)
            } catch (e: Exception) {
                Log.d(TAG, "onViewInflated: $e")
            }
        } else {
            Log.d(TAG, "onViewInflated: url is null. Check payload -> url key in control panel manifest")
        }
        //Run the feature on tap; a featureID missing from the manifest runs nothing
        if (!widgetFeed.featureID.isNullOrEmpty()) {
            imageView?.setOnClickListener {
                val manifest = activity.parser.appManifest ?: return@setOnClickListener
                ManifestActionRunner.getInstance().runFeature(manifest, manifest.features[widgetFeed.featureID])
            }
        }
    }

    override fun onClick(v: View?) {
    }

    override fun setLayoutID() {
        layoutID = R.layout.image_widget_layout
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = ImageWidget().apply {
                setCoordinatorAct(activity)
                setArguments(Bundle().apply { putSerializable("args", args) })
            }
            return fragment
        }
    }
}
