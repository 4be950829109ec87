// Stand-in for the library com.synnapps:carouselview, which no registry serves. Only what the FAQ screen
// calls: a swipeable row of pages (a ViewPager2), each an ImageView that an ImageListener fills, with an
// optional ImageClickListener for taps; setPageCount sets the number of pages and rebuilds them.
package com.synnapps.carouselview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager2.widget.ViewPager2;

public class CarouselView extends FrameLayout {

    private final ViewPager2 pager;
    private int pageCount = 0;
    private ImageListener imageListener;
    private ImageClickListener imageClickListener;

    public CarouselView(Context context) {
        this(context, null);
    }

    public CarouselView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public CarouselView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        pager = new ViewPager2(context);
        addView(pager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        pager.setAdapter(new PageAdapter());
    }

    public void setImageListener(ImageListener imageListener) {
        this.imageListener = imageListener;
        refresh();
    }

    public void setImageClickListener(ImageClickListener imageClickListener) {
        this.imageClickListener = imageClickListener;
    }

    public void setPageCount(int pageCount) {
        this.pageCount = pageCount;
        refresh();
    }

    public int getPageCount() {
        return pageCount;
    }

    private void refresh() {
        RecyclerView.Adapter<?> adapter = pager.getAdapter();
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
        pager.setCurrentItem(0, false);
    }

    private static final class PageHolder extends RecyclerView.ViewHolder {
        final ImageView image;

        PageHolder(ImageView image) {
            super(image);
            this.image = image;
        }
    }

    private final class PageAdapter extends RecyclerView.Adapter<PageHolder> {
        @NonNull
        @Override
        public PageHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            ImageView image = new ImageView(parent.getContext());
            image.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            return new PageHolder(image);
        }

        @Override
        public void onBindViewHolder(@NonNull PageHolder holder, int position) {
            if (imageListener != null) {
                imageListener.setImageForPosition(position, holder.image);
            }
            holder.image.setOnClickListener(v -> {
                int current = holder.getBindingAdapterPosition();
                if (imageClickListener != null && current != RecyclerView.NO_POSITION) {
                    imageClickListener.onClick(current);
                }
            });
        }

        @Override
        public int getItemCount() {
            return imageListener == null ? 0 : pageCount;
        }
    }
}
