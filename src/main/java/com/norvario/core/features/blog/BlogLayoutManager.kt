/*
 * Wraps LinearLayoutManager's layout pass in a catch for IndexOutOfBoundsException, which is
 * logged and dropped, and turns predictive item animations off.
 */
package com.norvario.core.features.blog

import android.content.Context
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.norvario.core.error.OCVLog

/**
 * Vertical layout manager of the blog list. The fragment empties or replaces the entry list under
 * a bound adapter (clearing the search results, appending a page) and only then notifies it, so a
 * layout pass can meet positions that no longer exist; such a pass is dropped (the next
 * notification lays the list out again) instead of ending the app.
 */
class BlogLayoutManager(context: Context) : LinearLayoutManager(context, RecyclerView.VERTICAL, false) {

    override fun onLayoutChildren(recycler: RecyclerView.Recycler?, state: RecyclerView.State?) {
        try {
            super.onLayoutChildren(recycler, state)
        } catch (e: IndexOutOfBoundsException) {
            // Only index errors are caught; any other exception still propagates.
            OCVLog.d("OCV - Blog Layout", "List changed during layout: " + e.message)
        }
    }

    /**
     * Without predictive animations RecyclerView runs no pre-layout pass against the old
     * positions, so a list that changed out of step has one less pass to trip.
     */
    override fun supportsPredictiveItemAnimations(): Boolean = false
}
