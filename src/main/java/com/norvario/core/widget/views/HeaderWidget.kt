/*
 * Renders a header from a JSON payload. onViewInflated parses the payload with Moshi into a
 * HeaderWidgetFeed. For a non-English active language it overlays translated values. It then picks
 * one of three layout variants by the feed's layout string and binds up to two images, a title, a
 * subtitle and colors into that variant's views. The view fields start null and are filled only by
 * that layout choice, so every later binding step depends on the choice having run first.
 * newInstance binds the coordinator activity and stores the OCVArgs in the arguments bundle before
 * the fragment is shown.
 */
package com.norvario.core.widget.views

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.HeaderWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory

/**
* Simple header view with image, and background color
*
* Payload for individual feature -- view CONTROL PANEL
*  1. imageUrls - { list of strings }
*  2. title - { string }
*  3. subtitle - optional { string }
*
*  4. layout - { string }
*
*/


class HeaderWidget : OCVFragment() {

    /**
     * View references for the chosen layout variant. They stay null until onViewInflated assigns
     * them, and imageView2 stays null for layout3, which has no second image view.
     */
    private var layoutHolder: LinearLayout? = null
    private var imageView1: ImageView? = null
    private var imageView2: ImageView? = null

    private var titleTV: TextView? = null
    private var subtitleTV: TextView? = null
    private val TAG = "HeaderWidget - "

    companion object {
        /**
         * Binds the coordinator activity and stores the OCVArgs, serialized under the key args, as
         * the fragment's arguments before returning it.
         */
        @JvmStatic fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val frag = HeaderWidget()
            frag.setCoordinatorAct(activity)
            val args1 = Bundle()
            args1.putSerializable("args", args)
            frag.setArguments(args1)
            return frag
        }
    }

    override fun onViewInflated() {

        if (arguments == null) {
            Log.d(TAG, "onViewInflated: arguments are null")
            return
        }

        val feed: HeaderWidgetFeed
        // The payload arrives as a JSON string. The parse below force-unwraps both the string and
        // the parsed result, so a missing payload or a JSON null throws instead of returning
        // early.
        val payloadJson = arguments?.get("payload") as String?
        val manifestAct = mAct as ManifestActivity
        val languageCode = manifestAct.languageCode
        val moshi = Moshi.Builder()
                .add(KotlinJsonAdapterFactory())
                .build()


        feed = moshi.adapter(HeaderWidgetFeed::class.java).fromJson(payloadJson!!)!!

        // If translation object exists and active language is not English (source), set values
        if (languageCode != "en" && feed.translationObject != null && feed.translationObject!!.containsKey(languageCode)) {
            // Copies, by reflection, each non-null field of the translation entry for the active
            // language onto the feed. It skips the field named translation and empty strings, so
            // an empty translated title keeps the source title. Any reflection failure is logged
            // and the untranslated feed is used.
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

        val layoutString = feed.layout
        if (layoutString == null) {
            return
        }else{
            // Each branch wires the view fields to one variant's IDs. An unrecognised layout
            // value, including an empty string, falls back to the layout1 IDs.
            when(layoutString){
                "layout1" -> {
                    layoutHolder = findViewById(R.id.layout1) as LinearLayout?
                    imageView1 = findViewById(R.id.imageView1_A)
                    imageView2 = findViewById(R.id.imageView2_A)
                    titleTV = findViewById(R.id.titleTV_A)
                    subtitleTV = findViewById(R.id.subtitleTV_A)
                }
                "layout2" -> {
                    layoutHolder = findViewById(R.id.layout2) as LinearLayout?
                    imageView1 = findViewById(R.id.imageView1_B)
                    imageView2 = findViewById(R.id.imageView2_B)
                    titleTV = findViewById(R.id.titleTV_B)
                    subtitleTV = findViewById(R.id.subtitleTV_B)
                }
                "layout3" -> {
                    layoutHolder = findViewById(R.id.layout3) as LinearLayout?
                    imageView1 = findViewById(R.id.imageView1_C)
                    titleTV = findViewById(R.id.titleTV_C)
                    subtitleTV = findViewById(R.id.subtitleTV_C)
                }
                else -> {
                    layoutHolder = findViewById(R.id.layout1) as LinearLayout?
                    imageView1 = findViewById(R.id.imageView1_A)
                    imageView2 = findViewById(R.id.imageView2_A)
                    titleTV = findViewById(R.id.titleTV_A)
                    subtitleTV = findViewById(R.id.subtitleTV_A)
                }
            }
        }
        // An empty layout string is only rejected here, after the fallback IDs were already
        // assigned. The widget then shows a toast and binds nothing.
        if (layoutString.isEmpty()){
            Log.d(TAG, "onViewInflated: Layout is not set in the manifest. Please include layout in payload object.")
            Toast.makeText(mAct, "Header Widget layout not set up correctly in manifest", Toast.LENGTH_LONG).show()
            return
        }else {

            layoutHolder!!.visibility = View.VISIBLE

            // Clears any click listener so the header container does not respond to taps.
            layoutHolder!!.setOnClickListener(null)


            val imageUrls : List<String>?

            imageUrls = feed.imageUrls

            // Images bind in order to the available slots. With imageUrls a and b under layout1,
            // both show; under layout3 only a shows because imageView2 is null. URLs past the
            // second are ignored.
            if (imageUrls != null && !imageUrls.isEmpty() && imageView1 != null) {
                imageView1!!.visibility = View.VISIBLE

                Glide.with(mAct)
                        .load(imageUrls[0])
                        .into(imageView1!!)

                if (imageUrls.size > 1 && imageView2 != null) {
                    imageView2!!.visibility = View.VISIBLE
                    Glide.with(mAct)
                            .load(imageUrls[1])
                            .into(imageView2!!)
                }
            } else {
                Log.d(TAG, "onViewInflated: Images array is null. Check imageUrls key in control panel manifest")
            }

            // A missing title leaves the title view's existing text, and warns with a toast as
            // well as a log.
            if (feed.title != null) {
                titleTV!!.text = feed.title!!
            } else {
                Log.d(TAG, "onViewInflated: Title is null. Check payload -> title key in control panel manifest")
                Toast.makeText(mAct, "Title is null. Check payload -> title key in control panel manifest", Toast.LENGTH_LONG).show()
            }

            if (feed.subtitle != null) {
                subtitleTV!!.text = feed.subtitle!!
            } else {
                // Hiding the subtitle here also makes the color step below skip it.
                subtitleTV?.setVisibility(View.GONE)
            }


            // Color.parseColor throws on a malformed color string. Because everything is in one
            // try, a bad bgHex also skips the title and subtitle colors that come after it.
            try {
                layoutHolder!!.setBackgroundColor(Color.parseColor(feed.bgHex))
                titleTV!!.setTextColor(Color.parseColor(feed.titleHex))
                if (subtitleTV != null && subtitleTV!!.visibility == View.VISIBLE) {
                    subtitleTV!!.setTextColor(Color.parseColor(feed.subtitleHex))
                }
            } catch (e: Exception){
                Log.d(TAG, "onViewInflated: $e")
            }
        }
    }
    override fun setLayoutID(){
        layoutID = R.layout.header_widget_layout
    }

    /**
     * No click handling; the container's listener is cleared during binding.
     */
    override fun onClick(view: View) {
    }

}
