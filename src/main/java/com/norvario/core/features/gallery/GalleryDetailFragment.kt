/*
 * Shows one gallery item at full size with its title, with small previews of the items before and
 * after it, and lets the user step through the list. onViewInflated reads the item list, the
 * subtypes and the start index from the fragment arguments. If the index is out of range it pops
 * the fragment through the coordinator; otherwise it turns on the options menu and calls bind.
 * bind redraws every view for currentIndex and sets click listeners that change currentIndex and
 * call bind again. The share item and the full-image dialog read currentIndex only when tapped, so
 * they act on the item shown at that moment.
 */
package com.norvario.core.features.gallery

import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.bumptech.glide.Glide
import com.norvario.core.R
import com.norvario.core.base.BaseFragment
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.OCVFragment
import com.norvario.core.base.coordinators.FragmentCoordinator
import com.norvario.core.dialog.OCVDialog
import com.norvario.core.models.GalleryItem
import com.norvario.core.utility.OCVArgs
import com.norvario.core.utility.OptionsMenuManager
import java.util.Vector
import net.steamcrafted.materialiconlib.MaterialIconView
import net.steamcrafted.materialiconlib.MaterialMenuInflater

class GalleryDetailFragment : OCVFragment() {

    /**
     * Position in items of the item on screen. After the check in onViewInflated it stays within
     * 0..items.size-1, because the neighbor listeners that change it are set only when that
     * neighbor exists.
     */
    var currentIndex = 0
    lateinit var items: Vector<GalleryItem>
    var subtypes: List<String>? = null
    /**
     * True only when subtypes is present and contains "notes". It hides the preview titles and
     * shows the note field.
     */
    var notesSubtype = false

    /**
     * The lazy lookups run on first access, so these views may be read only after the layout is
     * inflated.
     */
    val galleryImage: AppCompatImageView by lazy { findViewById<AppCompatImageView>(R.id.gallery_detail_image) }
    val galleryTitle: AppCompatTextView by lazy { findViewById<AppCompatTextView>(R.id.gallery_detail_title) }
    val galleryPreviewCenter: LinearLayout by lazy { findViewById<LinearLayout>(R.id.gallery_preview_center) }
    val galleryPreviewLeft: LinearLayout by lazy { findViewById<LinearLayout>(R.id.gallery_preview_left) }
    val galleryPreviewRight: LinearLayout by lazy { findViewById<LinearLayout>(R.id.gallery_preview_right) }
    val galleryLeft: MaterialIconView by lazy { findViewById<MaterialIconView>(R.id.gallery_detail_left) }
    val galleryRight: MaterialIconView by lazy { findViewById<MaterialIconView>(R.id.gallery_detail_right) }
    val galleryEditText: EditText by lazy { findViewById<EditText>(R.id.notes_edit_text) }

    override fun onViewInflated() {

        // Unchecked casts: a value of another type throws ClassCastException. A missing index also
        // throws at the Int cast.
        items = arguments["items"] as Vector<GalleryItem>
        subtypes = arguments["subtypes"] as List<String>?
        notesSubtype = subtypes?.contains("notes") == true

        if (items.isEmpty()) {
            items = Vector()

        }
        currentIndex = arguments["index"] as Int
        // Example: with 5 items, index 5 pops the fragment. An empty list pops for every index,
        // since 0 >= 0.
        if (currentIndex >= items.size || currentIndex < 0) {
            FragmentCoordinator.getInstance().popBackStack(this)
        } else {
            // The menu is enabled only here, because the share callback indexes
            // items[currentIndex].
            setHasOptionsMenu(true)
            bind()
        }

    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // If inflation or setup throws, the error is only logged and the menu may be left partly
        // built.
        try{
            val typedValue = TypedValue()
            mAct.theme.resolveAttribute(R.attr.foregroundColor, typedValue, true)
            @ColorInt val color = typedValue.data
            MaterialMenuInflater.with(context)
                    .setDefaultColor(color)
                    .inflate(R.menu.menu_gallery, menu)
            // currentIndex is read inside the lambda, so the item shared is the one shown when
            // tapped, not when the menu was created.
            OptionsMenuManager.createMenuOptionItem(menu.findItem(R.id.menu_share), {
                mAct.share(items[currentIndex].title, items[currentIndex].image!!.large)
            })
        }catch(e: Exception){
            Log.e("OCV - Layout Error", "Menu failed to inflate")
        }
    }

    override fun onClick(view: View) {

    }

