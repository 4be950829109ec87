/*
 * Builds a horizontal strip of buttons, one per feature key, styled by the manifest's
 * section0Type. The constructor reads the manifest from the activity once. buildSection0 then
 * inflates an equal-width cell for each key, fills it through setSection0ButtonTextAndImage, tints
 * backgrounds through updateButtonColor and, for some types, puts dividers from buildDividerView
 * between cells. Once every cell has been added, resizeSection0Buttons keeps all cell heights
 * equal to the strip's measured height on each layout pass.
 */
package com.norvario.core.manifest.builders

import android.graphics.Color
import android.graphics.PorterDuff
import android.graphics.drawable.Drawable
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout

import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.manifest.ManifestActivity
import com.norvario.core.manifest.runners.ManifestActionRunner
import com.norvario.core.manifest.runners.ManifestResourceRunner
import com.norvario.core.models.FeatureObject
import com.norvario.core.models.MainManifestFeed

import java.util.Vector

class SectionZeroBuilder(val mAct: CoordinatorActivity) {

    val manifest: MainManifestFeed

    init {
        // The cast throws ClassCastException unless mAct is a ManifestActivity, and the !! throws
        // if its manifest is still null. So the builder can only be created after the manifest is
        // loaded, and every later call uses this one reference.
        mAct as ManifestActivity
        manifest = mAct.manifest!!
    }

