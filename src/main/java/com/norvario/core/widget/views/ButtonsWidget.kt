/*
 * Shows up to twelve feature shortcuts as icon buttons with captions, each starting its feature
 * when tapped. onViewInflated reads the JSON string under the "payload" argument, parses it with
 * Moshi as a ButtonsWidgetFeed and overlays any translated values for the activity's language. It
 * then calls initializeViews to look up the twelve holder, button and caption views and apply the
 * feed's colors. Finally it walks the feed's feature names in order, looking each up in the
 * activity's manifest to fill in an icon, a title and a click handler. initializeViews has to run
 * before that loop, because the loop reads the view arrays it fills.
 */
package com.norvario.core.widget.views

import android.graphics.Color
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageButton
import android.widget.LinearLayout
import android.widget.TextView
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.WidgetPayload
import com.norvario.core.utility.OCVArgs
import com.norvario.core.widget.models.ButtonsWidgetFeed
import com.squareup.moshi.Moshi
import com.squareup.moshi.kotlin.reflect.KotlinJsonAdapterFactory
import java.lang.reflect.Field

class ButtonsWidget : OCVFragment() {
    /**
     * Holds the parsed and translated feed. It is set once in onViewInflated and read back by the
     * feature loop and its color checks.
     */
    private var buttonsWidgetFeed: ButtonsWidgetFeed? = null
    private var mainBackground: LinearLayout? = null
    /**
     * These are parallel arrays indexed by feature position, so holders[i], imageButtons[i] and
     * textViews[i] all belong to the i-th feature name. initializeViews fills all three with
     * twelve entries.
     */
    private var holders: Array<LinearLayout>? = null
    private var imageButtons: Array<ImageButton>? = null
    private var textViews: Array<TextView>? = null
    private val TAG = "ButtonsWidget - "

    override fun onViewInflated() {
        // Without arguments there is no payload, so no feature is bound and the views keep their
        // layout defaults.
        if (arguments == null) {
            Log.d(TAG, "onViewInflated: arguments is null")
            return
        }

        //Get the occurrences of a single char in a string
        fun String.countOccurrences(s: Char): Int {
            // Keeps only the matching chars and measures them, so "a,b,c".countOccurrences(',')
            // gives 2.
            return filterTo(StringBuilder()) { it == s }.length
        }

        //Deserialize the JSON payload into buttonsWidgetFeed and apply the translation for the current language
        val json = arguments?.get("payload") as String
        val activity = mAct as ManifestActivity
        // The double-bang makes a JSON null literal throw instead of continuing without a feed.
        val payload: WidgetPayload = Moshi.Builder().add(KotlinJsonAdapterFactory()).build()
            .adapter(ButtonsWidgetFeed::class.java).fromJson(json)!!
        val languageCode = activity.languageCode
        // English counts as the base text, so only other languages that have an entry in
        // translationObject get overlaid.
        if (languageCode != "en" && payload.translationObject?.containsKey(languageCode) == true) {
            try {
                val translation = payload.translationObject?.get(languageCode)
                val fields: Array<Field>? = translation?.javaClass?.declaredFields
                if (fields != null) {
                    //Copy every non-empty translated value onto the payload
                    for (field in fields) {
                        field.isAccessible = true
                        val value = field.get(translation)
                        // Null and empty-string values are skipped, so a partial translation falls
                        // back to the base text one field at a time. A translation with one field
                        // left "" changes only the others. The field named translation is never
                        // copied.
                        if (value != null && field.name != "translation" && !(value is String && value == "")) {
                            field.set(payload, value)
                        }
                    }
                }
            } catch (e: Exception) {
                // Fields copied before the failure stay on the payload, and rendering goes on with
                // that mix.
                Log.e("Translation", e.message ?: "Error with translating features")
            }
        }
        buttonsWidgetFeed = payload as ButtonsWidgetFeed

        //Get all of the features names
        val featureList = buttonsWidgetFeed!!.features

        //Initialize/Set the view variables
        initializeViews(buttonsWidgetFeed!!)

        //Layout params for a more compact layout when there are more than 3 features
        if (json.countOccurrences(',') + 1 > 3) {
            val lp: LinearLayout.LayoutParams = LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.MATCH_PARENT,
                LinearLayout.LayoutParams.WRAP_CONTENT)
            lp.weight = 0.9f
            lp.gravity = Gravity.NO_GRAVITY
        }