    fun bind(){

        Glide.with(this).load(items[currentIndex].image!!.large).into(galleryImage)
        galleryImage.contentDescription = items[currentIndex].title
        galleryTitle.text = items[currentIndex].title

        val galleryImage = galleryPreviewCenter.findViewById<AppCompatImageView>(R.id.gallery_image)
        val galleryTitle = galleryPreviewCenter.findViewById<AppCompatTextView>(R.id.gallery_title)
        galleryImage.contentDescription = items[currentIndex].title
        if(notesSubtype) galleryTitle.visibility = View.GONE

        Glide.with(this).load(items[currentIndex].image!!.large).into(galleryImage)
        galleryTitle.text = items[currentIndex].title

        // Example: at index 0 there is no previous item, so the left preview is hidden and the
        // arrow is dimmed to 0.25 alpha.
        if(currentIndex != 0){

            galleryPreviewLeft.visibility = View.VISIBLE
            leftClickable = true
            galleryLeft.alpha = 1.0f

            val galleryImage = galleryPreviewLeft.findViewById<AppCompatImageView>(R.id.gallery_image)
            val galleryTitle = galleryPreviewLeft.findViewById<AppCompatTextView>(R.id.gallery_title)
            galleryImage.contentDescription = items[currentIndex-1].title
            if(notesSubtype) galleryTitle.visibility = View.GONE

            // The left preview image is sized 65dp square; the right one is 50dp.
            val params = galleryImage.layoutParams
            params.height = mAct.getDP(65)
            params.width = mAct.getDP(65)

            Glide.with(this).load(items[currentIndex-1].image!!.large).into(galleryImage)
            galleryTitle.text = items[currentIndex-1].title
            galleryTitle.width = mAct.getDP(65)

            // Each bind replaces the listener set by the previous call, so only one is active.
            galleryImage.setOnClickListener {
                --currentIndex
                bind()
            }

            galleryLeft.setOnClickListener {
                // The arrows clear the note text before moving; tapping a preview image does not.
                if(galleryEditText.text.isNotEmpty()) galleryEditText.text.clear()
                // The arrow keeps its old listener after index 0 is reached, because the else
                // branch never removes it. leftClickable, which that branch sets to false, is what
                // stops further moves.
                if(leftClickable) {
                    --currentIndex
                    bind()
                }
            }
        }else{
            // INVISIBLE keeps the preview's space, so the other views do not shift.
            galleryPreviewLeft.visibility = View.INVISIBLE
            leftClickable = false
            galleryLeft.alpha = 0.25f
        }

        // Example: with 3 items, index 2 gives 2 < 2, false, so the right side is hidden.
        if(currentIndex < items.size - 1) {

            galleryPreviewRight.visibility = View.VISIBLE
            rightClickable = true
            galleryRight.alpha = 1.0f

            val galleryImage = galleryPreviewRight.findViewById<AppCompatImageView>(R.id.gallery_image)
            val galleryTitle = galleryPreviewRight.findViewById<AppCompatTextView>(R.id.gallery_title)
            galleryImage.contentDescription = items[currentIndex+1].title
            if(notesSubtype) galleryTitle.visibility = View.GONE

            val params = galleryImage.layoutParams
            params.height = mAct.getDP(50)
            params.width = mAct.getDP(50)

            Glide.with(this).load(items[currentIndex+1].image!!.large).into(galleryImage)
            galleryTitle.text = items[currentIndex+1].title
            galleryTitle.width = mAct.getDP(65)

            galleryImage.setOnClickListener {
                ++currentIndex
                bind()
            }

            galleryRight.setOnClickListener {
                if(galleryEditText.text.isNotEmpty()) galleryEditText.text.clear()
                if(rightClickable) {
                    ++currentIndex
                    bind()
                }
            }
        }else{
            galleryPreviewRight.visibility = View.INVISIBLE
            rightClickable = false
            galleryRight.alpha = 0.25f
        }

        // The field is only ever made visible here, never hidden again.
        if(notesSubtype) galleryEditText.visibility = View.VISIBLE

        // Opens a dialog with the large image of whichever item is current at tap time.
        this.galleryImage.setOnClickListener {
            OCVDialog.createImageDialog(mAct, items[currentIndex].image!!.large)
        }

    }

    override fun setLayoutID() {
        layoutID = R.layout.gallery_detail_frag
    }

    /**
     * Read by the arrow listeners. bind sets each flag, so a stale arrow listener cannot move past
     * either end.
     */
    var leftClickable = true
    var rightClickable = true

    companion object {
        /**
         * Stores the coordinator activity and puts args, serialized under "args", in the
         * fragment's argument bundle.
         */
        @JvmStatic
        fun newInstance(args: OCVArgs, activity: CoordinatorActivity): BaseFragment {

            val fragment = GalleryDetailFragment()
            fragment.coordinatorAct = activity

            val argsBundle = Bundle()
            argsBundle.putSerializable("args", args)
            fragment.setArguments(argsBundle)

            return fragment
        }
    }
}
