package com.norvario.core.base.recycler;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;
import java.util.Locale;
import java.util.Vector;

/**
 * RecyclerView adapter over a list of items that attaches itself to its RecyclerView (with a
 * vertical LinearLayoutManager when the view has none) and can filter the items it shows.
 * Subclasses create their holders in {@link #instantiateViewHolder(ViewGroup, int)} (or
 * {@link #createViewHolder(View)} for the item layout given to the constructor) and fill them in
 * {@link #onBind}; {@link #inFilter} decides which items a {@link #filter(String)} keeps.
 */
public abstract class BaseAdapter<VH extends BaseViewHolder, T> extends RecyclerView.Adapter<VH> {

    protected Context context;
    protected RecyclerView recyclerView;
    protected int layoutId;

    // Every item, and the ones currently shown (the same list until a filter is applied)
    private List<T> allItems;
    private List<T> items;
    private String currentFilter = "";

    public BaseAdapter(Context context, RecyclerView recyclerView, List<T> items, int layoutId) {
        this.context = context;
        this.recyclerView = recyclerView;
        this.allItems = items;
        this.items = items;
        this.layoutId = layoutId;
        if (recyclerView != null) {
            if (recyclerView.getLayoutManager() == null) {
                recyclerView.setLayoutManager(new LinearLayoutManager(context));
            }
            recyclerView.setAdapter(this);
        }
    }

    public BaseAdapter(RecyclerView recyclerView, List<T> items, Context context, int layoutId) {
        this(context, recyclerView, items, layoutId);
    }

    /** Creates the holder of a new item view; by default {@link #createViewHolder(View)} over the item layout. */
    protected VH instantiateViewHolder(ViewGroup parent, int viewType) {
        return createViewHolder(getView(parent));
    }

    /** Creates the holder for an item view inflated from the adapter's layout. */
    protected VH createViewHolder(View v) {
        throw new UnsupportedOperationException(getClass().getName() + " implements neither instantiateViewHolder nor createViewHolder");
    }

    /** Fills {@code holder} with {@code item}, the item at {@code position} of the shown items. */
    public abstract void onBind(VH holder, T item, int position);

    /** Whether {@code item} is kept by {@code filter}: by default, whether its text contains the filter, ignoring case. */
    public boolean inFilter(T item, String filter) {
        if (filter == null || filter.isEmpty()) {
            return true;
        }
        return String.valueOf(item).toLowerCase(Locale.ROOT).contains(filter.toLowerCase(Locale.ROOT));
    }

    /** Inflates the adapter's item layout for {@code parent}. */
    public View getView(ViewGroup parent) {
        return LayoutInflater.from(context != null ? context : parent.getContext()).inflate(layoutId, parent, false);
    }

    /** Inflates {@code layout} for an item of {@code parent}. */
    public View inflate(int layout, ViewGroup parent) {
        return LayoutInflater.from(context != null ? context : parent.getContext()).inflate(layout, parent, false);
    }

    @NonNull
    @Override
    public VH onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        VH holder = instantiateViewHolder(parent, viewType);
        holder.bindViews();
        return holder;
    }

    @Override
    public void onBindViewHolder(@NonNull VH holder, int position) {
        onBind(holder, items.get(position), position);
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    /** Shows only the items {@link #inFilter} keeps for {@code filter}; an empty filter shows them all. */
    public void filter(String filter) {
        currentFilter = filter == null ? "" : filter;
        if (currentFilter.isEmpty()) {
            items = allItems;
        } else {
            Vector<T> filtered = new Vector<>();
            for (T item : allItems) {
                if (inFilter(item, currentFilter)) {
                    filtered.add(item);
                }
            }
            items = filtered;
        }
        notifyDataSetChanged();
    }

    /** The items currently shown. */
    public List<T> getItems() {
        return items;
    }

    /** Replaces the items, keeping the current filter. */
    public void setItems(List<T> items) {
        allItems = items;
        filter(currentFilter);
    }

    /** Adds an item to the list and shows the list again under the current filter. */
    public void add(T item) {
        allItems.add(item);
        filter(currentFilter);
    }

    /** Removes an item from the list and shows the list again under the current filter. */
    public void remove(T item) {
        allItems.remove(item);
        filter(currentFilter);
    }
}
