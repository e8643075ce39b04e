/*
 * Pairs a RecyclerView with an empty-state view and keeps only one of the two visible. The
 * visibility is recomputed when the adapter or the empty view is set, and whenever the adapter
 * reports a full data change.
 */
package com.callazo.carimbaai.view;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;
import android.view.View;

/**
 * A RecyclerView that, while its adapter has no items, hides itself and shows the empty view
 * set with setEmptyView.
 */
public class EmptyRecyclerView extends RecyclerView {

    private View emptyView;

    /**
     * Handles only onChanged, so notifyDataSetChanged updates the empty view while item-range
     * notifications do not.
     */
    private final AdapterDataObserver observer = new AdapterDataObserver() {
        @Override
        public void onChanged() {
            updateEmptyView();
        }
    };

    public EmptyRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public void setAdapter(Adapter adapter) {
        super.setAdapter(adapter);
        if (adapter != null) {
            adapter.registerAdapterDataObserver(observer);
        }
        updateEmptyView();
    }

    public void setEmptyView(View emptyView) {
        this.emptyView = emptyView;
        updateEmptyView();
    }

    private void updateEmptyView() {
        if (emptyView != null) {
            // A missing adapter counts as empty, so the empty view shows and the list hides.
            boolean empty = getAdapter() == null || getAdapter().getItemCount() == 0;
            emptyView.setVisibility(empty ? VISIBLE : GONE);
            setVisibility(empty ? GONE : VISIBLE);
        }
    }
}
