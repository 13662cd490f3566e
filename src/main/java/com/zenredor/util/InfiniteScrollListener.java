/*
 * Tracks paging state across onScroll calls. loading starts true and clears once the item count
 * grows; a scroll near the end then bumps the page and calls loadMore. A shrinking count resets
 * paging to page 1.
 */
package com.zenredor.util;

import android.widget.AbsListView;

/**
 * Asks for the next page when the list is scrolled to within visibleThreshold rows of its end.
 */
public abstract class InfiniteScrollListener implements AbsListView.OnScrollListener {

    private final int visibleThreshold;
    private int currentPage = 1;
    private int previousTotalItemCount = 0;
    private boolean loading = true;

    public InfiniteScrollListener(int visibleThreshold) {
        this.visibleThreshold = visibleThreshold;
    }

    public abstract void loadMore(int page, int totalItemsCount);

    @Override
    public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
        // A shrunk list (new search) starts the paging again.
        if (totalItemCount < previousTotalItemCount) {
            currentPage = 1;
            previousTotalItemCount = totalItemCount;
            // An emptied list waits for its first items before paging again.
            loading = totalItemCount == 0;
        }
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false;
            previousTotalItemCount = totalItemCount;
        }
        // Example: threshold 5, 20 items, first visible 12, 4 visible gives 12 + 4 + 5 = 21 >= 20.
        // So loadMore(2, 20) runs, and paging then waits until the count passes 20.
        if (!loading && totalItemCount > 0 && firstVisibleItem + visibleItemCount + visibleThreshold >= totalItemCount) {
            currentPage++;
            loadMore(currentPage, totalItemCount);
            loading = true;
        }
    }

    @Override
    public void onScrollStateChanged(AbsListView view, int scrollState) {
    }
}
