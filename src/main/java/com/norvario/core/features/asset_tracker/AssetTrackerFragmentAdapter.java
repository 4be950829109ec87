/*
 * Binds each asset to a list row, hides its empty fields and answers a tap with a dialog that
 * offers edit or delete. The adapter keeps the same Vector it hands to BaseAdapter, so the asset
 * dialog and the delete path change the very list the rows come from. On delete,
 * NetworkCoordinator.runAsync runs the database removal as its task and the list update as its
 * following step. That step refreshes the rows with setItems and passes the remaining count to the
 * fragment.
 */
package com.norvario.core.features.asset_tracker;

import android.content.Context;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norvario.core.R;
import com.norvario.core.base.CoordinatorActivity;
import com.norvario.core.base.coordinators.NetworkCoordinator;
import com.norvario.core.base.recycler.BaseAdapter;
import com.norvario.core.base.recycler.BaseViewHolder;
import com.norvario.core.dialog.DialogItem;
import com.norvario.core.dialog.OCVDialog;
import com.norvario.core.models.AssetTracker;
import com.norvario.core.transactions.ReturnDelegate;
import com.norvario.core.utility.OCVArgs;

import java.text.SimpleDateFormat;
import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * The asset list of the asset tracker. A tap on an asset offers to edit it (the asset dialog) or
 * to delete it (after a confirmation, from the database and the list). The search matches name,
 * description, room and serial number.
 */
public class AssetTrackerFragmentAdapter extends BaseAdapter<AssetTrackerFragmentAdapter.AssetViewHolder, AssetTracker> {

    private final CoordinatorActivity mAct;
    private final AssetTrackerAppDatabase db;
    private final AssetTrackerFragment fragment;
    /**
     * The same Vector that was passed to the base class, not a copy, so the changes made here are
     * what setItems shows.
     */
    private final List<AssetTracker> assets;

    public AssetTrackerFragmentAdapter(Context context, CoordinatorActivity mAct, Vector<AssetTracker> assets,
                                       AssetTrackerAppDatabase db, AssetTrackerFragment fragment, RecyclerView recycler) {
        super(context, recycler, assets, R.layout.asset_tracker_item);
        this.mAct = mAct;
        this.db = db;
        this.fragment = fragment;
        this.assets = assets;
    }

    @Override
    protected AssetViewHolder createViewHolder(View v) {
        return new AssetViewHolder(v);
    }

    @Override
    public void onBind(AssetViewHolder holder, final AssetTracker item, int position) {
        holder.name.setText(item.getItemName());
        setOptional(holder.description, null, item.getItemDescription());
        setOptional(holder.amount, "Purchase amount: ", item.getItemAmount());
        // Dates are shown with the full English month name, the day and the year; a null date
        // hides the row.
        setOptional(holder.date, "Purchase date: ", item.getDate() != null
                ? new SimpleDateFormat("MMMM d, y", Locale.ENGLISH).format(item.getDate()) : null);
        setOptional(holder.serial, "Serial #: ", item.getSerialNumber());
        setOptional(holder.room, "Room: ", item.getRoomName());
        // Only the first image path is shown; visibility is set in both branches because rows are
        // reused for other assets.
        if (item.getImageOneFilePath() != null) {
            holder.image.setVisibility(View.VISIBLE);
            Glide.with(mAct).load(item.getImageOneFilePath()).into(holder.image);
        } else {
            holder.image.setVisibility(View.GONE);
        }

        // The edit dialog receives the shared list, the recycler, the fragment's empty-list text
        // (null when the fragment has no view) and this asset.
        holder.itemView.setOnClickListener(v -> OCVDialog.createDialog(mAct, new OCVArgs("title", item.getItemName()),
                new DialogItem("Edit Asset", () -> OCVDialog.createAssetDialog(mAct, assets, recyclerView, db,
                        fragment.getView() != null ? (TextView) fragment.getView().findViewById(R.id.tv_empty_assets) : null,
                        item, false)),
                new DialogItem("Delete Asset", () -> OCVDialog.createConfirmDeleteDialog(mAct, new ReturnDelegate<Boolean>() {
                    @Override
                    public void receive(Boolean value) {
                        // Nothing happens unless the user confirms.
                        if (value) {
                            // The database delete runs as the background task; the second block
                            // then drops the asset from the list, rebinds the rows and passes the
                            // new count to the fragment's empty-list message.
                            NetworkCoordinator.Companion.getInstance().runAsync(
                                    null,
                                    () -> db.assetTrackerDAO().delete(item),
                                    () -> {
                                        assets.remove(item);
                                        setItems(assets);
                                        fragment.displayMessageIfEmpty(assets.size());
                                    });
                        }
                    }
                }))));
    }

    /**
     * Shows the label followed by the value, or the value alone when label is null, so "Room: "
     * with "Lab 2" gives "Room: Lab 2". A null or empty value hides the view, and both branches
     * set visibility because views are recycled.
     */
    private static void setOptional(TextView view, String label, String value) {
        if (value == null || value.isEmpty()) {
            view.setVisibility(View.GONE);
        } else {
            view.setVisibility(View.VISIBLE);
            view.setText(label != null ? label + value : value);
        }
    }

    @Override
    public boolean inFilter(AssetTracker item, String filter) {
        // A null or empty filter matches every asset.
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        // Lowercasing both sides with Locale.ENGLISH makes the match case-insensitive and the same
        // in every device language, so "SN-4" matches the serial "sn-40".
        String f = filter.toLowerCase(Locale.ENGLISH);
        return contains(item.getItemName(), f) || contains(item.getItemDescription(), f)
                || contains(item.getRoomName(), f) || contains(item.getSerialNumber(), f);
    }

    private static boolean contains(String field, String filter) {
        // A null field never matches.
        return field != null && field.toLowerCase(Locale.ENGLISH).contains(filter);
    }

    /**
     * Holds the row's views, which bindViews looks up by id.
     */
    static class AssetViewHolder extends BaseViewHolder {
        TextView name;
        TextView description;
        TextView amount;
        TextView date;
        TextView serial;
        TextView room;
        ImageView image;

        AssetViewHolder(View itemView) {
            super(itemView);
        }

        @Override
        public void bindViews() {
            name = findViewById(R.id.asset_item_name);
            description = findViewById(R.id.asset_item_description);
            amount = findViewById(R.id.asset_item_amount);
            date = findViewById(R.id.asset_item_date);
            serial = findViewById(R.id.asset_item_serial);
            room = findViewById(R.id.asset_item_room);
            image = findViewById(R.id.asset_item_image);
        }
    }
}
