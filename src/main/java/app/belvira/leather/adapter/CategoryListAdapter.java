/*
 * Lists CategoryItem entries in a RecyclerView and can show a loading row as the last entry.
 * addLoadingItem pushes a blank placeholder and raises showLoadingItem; getItemViewType then marks
 * the last position as type 0 until removeLoadingItem drops it again. Type 0 inflates the loading
 * layout, and type 1 inflates a category row that onBindViewHolder fills with title and post
 * count. Row taps and long presses reach a single static CategoryListClickListener with the
 * current adapter position.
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

public class CategoryListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Marks that the last entry is the loading placeholder; cleared only by removeLoadingItem.
     */
    private boolean showLoadingItem = false;

    /**
     * The caller's list itself, not a copy; every add and remove here shows up in it.
     */
    List<CategoryItem> categories;
    /**
     * Static field shared by all instances; the row holder calls it without checking, so a
     * listener must be set before the first tap.
     */
    private static CategoryListClickListener categoryListener;

    public CategoryListAdapter(Context context, List<CategoryItem> categories) {
        this.categories = categories;
    }

    private RecyclerView.ViewHolder createCategoryViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_row_view_category_layout, parent, false);
        return new CategoryListViewHolder(view);
    }

    public void setCategoryListener(CategoryListClickListener listener) {
        // Assigning through this still writes the single static field, replacing the listener for
        // every instance.
        this.categoryListener = listener;
    }

    public void appendCategories(List<CategoryItem> categoryItems) {
        categories.addAll(categoryItems);
        notifyDataSetChanged();
    }

    public interface CategoryListClickListener {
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
     * The placeholder is an empty CategoryItem; e.g. after 6 entries it sits at index 6, and
     * notifyItemInserted(6) animates that row alone.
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
     * Drops whatever is at the last index, so it relies on the placeholder still being last; with
     * 3 entries index 2 is removed, and an empty list makes get(-1) throw.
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

    public class CategoryListLoadingViewHolder extends RecyclerView.ViewHolder {

        CategoryListLoadingViewHolder(View itemLoadingView) {
            super(itemLoadingView);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // Returns 0 only for the last position while the flag is set, e.g. position 5 of 6
        // entries; every other position is a category row, 1.
        return (showLoadingItem && position == categories.size() - 1 ? 0 : 1);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Remains null for a type outside 0 and 1, which getItemViewType does not produce.
        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: {
                View itemLoadingView = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new CategoryListLoadingViewHolder(itemLoadingView);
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
        // For the loading row this is the blank placeholder; only the type 1 branch uses it.
        CategoryItem categoryItem = categories.get(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1: {
                CategoryListViewHolder categoryHolder = (CategoryListViewHolder) holder;
                categoryHolder.titleText.setText(categoryItem.getTitle());
                categoryHolder.postCountText.setText(categoryItem.getPostCount());
                break;
            }
        }
    }

    /**
     * Listens on the whole row view, so clicks report getAdapterPosition at the moment of the tap.
     */
    public class CategoryListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener {

        private TextView titleText, postCountText;

        CategoryListViewHolder(View item) {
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
            // True marks the long press as handled, so the plain click listener is not also
            // called.
            return true;
        }
    }

}
