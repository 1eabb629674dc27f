/*
 * Backs a RecyclerView list of catalog titles that can end with a loading row. Callers append
 * pages through addItems and wrap each fetch in addLoadingItem and removeLoadingItem. While
 * loadingShown is set, getItemViewType reports the last position as type 0, so onCreateViewHolder
 * inflates the loading layout for it and onBindViewHolder leaves it blank. Title rows pass taps
 * and long presses to the listener given to setOnItemClickListener. Each row plays an entrance
 * animation once per position, tracked by lastAnimatedPosition until resetAnimation clears it.
 */
package app.belvira.leather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.model.CatalogItem;

import java.util.List;

public class CatalogAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<CatalogItem> items;

    /**
     * Static, so every CatalogAdapter instance shares one listener and the latest
     * setOnItemClickListener call replaces it. It must be set before any row is tapped, because
     * the holders call it without a check.
     */
    private static CatalogClickListener clickListener;
    /**
     * Static as well, so animateItem loads its animation with the context of the adapter
     * constructed last.
     */
    public static Context appContext;
    private boolean loadingShown = false;
    private int lastAnimatedPosition = -1; // Track last animated item position

    public interface CatalogClickListener {

        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

    }

    public class CatalogTitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleView;

        CatalogTitleViewHolder(View itemView) {

            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            titleView = itemView.findViewById(R.id.catalog_title_tv_row);

        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    public class CatalogLoadingHolder extends RecyclerView.ViewHolder {

        CatalogLoadingHolder(View itemView) {
            super(itemView);
        }
    }

    public CatalogAdapter(Context context,
                                 List<CatalogItem> items) {
        this.appContext = context;
        this.items = items;

    }

    private RecyclerView.ViewHolder createTitleViewHolder(ViewGroup parent,
                                                  LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_row_view_catalog_layout,
                parent, false);
        return new CatalogTitleViewHolder(view);
    }

    private void animateItem(View itemView, int position) {
        // Only a position beyond the highest one animated so far plays the animation, so scrolling
        // back over rows already bound does not replay it. For example, after binding 0 to 7,
        // rebinding 3 is skipped, while binding 8 animates and moves the mark to 8.
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.item_anim);
            itemView.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }


    public void setOnItemClickListener(CatalogClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addItems(List<CatalogItem> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 marks the loading placeholder, which exists only while loadingShown is true and
        // sits at the last position. With 6 entries including the placeholder, position 5 gives 0
        // and positions 0 to 4 give 1.
        return (loadingShown && (position == items.size() - 1)) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                View loadingView = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new CatalogLoadingHolder(loadingView);
                break;
            case 1:
                viewHolder = createTitleViewHolder(parent, inflater);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // The loading row is fetched here too; it is the blank CatalogItem from addLoadingItem,
        // and the type-0 branch never reads it.
        final CatalogItem item = items.get(position);

        switch (getItemViewType(position)) {
            case 0:

                break;
            case 1:
                CatalogTitleViewHolder catalogListViewHolder = (CatalogTitleViewHolder) holder;
                catalogListViewHolder.titleView.setText(item.getTitle());
                // Animate the new item
                animateItem(holder.itemView, position);
                break;
        }

    }

    public String getCatalogId(int position) {
        return items.get(position).getCatalogId();
    }

    public String getTitle(int position) {
        return items.get(position).getTitle();
    }

    CatalogItem getItem(int position) {
        return items.get(position);
    }

    public void addLoadingItem() {
        // The flag is set before the insert is announced, so the appended position is already
        // typed as the loading row when RecyclerView binds it.
        loadingShown = true;
        items.add(new CatalogItem());
        notifyItemInserted(items.size() - 1);
    }

    public void removeLoadingItem() {
        loadingShown = false;
        // Assumes the placeholder from addLoadingItem is still the last element, so addItems
        // should run only after this removal; on an empty list, getItem throws.
        int position = items.size() - 1;
        CatalogItem item = getItem(position);
        if (item != null) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    // Reset animation state
    public void resetAnimation() {
        lastAnimatedPosition = -1;
    }

}
