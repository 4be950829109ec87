/*
 * Adapts the form's attached images to a horizontal row of thumbnails with remove buttons. A
 * removal updates three things the form also uses: its image list, the first slot of the shared
 * IntArray and the count TextView. Because the array is shared, the form reads the new count
 * without a callback.
 */
package com.norvario.core.features.form

import android.view.ViewGroup
import android.widget.TextView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.bumptech.glide.Glide
import com.norvario.core.base.CoordinatorActivity
import com.norvario.core.base.recycler.BaseAdapter
import com.norvario.core.models.OCVImage
import java.util.Vector

/**
 * The row of images attached to a form: each shows its picture and a remove button. Removing one
 * takes it out of the form's images and lowers the shared count (imageCount[0]) shown as
 * "Images Uploaded: n/max". The form adds images itself and then refreshes this adapter.
 */
class FormImageBinder(
    recyclerView: RecyclerView,
    private val fragment: FormFragment,
    private val imageCount: IntArray,
    private val maxImages: Int,
    private val imageCountView: TextView,
    private val mAct: CoordinatorActivity,
    images: Vector<OCVImage>,
    layoutId: Int
) : BaseAdapter<FormFragment.ImageViewHolder, OCVImage>(mAct, recyclerView.also {
    /**
     * The layout manager is set on the RecyclerView before it reaches BaseAdapter, so the row
     * scrolls horizontally from its first layout.
     */
    it.layoutManager = LinearLayoutManager(mAct, LinearLayoutManager.HORIZONTAL, false)
}, images, layoutId) {

    override fun instantiateViewHolder(parent: ViewGroup, viewType: Int): FormFragment.ImageViewHolder {
        return FormFragment.ImageViewHolder(getView(parent))
    }

    override fun onBind(holder: FormFragment.ImageViewHolder, item: OCVImage, position: Int) {
        // The picture is loaded from the image's local file path; a holder with no image view
        // loads nothing.
        holder.image?.let { Glide.with(mAct).load(item.filePath).into(it) }
        holder.remove?.setOnClickListener {
            // Example: with 3 images and a maximum of 5, removing one sets the count to 2 and the
            // label to "Images Uploaded: 2/5". The whole list is then redrawn, so positions after
            // the removed image shift left.
            fragment.images.remove(item)
            imageCount[0] = fragment.images.size
            imageCountView.text = "Images Uploaded: " + imageCount[0] + "/" + maxImages
            notifyDataSetChanged()
        }
    }
}
