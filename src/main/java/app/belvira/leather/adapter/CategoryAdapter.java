/*
 * Shows a horizontal strip of category chips built from Seller entries and keeps one of them
 * selected by id. onBindViewHolder paints the chip whose id equals selectedCategory with a red
 * border and a close icon, and paints all others plainly. Tapping a chip reports it through the
 * CategoryChangeListener, stores its id and rebinds every row. Tapping the close icon reports a
 * removal and clears the selection. Row taps and long presses also reach a shared
 * CategoryClickListener. A loading row can be appended and removed around a fetch.
 */
package app.belvira.leather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.model.Seller;

import java.util.List;

public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    List<Seller> items;

    /**
     * Static, so every CategoryAdapter shares it and the last setOnItemClickListener call replaces
     * it.
     */
    private static CategoryClickListener clickListener;
    private boolean loadingShown = false;
    /**
     * Holds the id of the selected chip, or null when none is selected; each Seller's id is
     * compared against it during bind.
     */
    private String selectedCategory;

    /**
     * Must be set through setOnCategoryChangeListener before a chip or its close icon is tapped,
     * because both handlers call it without a check.
     */
    public CategoryChangeListener categoryListener;

    public interface CategoryChangeListener {
        /**
         * The two calls made here pass opposite flags: a chip tap sends isSelected true and
         * isRemoved false, and a close tap sends false and true.
         */
        void onCategoryChanged(boolean isSelected, boolean isRemoved, String categoryId, String categoryName);
    }

    public interface CategoryClickListener {

        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);

    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleView;
        private ImageView closeView;
        private RelativeLayout container;

        CategoryViewHolder(View itemView) {

            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            titleView = itemView.findViewById(R.id.category_tv_row);
            closeView = itemView.findViewById(R.id.category_close_img_row);
            container = itemView.findViewById(R.id.category_rl_row);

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

    public class CategoryLoadingHolder extends RecyclerView.ViewHolder {

        CategoryLoadingHolder(View itemView) {
            super(itemView);
        }
    }

    public CategoryAdapter(Context context, List<Seller> categories, String selectedCategoryId) {
        this.items = categories;
        this.selectedCategory = selectedCategoryId;
    }

    private RecyclerView.ViewHolder createCategoryViewHolder(ViewGroup parent,
                                                 LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_row_horizontal_category,
                parent, false);
        return new CategoryViewHolder(view);
    }

    public void setOnCategoryChangeListener(CategoryChangeListener categoryChangeListener) {
        this.categoryListener = categoryChangeListener;
    }

    public void setOnItemClickListener(CategoryClickListener clickListener) {
        this.clickListener = clickListener;
    }

    public void addItems(List<Seller> items) {
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {

        return (items == null) ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Returns type 0 only for the last position, and only while the loading placeholder is
        // present.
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
                viewHolder = new CategoryLoadingHolder(loadingView);
                break;
            case 1:
                viewHolder = createCategoryViewHolder(parent, inflater);
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // For the loading row this is the blank Seller added by addLoadingItem; only the type-1
        // branch reads it.
        final Seller item = items.get(position);

        switch (getItemViewType(position)) {
            case 0:

                break;
            case 1:
                CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                categoryViewHolder.titleView.setText(item.getName());

                // Because equals is called on the item's id, a null selectedCategory matches
                // nothing. The id itself must not be null.
                if (item.getId().equals(selectedCategory)) {
                    categoryViewHolder.container.setBackgroundResource(R.drawable.border_red_background);
                    categoryViewHolder.closeView.setVisibility(View.VISIBLE);
                } else {
                    categoryViewHolder.container.setBackgroundResource(R.drawable.border_blue_background_3);
                    categoryViewHolder.closeView.setVisibility(View.GONE);
                }

                categoryViewHolder.closeView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Only this row's look is reset and nothing is rebound; the selection is
                        // cleared, so a later rebind leaves the chip plain too.
                        categoryViewHolder.container.setBackgroundResource(R.drawable.border_blue_background_3);
                        categoryViewHolder.closeView.setVisibility(View.GONE);
                        selectedCategory = null;

                        categoryListener.onCategoryChanged(false, true, item.getId(), item.getName());
                    }
                });

                // Both handlers are reattached on each bind, so they capture this row's Seller
                // rather than one from an earlier use of the recycled holder.
                categoryViewHolder.container.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The listener is told first. Then the id is stored and
                        // notifyDataSetChanged rebinds all rows, which moves the red border and
                        // close icon from the old chip to this one. Without the full rebind, the
                        // previous chip would stay highlighted.
                        categoryListener.onCategoryChanged(true, false, item.getId(), item.getName());
                        selectedCategory = item.getId();
                        notifyDataSetChanged();
                    }
                });

                break;
        }

    }

    Seller getItem(int position) {
        return items.get(position);
    }

    public void addLoadingItem() {
        loadingShown = true;
        items.add(new Seller());
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Clears the list object passed to the constructor, so the caller's list empties too.
     */
    public void clear() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeLoadingItem() {
        loadingShown = false;
        // Expects the placeholder from addLoadingItem to be last; otherwise a real category is
        // removed, and on an empty list getItem throws.
        int position = items.size() - 1;
        Seller item = getItem(position);
        if (item != null) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

}
