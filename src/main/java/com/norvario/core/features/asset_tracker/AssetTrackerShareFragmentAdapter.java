/*
 * Builds one check-box row per asset and keeps the checked assets in shareListItems, which is
 * public so its owner can read the choice. Binding sets each box from that list and then installs
 * a listener that adds or removes the row's asset. Because the list, not the row views, holds the
 * state, choices survive when RecyclerView recycles rows.
 */
package com.norvario.core.features.asset_tracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.models.AssetTracker;

import java.util.ArrayList;
import java.util.List;

/**
 * The assets offered in the share dialog, each with a check box; {@link #shareListItems} holds the
 * checked ones, in the order they were checked.
 */
public class AssetTrackerShareFragmentAdapter extends RecyclerView.Adapter<AssetTrackerShareFragmentAdapter.ShareViewHolder> {

    private final Context context;
    private final CoordinatorActivity mAct;
    private final List<AssetTracker> assets;
    public final List<AssetTracker> shareListItems = new ArrayList<>();

    public AssetTrackerShareFragmentAdapter(Context context, CoordinatorActivity mAct, List<AssetTracker> assets) {
        this.context = context;
        this.mAct = mAct;
        // A null list becomes an empty one, so getItemCount returns 0 and onBindViewHolder never
        // touches null.
        this.assets = assets != null ? assets : new ArrayList<>();
    }

    @NonNull
    @Override
    public ShareViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        // When no context was passed, the activity inflates the row.
        View v = LayoutInflater.from(context != null ? context : mAct).inflate(R.layout.asset_tracker_share_item, parent, false);
        return new ShareViewHolder(v);
    }

    @Override
    public void onBindViewHolder(@NonNull ShareViewHolder holder, int position) {
        final AssetTracker asset = assets.get(position);
        // The old listener is cleared before setChecked runs. Otherwise a recycled holder's
        // listener would fire for the asset it showed before and add or remove that asset from
        // shareListItems.
        holder.check.setOnCheckedChangeListener(null);
        holder.check.setText(asset.getItemName());
        holder.check.setChecked(shareListItems.contains(asset));
        holder.check.setOnCheckedChangeListener((button, checked) -> {
            if (checked) {
                // This guard keeps an asset from being listed twice; List.contains and remove
                // compare by equals.
                if (!shareListItems.contains(asset)) {
                    shareListItems.add(asset);
                }
            } else {
                shareListItems.remove(asset);
            }
        });
    }

    @Override
    public int getItemCount() {
        return assets.size();
    }

    static class ShareViewHolder extends RecyclerView.ViewHolder {
        final CheckBox check;

        ShareViewHolder(View itemView) {
            super(itemView);
            check = itemView.findViewById(R.id.asset_share_check);
        }
    }
}
