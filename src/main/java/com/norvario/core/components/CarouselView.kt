package com.norvario.core.components

import android.content.Context
import android.util.AttributeSet
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.bumptech.glide.Glide
import com.norvario.core.models.CarouselItem

/**
 * A swipeable row of images with a "position / count" label. An item shows its image URL (with
 * its thumbnail URL loaded first) or its drawable.
 */
class CarouselView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = 0
) : FrameLayout(context, attrs, defStyleAttr) {

    private val pager = ViewPager2(context)
    private val counter = TextView(context)
    private var items: List<CarouselItem> = listOf()

    init {
        addView(pager, LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT))
        counter.setTextColor(android.graphics.Color.WHITE)
        counter.setShadowLayer(4f, 0f, 0f, android.graphics.Color.BLACK)
        val padding = (8 * resources.displayMetrics.density).toInt()
        counter.setPadding(padding, padding, padding, padding)
        addView(counter, LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, Gravity.BOTTOM or Gravity.END))
        pager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                updateCounter(position)
            }
        })
    }

    /**
     * Shows the items, starting at the first. The label is hidden for fewer than two items.
     */
    fun setList(list: List<CarouselItem>) {
        items = list
        pager.adapter = CarouselAdapter(items)
        updateCounter(0)
    }

    private fun updateCounter(position: Int) {
        counter.visibility = if (items.size > 1) VISIBLE else GONE
        counter.text = "${position + 1} / ${items.size}"
    }

    private class CarouselHolder(val image: ImageView) : RecyclerView.ViewHolder(image)

    private class CarouselAdapter(private val items: List<CarouselItem>) : RecyclerView.Adapter<CarouselHolder>() {
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CarouselHolder {
            val image = ImageView(parent.context)
            image.layoutParams = ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
            image.scaleType = ImageView.ScaleType.CENTER_CROP
            return CarouselHolder(image)
        }

        override fun onBindViewHolder(holder: CarouselHolder, position: Int) {
            val item = items[position]
            holder.image.contentDescription = item.title
            if (item.drawable != null) {
                holder.image.setImageDrawable(item.drawable)
            } else {
                Glide.with(holder.image)
                    .load(item.imageURL)
                    .thumbnail(Glide.with(holder.image).load(item.thumbURL))
                    .into(holder.image)
            }
        }

        override fun getItemCount(): Int = items.size
    }
}
