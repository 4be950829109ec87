package com.norvario.core.base.recycler;

import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/**
 * ViewHolder of a {@link BaseAdapter}. Subclasses look their views up in {@link #bindViews()},
 * which the adapter calls once after creating the holder.
 */
public class BaseViewHolder extends RecyclerView.ViewHolder {

    public BaseViewHolder(@NonNull View itemView) {
        super(itemView);
    }

    /** Looks the holder's views up; nothing to look up by default. */
    public void bindViews() {
    }

    /** Looks a view up in the item view. */
    @SuppressWarnings("unchecked")
    public <V extends View> V findViewById(int id) {
        return (V) itemView.findViewById(id);
    }
}
