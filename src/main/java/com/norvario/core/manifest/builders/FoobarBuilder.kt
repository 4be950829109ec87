/*
 * Builds a header bar view from the foobar layout, driven by a FoobarObject. The translation for
 * the current language is first copied onto that object, and the rest of the build then reads the
 * adjusted object. After that come the background with alpha, the number of text lines, the text
 * with its colors, font and alignment, and finally the left, right and center icons. Icons named
 * "settings" or "weather" get widgets from ManifestBuilder, while any other icon value is loaded
 * as an image with Glide. The manifest is read once at construction and is reused by the center
 * settings icon's click.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.graphics.Typeface
import android.util.Log
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import androidx.core.graphics.ColorUtils
import androidx.core.widget.TextViewCompat
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.models.FoobarObject

class FoobarBuilder(val mAct: CoordinatorActivity, val foobarObject: FoobarObject) {
    /**
     * Construction requires mAct to be a ManifestActivity whose manifest is already loaded,
     * because of the cast and the !!.
     */
    val manifest = (mAct as ManifestActivity).manifest!!

    // Copies the non-empty fields of the translation for the current language onto the object
    private fun ManifestActivity.languageAdjustments(foobarObject: FoobarObject) {
        val lang = this.languageCode
        // English is the base language, so it never gets an overlay.
        if (lang == "en") {
            return
        }
        if (foobarObject.translation == null || !foobarObject.translation!!.containsKey(lang)) {
            return
        }
        try {
            val translatedFooBar = foobarObject.translation!!.get(lang)
            if (translatedFooBar != null) {
                // Fields are read from the translation's runtime class and written onto
                // foobarObject through the same Field objects. If any read or write throws, the
                // catch stops the copy, and fields copied before that point stay changed.
                val clazz = translatedFooBar.javaClass
                for (field in clazz.declaredFields) {
                    field.isAccessible = true
                    val translatedValue = field.get(translatedFooBar)
                    // Skipping "translation" keeps the map of languages on the object. Null values
                    // and empty strings keep the base value, so a translation only needs the
                    // fields that differ.
                    if (translatedValue != null && field.name != "translation") {
                        if (translatedValue is String && translatedValue == "") {
                            continue
                        }
                        field.set(foobarObject, translatedValue)
                    }
                }
            }
        } catch (e: Exception) {
            return
        }
        return
    }

    fun buildFoobar(inflater: LayoutInflater): RelativeLayout {
        Log.d("FooBar", "Building")
        val layout =
            inflater.inflate(R.layout.foobar, null, false) as RelativeLayout
        (mAct as ManifestActivity).languageAdjustments(foobarObject)
        // The alpha fraction is scaled to a 0–255 channel; e.g. 0.5 gives (255 * 0.5).toInt() =
        // 127.
        layout.setBackgroundColor(
            ColorUtils.setAlphaComponent(
                Color.parseColor(foobarObject.backgroundColor),
                (255 * java.lang.Float.valueOf(foobarObject.alpha)).toInt()
            )
        )

        val topLineView = layout.findViewById<TextView>(R.id.foobar_title)
        val bottomLineView = layout.findViewById<TextView>(R.id.foobar_subtitle)

        // With one line, the title fills the area and auto-sizes from 16 to 20 sp in 2 sp steps.
        // With zero lines the whole text block is hidden. Any other value, such as "2", keeps both
        // lines as the XML lays them out.
        when (foobarObject.numLines) {
            "1", "one" -> {
                bottomLineView.visibility = LinearLayout.GONE
                topLineView.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    topLineView,
                    16,
                    20,
                    2,
                    TypedValue.COMPLEX_UNIT_SP
                );
            }
            "0", "zero" -> {
                layout.findViewById<View>(R.id.foobar_text).visibility = LinearLayout.GONE
                topLineView.visibility = LinearLayout.GONE
                bottomLineView.visibility = LinearLayout.GONE
                topLineView.layoutParams =
                    LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                    )
                TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(
                    topLineView,
                    16,
                    20,
                    2,
                    TypedValue.COMPLEX_UNIT_SP
                );
            }
        }

        topLineView.text = foobarObject.topLineText
        // An unparsable color is swallowed here, so the text keeps the layout's default color.
        try {
            topLineView.setTextColor(Color.parseColor(foobarObject.topLineTextColor))
        } catch (e: Exception) { }
        // Font and gravity are applied only when an alignment is set, so a bold font with no
        // alignment is ignored. An unknown alignment still sets the typeface but keeps the default
        // gravity.
        if (foobarObject.topLineTextAlignment != null) {
            topLineView.setTypeface(
                null,
                if (foobarObject.topLineFont == "bold") Typeface.BOLD else Typeface.NORMAL
            );
            when (foobarObject.topLineTextAlignment) {
                "center" -> {
                    topLineView.gravity = Gravity.CENTER
                }
                "left" -> {
                    topLineView.gravity = Gravity.START
                }
                "right" -> {
                    topLineView.gravity = Gravity.END
                }
            }
        }
        bottomLineView.text = foobarObject.bottomLineText
        try {
            bottomLineView.setTextColor(Color.parseColor(foobarObject.bottomLineTextColor))
        } catch (e: Exception) { }
        if (foobarObject.bottomLineTextAlignment != null) {
            // The bottom line uses the light sans-serif family, and a "bold" font adds the bold
            // style on top of it.
            bottomLineView.setTypeface(
                Typeface.create("sans-serif-light", Typeface.NORMAL),
                if (foobarObject.bottomLineFont == "bold") Typeface.BOLD else Typeface.NORMAL
            );
            when (foobarObject.bottomLineTextAlignment) {
                "center" -> {
                    bottomLineView.gravity = Gravity.CENTER
                }
                "left" -> {
                    bottomLineView.gravity = Gravity.START
                }
                "right" -> {
                    bottomLineView.gravity = Gravity.END
                }
            }
        }
        val leftIconView = layout.findViewById<ImageView>(R.id.foobar_left_icon)

        // INVISIBLE rather than GONE keeps the icon's space, so the title stays in the same
        // position whether or not an icon is present.
        if (mAct.isNullOrEmpty(foobarObject.leftIcon)) {
            leftIconView.visibility = ImageView.INVISIBLE
        } else {
            if (foobarObject.leftIcon == "settings") {
                // The widget is added on top of the layout and is given the icon view. The left
                // side passes 20 where the right side passes 11.
                layout.addView(
                    ManifestBuilder.buildSettingsWidget(
                        mAct,
                        foobarObject.backgroundColor,
                        leftIconView, 20, 15
                    )
                )
            } else if (foobarObject.leftIcon == "weather") {
                layout.addView(
                    ManifestBuilder.buildWeatherWidget(
                        mAct,
                        foobarObject.backgroundColor,
                        leftIconView, 20, 15
                    )
                )
            } else {
                // Any other value is treated as an image source for Glide.
                Glide.with(mAct).load(foobarObject.leftIcon).into(
                    leftIconView
                )
                leftIconView.contentDescription = "Button"
            }
        }

        val rightIconView = layout.findViewById<ImageView>(R.id.foobar_right_icon)
        if (mAct.isNullOrEmpty(foobarObject.rightIcon)) {
            rightIconView.visibility = ImageView.INVISIBLE
        } else {
            if (foobarObject.rightIcon == "settings") {
                layout.addView(
                    ManifestBuilder.buildSettingsWidget(
                        mAct,
                        foobarObject.backgroundColor,
                        rightIconView, 11, 15
                    )
                )
            } else if (foobarObject.rightIcon == "weather") {
                layout.addView(
                    ManifestBuilder.buildWeatherWidget(
                        mAct,
                        foobarObject.backgroundColor,
                        rightIconView, 11, 15
                    )
                )
            } else {
                Glide.with(mAct).load(foobarObject.rightIcon).into(
                    rightIconView
                )
                rightIconView.contentDescription = "Button"
            }
        }

        // Unlike the side icons, a missing center icon is GONE and takes no space.
        if (mAct.isNullOrEmpty(foobarObject.centerIcon)) {
            layout.findViewById<View>(R.id.foobar_center_icon).visibility =
                ImageView.GONE
        } else {
            layout.findViewById<View>(R.id.foobar_center_icon).visibility =
                ImageView.VISIBLE
            val centerIconView = layout.findViewById<ImageView>(R.id.foobar_center_icon)
            // The settings drawable is tinted with the top line text color. Its click runs the
            // settings feature against the manifest captured at construction.
            if (foobarObject.centerIcon == "settings") {
                centerIconView.setImageDrawable(
                    mAct.resources.getDrawable(R.drawable.settings)
                )
                centerIconView.setColorFilter(
                    Color.parseColor(foobarObject.topLineTextColor)
                )
                centerIconView.setOnClickListener {
                    ManifestActionRunner.getInstance().runFeature(
                        manifest,
                        ManifestBuilder.getSettingsFeature()
                    )
                }
            } else {
                Glide.with(mAct).load(foobarObject.centerIcon).into(centerIconView)
            }
        }

        return layout
    }
}
