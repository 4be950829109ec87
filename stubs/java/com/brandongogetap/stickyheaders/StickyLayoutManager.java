// Stand-in for the library com.brandongogetap:stickyheaders, which no registry serves. A vertical
// LinearLayoutManager that keeps the current section's header pinned at the top of the RecyclerView: the
// header is the last item at or above the first visible row that implements exposed.StickyHeader in the
// handler's adapter data. It is drawn over the rows (an item decoration), and the next header pushes it up.
package com.brandongogetap.stickyheaders;

import android.content.Context;
import android.graphics.Canvas;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.brandongogetap.stickyheaders.exposed.StickyHeader;
import com.brandongogetap.stickyheaders.exposed.StickyHeaderHandler;

import java.util.List;

public class StickyLayoutManager extends LinearLayoutManager {

    private final StickyHeaderHandler headerHandler;
    private final HeaderDecoration decoration = new HeaderDecoration();

    public StickyLayoutManager(Context context, StickyHeaderHandler headerHandler) {
        // Always vertical and never reversed. The library also has a constructor that takes an
        // orientation and a reverse-layout flag.
        super(context, RecyclerView.VERTICAL, false);
        this.headerHandler = headerHandler;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        view.addItemDecoration(decoration);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        view.removeItemDecoration(decoration);
    }

    private boolean isHeader(List<?> data, int position) {
        return position >= 0 && position < data.size() && data.get(position) instanceof StickyHeader;
    }

    /**
     * The pinned header is only painted on the canvas over the rows, so it takes no touches or
     * clicks. The library adds the pinned header as a real view to the RecyclerView's parent.
     */
    private class HeaderDecoration extends RecyclerView.ItemDecoration {
        private RecyclerView.ViewHolder holder;
        private Object boundItem;
        private int boundWidth;

        @Override
        @SuppressWarnings("unchecked")
        public void onDrawOver(@NonNull Canvas canvas, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            RecyclerView.Adapter adapter = parent.getAdapter();
            List<?> data = headerHandler.getAdapterData();
            int first = findFirstVisibleItemPosition();
            if (adapter == null || data == null || first == RecyclerView.NO_POSITION || first >= data.size()) {
                return;
            }
            int headerPosition = first;
            while (headerPosition >= 0 && !isHeader(data, headerPosition)) headerPosition--;
            if (headerPosition < 0) {
                return;
            }

            // The header row itself is still fully in place: nothing to pin.
            View firstChild = findViewByPosition(first);
            if (first == headerPosition && firstChild != null && firstChild.getTop() >= parent.getPaddingTop()) {
                return;
            }

            int width = parent.getWidth() - parent.getPaddingLeft() - parent.getPaddingRight();
            Object item = data.get(headerPosition);
            int viewType = adapter.getItemViewType(headerPosition);
            if (holder == null || holder.getItemViewType() != viewType) {
                holder = adapter.createViewHolder(parent, viewType);
                boundItem = null;
            }
            if (boundItem != item || boundWidth != width) {
                adapter.bindViewHolder(holder, headerPosition);
                View header = holder.itemView;
                header.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
                header.layout(0, 0, width, header.getMeasuredHeight());
                boundItem = item;
                boundWidth = width;
            }

            View header = holder.itemView;
            int top = parent.getPaddingTop();
            // The next section's header pushes the pinned one up as it reaches it.
            for (int i = 0; i < parent.getChildCount(); i++) {
                View child = parent.getChildAt(i);
                int position = parent.getChildAdapterPosition(child);
                if (position > headerPosition && isHeader(data, position)) {
                    int limit = child.getTop() - header.getHeight();
                    if (limit < top) top = limit;
                    break;
                }
            }

            canvas.save();
            canvas.translate(parent.getPaddingLeft(), top);
            header.draw(canvas);
            canvas.restore();
        }
    }
}
