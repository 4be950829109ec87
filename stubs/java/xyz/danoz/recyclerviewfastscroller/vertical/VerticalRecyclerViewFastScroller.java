// Stand-in for the library xyz.danoz:recyclerviewfastscroller, whose published build is pre-AndroidX and
// is not in this build. Only what the app calls: a vertical bar with a handle beside a RecyclerView.
// The handle follows the list as it scrolls (through getOnScrollListener, which the app adds to the
// list); dragging the handle scrolls the list to the same fraction of its items and, when the
// adapter is a SectionIndexer, shows the section of that item in the section indicator.
package xyz.danoz.recyclerviewfastscroller.vertical;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.SectionIndexer;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import xyz.danoz.recyclerviewfastscroller.sectionindicator.SectionIndicator;

public class VerticalRecyclerViewFastScroller extends View {

    private final Paint trackPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint handlePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float density;
    private RecyclerView recyclerView;
    private SectionIndicator sectionIndicator;
    // Where the handle is, 0 (top) .. 1 (bottom)
    private float progress = 0f;

    private final RecyclerView.OnScrollListener onScrollListener = new RecyclerView.OnScrollListener() {
        @Override
        public void onScrolled(@NonNull RecyclerView recyclerView, int dx, int dy) {
            int range = recyclerView.computeVerticalScrollRange() - recyclerView.computeVerticalScrollExtent();
            progress = range <= 0 ? 0f : recyclerView.computeVerticalScrollOffset() / (float) range;
            invalidate();
        }
    };

    public VerticalRecyclerViewFastScroller(Context context) {
        this(context, null);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public VerticalRecyclerViewFastScroller(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        density = context.getResources().getDisplayMetrics().density;
        trackPaint.setColor(Color.argb(60, 0, 0, 0));
        handlePaint.setColor(Color.argb(180, 60, 60, 60));
    }

    public void setRecyclerView(RecyclerView recyclerView) {
        this.recyclerView = recyclerView;
    }

    public RecyclerView.OnScrollListener getOnScrollListener() {
        return onScrollListener;
    }

    public void setSectionIndicator(SectionIndicator<?> sectionIndicator) {
        this.sectionIndicator = sectionIndicator;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float width = getWidth();
        float trackWidth = 4 * density;
        float handleHeight = 48 * density;
        float centre = width / 2f;
        canvas.drawRoundRect(centre - trackWidth / 2f, 0, centre + trackWidth / 2f, getHeight(),
                trackWidth / 2f, trackWidth / 2f, trackPaint);
        float top = progress * (getHeight() - handleHeight);
        float handleWidth = Math.min(width, 8 * density);
        canvas.drawRoundRect(centre - handleWidth / 2f, top, centre + handleWidth / 2f, top + handleHeight,
                handleWidth / 2f, handleWidth / 2f, handlePaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
                getParent().requestDisallowInterceptTouchEvent(true);
                scrollToFraction(event.getY());
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (sectionIndicator != null) {
                    sectionIndicator.setVisible(false);
                }
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @SuppressWarnings("unchecked")
    private void scrollToFraction(float y) {
        if (getHeight() <= 0) {
            return;
        }
        progress = Math.max(0f, Math.min(1f, y / getHeight()));
        invalidate();
        if (recyclerView == null || recyclerView.getAdapter() == null) {
            return;
        }
        RecyclerView.Adapter<?> adapter = recyclerView.getAdapter();
        int count = adapter.getItemCount();
        if (count == 0) {
            return;
        }
        int position = Math.min(count - 1, (int) (progress * count));
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        if (layoutManager instanceof LinearLayoutManager) {
            ((LinearLayoutManager) layoutManager).scrollToPositionWithOffset(position, 0);
        } else {
            recyclerView.scrollToPosition(position);
        }
        if (sectionIndicator != null && adapter instanceof SectionIndexer) {
            SectionIndexer indexer = (SectionIndexer) adapter;
            Object[] sections = indexer.getSections();
            int section = indexer.getSectionForPosition(position);
            if (sections != null && section >= 0 && section < sections.length) {
                sectionIndicator.setSection(sections[section]);
                sectionIndicator.setProgress(progress);
                sectionIndicator.setVisible(true);
            }
        }
    }
}
