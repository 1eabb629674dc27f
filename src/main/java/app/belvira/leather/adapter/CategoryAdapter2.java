/*
 * Shows a list of CategoryItem rows in a RecyclerView, with an optional loading row at the end.
 * addLoadingItem appends a blank CategoryItem and sets a flag. While the flag is set,
 * getItemViewType reports type 0 for the last position, and removeLoadingItem clears the flag and
 * drops that last entry. onCreateViewHolder inflates either the loading layout or a category row
 * from that type, and onBindViewHolder fills only category rows. A tap or long press on a row goes
 * to one static CategoryClickListener along with the row's adapter position.
 */
package app.belvira.leather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.model.CategoryItem;

import java.util.List;

public class CategoryAdapter2 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * True while the last list entry is the placeholder added by addLoadingItem; getItemViewType
     * reads it to give that position type 0.
     */
    private boolean showLoadingItem = false;

    /**
     * Kept by reference as passed to the constructor, so appendCategories and the loading-row
     * methods change the caller's list as well.
     */
    List<CategoryItem> categories;
    /**
     * Static, so every instance shares it and the latest setCategoryListener call on any adapter
     * decides where clicks go; row clicks call it directly, so it has to be set before a row is
     * tapped.
     */
    private static CategoryClickListener categoryListener;

    public CategoryAdapter2(Context context, List<CategoryItem> categories) {
        this.categories = categories;
    }

    private RecyclerView.ViewHolder createCategoryViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_row_view_category_layout, parent, false);
        return new CategoryViewHolder(view);
    }

    public void setCategoryListener(CategoryClickListener listener) {
        categoryListener = listener;
    }

    /**
     * Adds to the end of the shared list, then redraws every row instead of notifying just the
     * inserted range.
     */
    public void appendCategories(List<CategoryItem> categoryItems) {
        categories.addAll(categoryItems);
        notifyDataSetChanged();
    }

    public interface CategoryClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    @Override
    public int getItemCount() {
        return (categories == null) ? 0 : categories.size();
    }

    public String getCategoryId(int position) {
        return categories.get(position).getId();
    }

    /**
     * Appends an empty CategoryItem as the loading row; with 4 categories it lands at index 4, and
     * notifyItemInserted(4) animates only that row.
     */
    public void addLoadingItem() {
        showLoadingItem = true;
        categories.add(new CategoryItem());
        notifyItemInserted(categories.size() - 1);
    }

    CategoryItem getCategoryAt(int position) {
        return categories.get(position);
    }

    /**
     * Removes index size-1 whatever it holds, so the placeholder has to still be last; e.g. with 5
     * entries index 4 goes. On an empty list lastIndex is -1 and get throws.
     */
    public void removeLoadingItem() {
        showLoadingItem = false;
        int lastIndex = categories.size() - 1;
        CategoryItem categoryProgress = getCategoryAt(lastIndex);
        if (categoryProgress != null) {
            categories.remove(lastIndex);
            notifyItemRemoved(lastIndex);
        }
    }

    public String getCategoryTitle(int position) {
        return categories.get(position).getTitle();
    }

    public class CategoryLoadingViewHolder extends RecyclerView.ViewHolder {

        CategoryLoadingViewHolder(View itemLoadingView) {
            super(itemLoadingView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // 0 means loading row and 1 means category row, the same numbers onCreateViewHolder
        // switches on; e.g. with the flag set and 5 entries only position 4 gives 0.
        return (showLoadingItem && position == categories.size() - 1 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Returned as null for any type other than 0 or 1, but getItemViewType yields only those
        // two.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: {
                View itemLoadingView = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new CategoryLoadingViewHolder(itemLoadingView);
                break;
            }
            case 1: {
                viewHolder = createCategoryViewHolder(parent, inflater);
                break;
            }
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Fetched for every position, including the loading row, where it is the blank
        // placeholder; only type 1 reads it.
        CategoryItem categoryItem = categories.get(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1: {
                CategoryViewHolder categoryHolder = (CategoryViewHolder) holder;
                categoryHolder.titleText.setText(categoryItem.getTitle());
                categoryHolder.postCountText.setText(categoryItem.getPostCount());
                break;
            }
        }
    }

    /**
     * Registers itself as click and long-click listener on the whole row, so taps report the
     * holder's current adapter position rather than the one it was bound at.
     */
    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        private TextView titleText, postCountText;

        CategoryViewHolder(View item) {
            super(item);
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
            titleText = item.findViewById(R.id.category_title_tv_row);
            postCountText = item.findViewById(R.id.category_post_count_tv_row);
        }

        @Override
        public void onClick(View v) {
            categoryListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            categoryListener.onItemLongClick(getAdapterPosition(), v);
            // Returning true consumes the long press, so no ordinary click fires after it.
            return true;
        }
    }

}
