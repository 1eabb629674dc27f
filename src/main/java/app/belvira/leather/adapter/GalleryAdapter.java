/*
 * Backs a RecyclerView list of gallery titles that can end with a loading row. Callers append
 * pages with addItems and wrap each fetch in addLoadingItem and removeLoadingItem. While
 * loadingShown is set, getItemViewType reports the last position as type 0, which gets the loading
 * layout and no binding. Title rows pass taps and long presses to this adapter's listener. A row
 * plays an entrance animation the first time a position higher than any before it is bound, and
 * resetAnimation restarts that sequence from the top.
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
import app.belvira.leather.model.Gallery;

import java.util.List;

public class GalleryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<Gallery> items;

    /**
     * Each adapter's own listener, set by its setOnItemClickListener call.
     */
    private GalleryClickListener clickListener;
    /**
     * The context this adapter was constructed with, which loads its animations.
     */
    public Context appContext;
    private boolean loadingShown = false;
    private int lastAnimatedPosition = -1; // Track last animated item position

    public interface GalleryClickListener {

        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

    }

    public class GalleryTitleViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleView;

        GalleryTitleViewHolder(View itemView) {

            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            titleView = itemView.findViewById(R.id.gallery_title_tv_row);

        }

        @Override
        public void onClick(View v) {
            // Calls the listener without a check, so setOnItemClickListener must run before the
            // first tap. getAdapterPosition can be RecyclerView.NO_POSITION while the row is being
            // removed.
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    public class GalleryLoadingHolder extends RecyclerView.ViewHolder {

        GalleryLoadingHolder(View itemView) {
            super(itemView);
        }
    }

    public GalleryAdapter(Context context,
                          List<Gallery> items) {
        this.appContext = context;
        this.items = items;

    }

    private RecyclerView.ViewHolder createTitleViewHolder(ViewGroup parent,
                                                   LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_row_gallery_layout,
                parent, false);
        return new GalleryTitleViewHolder(view);
    }

    private void animateItem(View itemView, int position) {
        // lastAnimatedPosition only grows, so each row animates once on the way down. For example,
        // after binding rows 0 to 5, rebinding 2 does nothing, while binding 6 animates and moves
        // the mark to 6.
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(appContext, R.anim.item_anim);
            itemView.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    public void setOnItemClickListener(GalleryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addItems(List<Gallery> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // With 4 entries and the placeholder shown, position 3 yields 0 and positions 0 to 2 yield
        // 1. With loadingShown false, every position yields 1.
        return (loadingShown && (position == items.size() - 1)) ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                              int viewType) {
        // Stays null only for a view type other than 0 or 1, and getItemViewType never produces
        // one.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                View loadingView = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new GalleryLoadingHolder(loadingView);
                break;
            case 1:
                viewHolder = createTitleViewHolder(parent, inflater);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Also read for the loading row, where it is the blank Gallery from addLoadingItem and
        // goes unused.
        final Gallery item = items.get(position);

        switch (getItemViewType(position)) {
            case 0:

                break;
            case 1:
                GalleryTitleViewHolder galleryListViewHolder = (GalleryTitleViewHolder) holder;
                galleryListViewHolder.titleView.setText(item.getTitle());
                // Animate the new item
                animateItem(holder.itemView, position);
                break;
        }

    }

    public String getGalleryId(int position) {
        return items.get(position).getGalleryId();
    }

    public String getTitle(int position) {
        return items.get(position).getTitle();
    }

    Gallery getItem(int position) {
        return items.get(position);
    }

    public void addLoadingItem() {
        // The flag is set before the insert is announced, so the appended position is already
        // typed as the loading row when it is bound.
        loadingShown = true;
        items.add(new Gallery());
        notifyItemInserted(items.size() - 1);
    }

    public void removeLoadingItem() {
        loadingShown = false;
        // Assumes the last element is still the placeholder. An addItems call made before this
        // would put real items after it, and on an empty list getItem throws.
        int position = items.size() - 1;
        Gallery item = getItem(position);
        if (item != null) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    // Reset animation state
    public void resetAnimation() {
        // After this, the next bind of any position, 0 included, animates again.
        lastAnimatedPosition = -1;
    }

}