    fun buildSection0(section0: List<String>, inflater: LayoutInflater): LinearLayout {
        Log.d("Section0", "Building")

        val hotButtonViewList = Vector<View>()
        val section0Layout = LinearLayout(mAct)

        // Color.parseColor throws if section0BGHex is missing or is not a colour string.
        section0Layout.setBackgroundColor(Color.parseColor(manifest.section0BGHex))
        section0Layout.layoutParams =
                    LinearLayout.LayoutParams(
                            LinearLayout.LayoutParams.MATCH_PARENT,
                            LinearLayout.LayoutParams.WRAP_CONTENT)
        // weightSum equals the key count and each cell has weight 1 and width 0, so the cells
        // share equally the width left after the fixed 1dp dividers. With 3 keys and 2 dividers,
        // each cell gets a third of the rest.
        section0Layout.weightSum = section0.size.toFloat()
        section0Layout.orientation = LinearLayout.HORIZONTAL

        section0.forEach {
            // A key with no entry in features gives null: its cell is still inflated, but gets no
            // text, icon or click listener.
            val feature: FeatureObject? = manifest.features[it]
            val innerLayout = ConstraintLayout(mAct)
            val innerLayoutParams =
                        LinearLayout.LayoutParams(
                                0,
                                LinearLayout.LayoutParams.WRAP_CONTENT,
                                1.0f)
            innerLayout.layoutParams = innerLayoutParams
            // Collected so that resizeSection0Buttons can later match each cell's height to the
            // strip.
            hotButtonViewList.add(innerLayout)

            // Any value not listed here, null included, falls to the else branch, which renders
            // like "normal".
            when (val s0type = manifest.section0Type) {
                "shadow" -> {
                    var view: View
                    // With attachToRoot true, inflate returns innerLayout, so findViewById
                    // searches the content just inflated. A single key gets the centred layout.
                    // With several keys, only the first gets the left layout and every other cell
                    // gets the right one, so 3 keys give left, right, right. indexOf returns the
                    // first match, so a repeated key is placed as if at its first position.
                    if (section0.size == 1) {
                        view = inflater.inflate(R.layout.section0_shadow, innerLayout, true).findViewById(R.id.section0_root)
                    } else if (section0.indexOf(it) == 0) {
                        view = inflater.inflate(R.layout.section0_shadow_left, innerLayout, true).findViewById(R.id.section0_root)
                    } else {
                        view = inflater.inflate(R.layout.section0_shadow_right, innerLayout, true).findViewById(R.id.section0_root)
                    }

                    if(feature != null) { setSection0ButtonTextAndImage(view, feature) }
                    // The feature's backgroundHex is used only when isNullOrEmpty reports it set,
                    // and the feature!! relies on feature being non-null at that point. Otherwise
                    // section0FillHex is used, and the !! throws if it is null.
                    updateButtonColor(view.findViewById<ImageView>(R.id.section0_background) as View,
                        if(mAct.isNullOrEmpty(feature?.backgroundHex)) manifest.section0FillHex!! else feature!!.backgroundHex!!
                    )
                    section0Layout.addView(innerLayout)
                }

                "normal" -> {
                    // Here view is innerLayout itself, and setSection0ButtonTextAndImage finds its
                    // ids among the inflated children.
                    var view = inflater.inflate(R.layout.section0normal, innerLayout, true)
                    if(feature != null){setSection0ButtonTextAndImage(view, feature) }
                    section0Layout.addView(innerLayout)

                    var divider = buildDividerView(useAlt = false)

                    // A divider follows every cell except the last, so 3 keys give cell, divider,
                    // cell, divider, cell. A key repeated at the end matches its earlier index, so
                    // a divider still follows it.
                    if(section0.indexOf(it) != section0.size - 1)
                        section0Layout.addView(divider)
                }

                "transparent" -> {
                    var view = inflater.inflate(R.layout.section0_trans, innerLayout, true)
                    if(feature != null){setSection0ButtonTextAndImage(view, feature) }
                    section0Layout.addView(innerLayout)
                }

                "rounded" -> {
                    var view = inflater.inflate(R.layout.section0rounded, innerLayout, true)
                    if(feature != null){setSection0ButtonTextAndImage(view, feature) }
                    // Rounded cells always take section0FillHex; a feature's backgroundHex is not
                    // consulted.
                    updateButtonColor(view.findViewById<ImageView>(R.id.section0_background) as View, manifest.section0FillHex!!)
                    section0Layout.addView(innerLayout)
                }

                "ghost" -> {
                    var view = inflater.inflate(R.layout.section0ghost, innerLayout, true).findViewById<View>(R.id.section0_root)
                    if(feature != null){setSection0ButtonTextAndImage(view, feature) }
                    // Ghost cells are tinted with the text colour, not the fill colour.
                    updateButtonColor(view, manifest.section0TextHex!!)
                    section0Layout.addView(innerLayout)
                }

                "pill" -> {
                    var view: View
                    // Index 0 is tested first, so a single key gets the left-edge layout. Four
                    // keys give left, center, center, right.
                    if (section0.indexOf(it) == 0) {
                        view = inflater.inflate(R.layout.section0edge_left, innerLayout, true).findViewById(R.id.section0_root)
                    } else if (section0.indexOf(it) == section0.size - 1) {
                        view = inflater.inflate(R.layout.section0edge_right, innerLayout, true).findViewById(R.id.section0_root)
                    } else {
                        view = inflater.inflate(R.layout.section0center, innerLayout, true).findViewById(R.id.section0_root)
                    }
                    if(feature != null){setSection0ButtonTextAndImage(view, feature) }
                    updateButtonColor(view, manifest.section0FillHex!!)
                    section0Layout.addView(innerLayout)

                    // useAlt insets the divider by 4dp at top and bottom.
                    var divider = buildDividerView(useAlt = true)
                    if(section0.indexOf(it) != section0.size - 1)
                        section0Layout.addView(divider)
                }

                else -> {
                    var view = inflater.inflate(R.layout.section0normal, innerLayout, true)
                    if(feature != null){setSection0ButtonTextAndImage(view, feature) }
                    section0Layout.addView(innerLayout)

                    var divider = buildDividerView(useAlt = false)
                    if(section0.indexOf(it) != section0.size - 1)
                        section0Layout.addView(divider)
                }
            }
        }

        // Called after all cells exist, so the listener covers the whole list.
        resizeSection0Buttons(section0Layout, hotButtonViewList)
        return section0Layout
    }