        //Set the views to their respective feature
        featureList?.forEachIndexed { i, featureName ->
            if (i >= (holders?.size ?: 0)) return@forEachIndexed
            // Only holders reached by this loop are made visible here. Positions with no feature
            // name keep the visibility the layout gives them.
            holders?.get(i)?.visibility = View.VISIBLE
            holders?.get(i)?.visibility = View.VISIBLE
            // Names are looked up in the manifest's features map. An unknown name gives a null
            // feature, which passes null to getMenuIcon, sets a null title and leaves a click that
            // only logs.
            val feature =  (mAct as ManifestActivity).parser.appManifest!!.features.get(featureName)

            // Features past the 12th are skipped above, since there are only 12 holders.
            imageButtons?.get(i)?.setImageDrawable( ManifestResourceRunner.getInstance().getMenuIcon(feature?.image) )
            // Resource id 0 clears the button's background, so only the icon drawable shows.
            imageButtons?.get(i)?.setBackgroundResource(0)
            // A null or empty buttonHex keeps the default colors, as in initializeViews.
            if (!buttonsWidgetFeed!!.buttonHex.isNullOrEmpty()) imageButtons?.get(i)?.setColorFilter(Color.parseColor(buttonsWidgetFeed!!.buttonHex))
            textViews?.get(i)?.text = feature?.title
            // The icon is the button: it is named by its feature, as the menu's icons are
            imageButtons?.get(i)?.contentDescription = feature?.title
            if (!buttonsWidgetFeed!!.buttonHex.isNullOrEmpty()) textViews?.get(i)?.setTextColor(Color.parseColor(buttonsWidgetFeed!!.buttonHex))

            // The listener captures this position's feature, but it reads the manifest again at
            // tap time.
            imageButtons?.get(i)?.setOnClickListener {
                if (feature != null) {
                    ManifestActionRunner.getInstance().runFeature((mAct as ManifestActivity).parser.appManifest!!, feature)
                } else Log.d(TAG, "onViewInflated: " + "imageButtons onClick - 'feature' is null")
            }

        }
    }

    //Initialize and apply colors to the widget elements
    private fun initializeViews(buttonsWidgetFeed: ButtonsWidgetFeed) {
        //Init the fields
        mainBackground = findViewById(R.id.mainBackground)
        holders = arrayOf(
            findViewById(R.id.feature1Holder), findViewById(R.id.feature2Holder),
            findViewById(R.id.feature3Holder), findViewById(R.id.feature4Holder),
            findViewById(R.id.feature5Holder), findViewById(R.id.feature6Holder), 
            findViewById(R.id.feature7Holder), findViewById(R.id.feature8Holder),
            findViewById(R.id.feature9Holder), findViewById(R.id.feature10Holder),
            findViewById(R.id.feature11Holder), findViewById(R.id.feature12Holder))
        imageButtons = arrayOf(
            findViewById(R.id.feature1ImageB), findViewById(R.id.feature2ImageB),
            findViewById(R.id.feature3ImageB), findViewById(R.id.feature4ImageB),
            findViewById(R.id.feature5ImageB), findViewById(R.id.feature6ImageB),
            findViewById(R.id.feature7ImageB), findViewById(R.id.feature8ImageB),
            findViewById(R.id.feature9ImageB), findViewById(R.id.feature10ImageB),
            findViewById(R.id.feature11ImageB), findViewById(R.id.feature12ImageB))
        textViews = arrayOf(
            findViewById(R.id.feature1TV), findViewById(R.id.feature2TV),
            findViewById(R.id.feature3TV), findViewById(R.id.feature4TV),
            findViewById(R.id.feature5TV), findViewById(R.id.feature6TV),
            findViewById(R.id.feature7TV), findViewById(R.id.feature8TV),
            findViewById(R.id.feature9TV), findViewById(R.id.feature10TV),
            findViewById(R.id.feature11TV), findViewById(R.id.feature12TV)
        )

        //Set colors using the hex strings
        if (buttonsWidgetFeed.bgHex.isNullOrEmpty()) Log.d(TAG, "initializeViews: buttonsWidgetFeed.bgHex is null/empty")
        else mainBackground?.setBackgroundColor(Color.parseColor(buttonsWidgetFeed.bgHex))

        // When there is no button color, the tint loops are skipped. bgHex has already been
        // applied before this return.
        if (buttonsWidgetFeed.buttonHex.isNullOrEmpty()) {
            Log.d(TAG, "initializeViews: buttonsWidgetFeed.buttonHex is null/empty")
            return
        }
        if (imageButtons.isNullOrEmpty() || textViews.isNullOrEmpty()) {
            Log.d(TAG, "initializeViews: imageButtons or texViews is null/empty")
            return
        }
        // Tints all twelve buttons and captions, including the positions that get no feature. A
        // hex string Color.parseColor cannot read throws from here.
        for (imageButton in imageButtons!!) {
            imageButton.setColorFilter(Color.parseColor(buttonsWidgetFeed.buttonHex))
        }
        for (textView in textViews!!) {
            textView.setTextColor(Color.parseColor(buttonsWidgetFeed.buttonHex))
        }
    }

    override fun onClick(v: View?) {
    }

    override fun setLayoutID() {
        // This layout must provide mainBackground and the twelve holder, ImageB and TV ids looked
        // up in initializeViews.
        layoutID = R.layout.buttons_widget_layout
    }

    companion object {
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {
            val fragment = ButtonsWidget().apply {
                // Binds the fragment to the coordinator activity and packs the OCVArgs as a
                // serializable argument under "args".
                setCoordinatorAct(activity)
                setArguments(Bundle().apply { putSerializable("args", args) })
            }
            return fragment
        }
    }
}
