/*
 * Asks subclasses through onLoadMore for more rows of a RecyclerView once the list has grown and
 * the user nears its end. Seeing more items than the recorded maximum clears readyToLoad; while it
 * is cleared, a scroll near the end calls onLoadMore once and sets it back.
 */
package app.util;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Static, so every instance in the process shares one highest count, and this class never
     * lowers it. A new or reloaded list must exceed that count before loading triggers again.
     */
    public static int maxTotalItems = 0;
    private boolean readyToLoad = true;

    public abstract void onLoadMore();

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {

        super.onScrolled(recyclerView, dx, dy);
        final int visibleItemCount = recyclerView.getChildCount();
        final int totalItemCount = recyclerView.getLayoutManager().getItemCount();
        // The cast requires a LinearLayoutManager; any other layout manager throws a
        // ClassCastException here.
        final int firstVisibleItemPosition = ((LinearLayoutManager) recyclerView.getLayoutManager()).findFirstVisibleItemPosition();
        // The threshold is five rows past the first visible one. For example, with 20 items, 8
        // visible children and first visible position 7, the threshold is 12, and 20 - 8 <= 12
        // fires the load.
        final int lastVisibleItem = firstVisibleItemPosition + 5;

        if (readyToLoad && totalItemCount > maxTotalItems) {
            readyToLoad = false;
            maxTotalItems = totalItemCount;
        }

        if (!readyToLoad) {
            if ((totalItemCount - visibleItemCount) <= lastVisibleItem) {
                onLoadMore();
                readyToLoad = true;
            }
        }

    }
}
