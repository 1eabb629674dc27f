/*
 * Turns RecyclerView scroll events into page requests through the three abstract methods the
 * subclass supplies.
 */
package app.belvira.leather.utils;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Asks for the next page once the last item is on screen. It asks only when neither isLoading()
 * nor isLastPage() holds, so the two flags may be returned either way round.
 */
public abstract class EndlessScrollListener extends RecyclerView.OnScrollListener {

    private final LinearLayoutManager endlessLayoutManager;

    public EndlessScrollListener(LinearLayoutManager layoutManager) {
        this.endlessLayoutManager = layoutManager;
    }

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        if (isLoading() || isLastPage()) {
            return;
        }
        int endlessTotal = endlessLayoutManager.getItemCount();
        int endlessLastVisible = endlessLayoutManager.findLastVisibleItemPosition();
        // Example: with 20 items and position 19 visible, it fires. The total > 0 check keeps an
        // empty list from firing, since its last visible position is -1 and -1 >= -1.
        if (endlessTotal > 0 && endlessLastVisible >= endlessTotal - 1) {
            // onScrolled runs on every scroll step, so isLoading() must turn true inside
            // loadMoreItems, or each step asks again.
            loadMoreItems();
        }
    }

    public abstract boolean isLoading();

    public abstract boolean isLastPage();

    protected abstract void loadMoreItems();
}
