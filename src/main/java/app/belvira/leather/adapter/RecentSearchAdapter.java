/*
 * Shows recent search strings. Each row has a close icon that deletes the entry from the
 * DatabaseManager store and then from the list. The list passed in is the adapter's data, and
 * addSearches, clearSearches and removeSearch change it in place. Taps and long presses on a row
 * are forwarded, with the row position and view, to a static listener shared by all instances.
 */
package app.belvira.leather.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.cart.DatabaseManager;

import java.util.ArrayList;
import java.util.List;

public class RecentSearchAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    ArrayList<String> searches;

    /**
     * Static, so the last value set through any RecentSearchAdapter serves every instance. It must
     * be set before rows are tapped.
     */
    private static SearchActionListener listener;
    /**
     * Opened and closed around each single delete rather than kept open.
     */
    private DatabaseManager searchStore;
    /**
     * Nothing in this class sets it to true, so every position is a search row.
     */
    private boolean loadingVisible = false;

    public RecentSearchAdapter(Context context, ArrayList<String> items) {
        this.searches = items;
        this.searchStore = new DatabaseManager(context);
    }

    public class SearchViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView closeButton;
        private TextView searchText;

        SearchViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.searchText = itemView.findViewById(R.id.recent_search_tv_row);
            this.closeButton = itemView.findViewById(R.id.close_recent_iv_row);
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            // The position is the current adapter index, which the listener can pass to getSearch.
            RecentSearchAdapter.listener.onSearchClick(getAdapterPosition(), v);
        }

        @Override // android.view.View.OnLongClickListener
        public boolean onLongClick(View v) {
            RecentSearchAdapter.listener.onSearchLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    private RecyclerView.ViewHolder createSearchViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View viewItem = inflater.inflate(R.layout.list_row_recent_search_layout, parent, false);
        return new SearchViewHolder(viewItem);
    }

    public interface SearchActionListener {
        void onSearchClick(int i, View view);

        void onSearchLongClick(int i, View view);
    }

    public void setOnSearchActionListener(SearchActionListener searchActionListener) {
        listener = searchActionListener;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        String search = this.searches.get(position);
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            SearchViewHolder searchHolder = (SearchViewHolder) holder;
            // Reads the same entry as search through getSearch.
            searchHolder.searchText.setText(getSearch(position));
            searchHolder.closeButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    // The store delete runs first, so the row is removed only if open, delete and
                    // close all succeed. Any exception is swallowed, and the row then stays.
                    try {
                        RecentSearchAdapter.this.searchStore.open();
                        // Deletes by the search text, not by position, so the store needs no
                        // index.
                        RecentSearchAdapter.this.searchStore.deleteRecentSearch(RecentSearchAdapter.this.getSearch(position));
                        RecentSearchAdapter.this.searchStore.close();
                        // Uses the position captured when the row was bound.
                        RecentSearchAdapter.this.removeSearch(position);
                    } catch (Exception e) {
                    }
                }
            });
        }
    }

    public String getSearch(int position) {
        return this.searches.get(position);
    }

    public void removeSearch(int position) {
        // Removes by index and shifts later entries down; removing 1 from [a, b, c] leaves [a, c].
        this.searches.remove(position);
        notifyItemRemoved(position);
        // The full refresh rebinds the remaining rows, so each close button's captured position
        // matches its new index after the shift.
        notifyDataSetChanged();
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        ArrayList<String> arrayList = this.searches;
        // A null list gives zero rows instead of throwing.
        if (arrayList == null) {
            return 0;
        }
        return arrayList.size();
    }

    // 0 = loading footer, 1 = search row
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        // Example: with loadingVisible false, position 3 of 4 entries still gives 1. Only a true
        // flag would turn the last position into 0.
        return (!this.loadingVisible || position != this.searches.size() - 1) ? 1 : 0;
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View loadingItem = inflater.inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(loadingItem);
        }
        if (viewType != 1) {
            // Only types 0 and 1 get a holder; this adapter's getItemViewType returns 1.
            return null;
        }
        return createSearchViewHolder(parent, inflater);
    }

    public void addSearches(List<String> newSearches) {
        // Appends to the caller's list and redraws everything; duplicates already in the list are
        // kept.
        this.searches.addAll(newSearches);
        notifyDataSetChanged();
    }

    public void clearSearches() {
        // Clears only the in-memory list; the store is not touched, so the deleted searches remain
        // in DatabaseManager.
        this.searches.clear();
        notifyDataSetChanged();
    }
}
