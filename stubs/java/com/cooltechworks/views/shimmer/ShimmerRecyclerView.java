// Stand-in for the library com.cooltechworks:shimmerrecyclerview, which no registry serves. A RecyclerView
// that shows a column of grey placeholder rows, pulsing while the view is shown, in place of a list that is
// still loading. The code only shows and hides it (setVisibility).
package com.cooltechworks.views.shimmer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public class ShimmerRecyclerView extends RecyclerView {

    /**
     * The count and the look of the rows are fixed. The shimmer_demo_child_count and
     * shimmer_demo_layout XML attributes are not read here, because attrs only reaches
     * RecyclerView, while the library builds its demo rows from them.
     */
    private static final int ROW_COUNT = 10;
    private static final int ROW_HEIGHT_DP = 72;
    private static final int ROW_MARGIN_DP = 8;

    public ShimmerRecyclerView(@NonNull Context context) {
        this(context, null);
    }

    public ShimmerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ShimmerRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        setLayoutManager(new LinearLayoutManager(context));
        setAdapter(new PlaceholderAdapter());
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        updatePulse();
    }

    @Override
    protected void onDetachedFromWindow() {
        clearAnimation();
        super.onDetachedFromWindow();
    }

    @Override
    public void setVisibility(int visibility) {
        super.setVisibility(visibility);
        updatePulse();
    }

    // The placeholder rows pulse only while they are shown.
    private void updatePulse() {
        if (getVisibility() == View.VISIBLE && isAttachedToWindow()) {
            // The whole view fades its alpha between 1 and 0.4, where the library sweeps a shimmer
            // gradient across each row.
            AlphaAnimation pulse = new AlphaAnimation(1f, 0.4f);
            pulse.setDuration(800);
            pulse.setRepeatMode(Animation.REVERSE);
            pulse.setRepeatCount(Animation.INFINITE);
            startAnimation(pulse);
        } else {
            clearAnimation();
        }
    }

    private int dp(int value) {
        return (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    private class PlaceholderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View row = new View(parent.getContext());
            RecyclerView.LayoutParams params = new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, dp(ROW_HEIGHT_DP));
            params.setMargins(dp(ROW_MARGIN_DP), dp(ROW_MARGIN_DP), dp(ROW_MARGIN_DP), 0);
            row.setLayoutParams(params);
            row.setBackgroundColor(Color.rgb(0xE0, 0xE0, 0xE0));
            return new RecyclerView.ViewHolder(row) { };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        }

        @Override
        public int getItemCount() {
            return ROW_COUNT;
        }
    }
}
