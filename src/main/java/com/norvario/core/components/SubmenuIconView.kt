/*
 * Builds one tappable submenu tile that shows a feature's title and icon, with an optional tinted
 * circle behind the icon. The init block turns subtype into two flags, then setupViews fills the
 * views of the submenu_icon_item layout, preferring the feature's own colours over the colours
 * passed in. A non-empty imageURL is loaded with Glide; otherwise a named image from
 * ManifestResourceRunner is shown and tinted.
 */
package com.norvario.core.components

import android.content.Context
import android.graphics.Color
import android.graphics.PorterDuff
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.FragmentActivity
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseView
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.transactions.Delegate

class SubmenuIconView (
        mAct: Context,
        subtype: String?,
        val buttonHex: String,
        val circleHex: String,
        val textHex: String,
        val feature: FeatureObject,
        val delegate: Delegate,
) : BaseView(mAct) {

    var showCircle = false
    var filledCircle = false

    init {
        // Any other subtype, including null, leaves both flags false, so no circle is drawn.
        if (subtype == "circle") {
            showCircle = true
        } else if (subtype == "filledCircle") {
            showCircle = true
            filledCircle = true
        }
        // Must come after the flag setup, because setupViews reads showCircle and filledCircle.
        setupViews()
    }

    private fun setupViews() {
        val textLabel = findViewById<TextView>(R.id.submenu_icon_text)
        val iconImage = findViewById<ImageView>(R.id.submenu_icon_image)
        textLabel.text = feature.title
        textLabel.setTextColor(Color.parseColor(if (!mAct.isNullOrEmpty(feature.textHex)) feature.textHex else textHex))
        if (!mAct.isNullOrEmpty(feature.imageURL)) {
            // The cast throws ClassCastException unless the context is a FragmentActivity.
            Glide.with(mAct as FragmentActivity).load(feature.imageURL).into(iconImage)
        } else if (!mAct.isNullOrEmpty(feature.image)) {
            iconImage.setImageDrawable(ManifestResourceRunner.getInstance().getMenuIcon(feature.image))
            iconImage.setColorFilter(Color.parseColor(if (!mAct.isNullOrEmpty(feature.iconHex))feature.iconHex else buttonHex))
        } else {
            Log.i("Submenu", "You must have either an imageURL or image for feature \"${feature.title}\" in an icons submenu section")
        }
        // Tint the circle background, or hide it entirely when no circle is shown
        if (showCircle) {
            // SRC_ATOP colours only the background's drawn pixels, keeping its shape, while
            // SRC_OVER lays the colour on top regardless of the background's transparency.
            iconImage.background
                .setColorFilter(Color.parseColor(if (!mAct.isNullOrEmpty(feature.backgroundHex)) feature.backgroundHex else circleHex), if (filledCircle) PorterDuff.Mode.SRC_OVER else PorterDuff.Mode.SRC_ATOP)
        } else {
            iconImage.background.alpha = 0
        }
        val constraintView = findViewById<ConstraintLayout>(R.id.submenu_icon_constraint)
        // The listener sits on the whole container, so a tap anywhere on the tile runs the
        // delegate.
        constraintView.setOnClickListener { delegate.execute() }
    }

    override fun inflate() {
        inflate(mAct, R.layout.submenu_icon_item, this)
    }
}