    /**
     * Sets the click action, text, icon, and tint of a section0 button
     *
     * @param sectionRoot: The root of the section view that will be modified
     * @param feature: The feature object used to assign the various attributes
     */
    private fun setSection0ButtonTextAndImage(sectionRoot: View, feature: FeatureObject){

        // use the sectionRoot unless this section0 layout has background layer and then use that view
        var clickTarget: View = sectionRoot.findViewById(R.id.section0_background) ?: sectionRoot
        // The activity flag is set before the feature runs, so it is already true during the run.
        clickTarget.setOnClickListener {
            (mAct as ManifestActivity).widgetDoNotHideToolbar = true
            ManifestActionRunner.getInstance().runFeature(manifest, feature)
        }

        var section0Text = sectionRoot.findViewById<TextView>(R.id.section0_text)
        // The 46dp side padding is applied only when there is both a title and either image or
        // imageURL; otherwise the layout's own padding stays.
        if (!feature.title.isNullOrEmpty() && (!feature.image.isNullOrEmpty() || !feature.imageURL.isNullOrEmpty())) {
            section0Text.setPadding(mAct.getDP(46), 0, mAct.getDP(46), 0)
        }
        section0Text.text = feature.title
        section0Text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f)
        // Size and colour are set here and override whatever the inflated layout specifies.
        section0Text.setTextColor(Color.parseColor(manifest.section0TextHex))

        var section0Icon = sectionRoot.findViewById<ImageView>(R.id.section0_icon)
        // A named bundled image takes precedence over imageURL. Only the bundled icon gets the
        // section0IconHex tint; a Glide-loaded one keeps its own colours. With neither source the
        // icon is GONE, so it takes no space.
        if(!mAct.isNullOrEmpty(feature.image)){
            section0Icon.visibility = View.VISIBLE
            section0Icon.setImageDrawable(ManifestResourceRunner.getInstance().getMenuIcon(feature.image))
            if(!mAct.isNullOrEmpty(this.manifest.section0IconHex)){
                section0Icon.setColorFilter(Color.parseColor(this.manifest.section0IconHex))
            }
        } else if (!mAct.isNullOrEmpty(feature.imageURL)){
            section0Icon.visibility = View.VISIBLE
            Glide.with(mAct).load(feature.imageURL).into(section0Icon)
        } else {
            section0Icon.visibility = View.GONE
        }
    }

    /**
     * Colors the background of the given view with the Hex code
     * @param bgRoot: the view to color
     * @param buttonHex: the color in Hex code format
     */
    private fun updateButtonColor(bgRoot: View, buttonHex: String){
        // mutate() gives this view its own drawable state, so the filter does not spread to other
        // views that share the same background resource. SRC_ATOP paints the colour only over the
        // drawable's opaque pixels, so its shape is kept. bgRoot must have a background or this
        // line throws.
        val drawable: Drawable = bgRoot.background.mutate()
        drawable.setColorFilter(Color.parseColor(buttonHex), PorterDuff.Mode.SRC_ATOP)
        bgRoot.background = drawable
    }

    private fun buildDividerView(useAlt: Boolean): View {
        // The divider is 1dp wide and as tall as the strip. It has no weight, so its width is
        // taken before the cells share the rest.
        var view = View(mAct)
        val vgMarginlayoutParams = ViewGroup.MarginLayoutParams(mAct.getDP(1), ViewGroup.LayoutParams.MATCH_PARENT)
        if(useAlt) vgMarginlayoutParams.setMargins(0, mAct.getDP(4), 0, mAct.getDP(4))
        view.layoutParams = vgMarginlayoutParams
        view.setBackgroundColor(Color.parseColor(manifest.section0TextHex))
        return view
    }

    /**
     * Cells are WRAP_CONTENT, so the strip's measured height is that of its tallest cell. Copying
     * it to every cell makes them equal: cells of 48px and 60px both become 60px.
     */
    private fun resizeSection0Buttons(root: View, hotButtons: Vector<View>) {
        val viewTreeObserver = root.viewTreeObserver
        // The listener is never removed, so it runs on every layout pass of the tree; a button is
        // given new layout params only when its height differs, else each pass would start another.
        viewTreeObserver.addOnGlobalLayoutListener(
                ({
                    for (button in hotButtons) {
                        val layoutParams: ViewGroup.LayoutParams = button.layoutParams
                        if (layoutParams.height == root.measuredHeight) continue
                        layoutParams.height = root.measuredHeight
                        button.layoutParams = layoutParams
                    }
                }))
    }
}
