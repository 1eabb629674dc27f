/*
 * Shows category rows in a RecyclerView and can add a loading row at the end. The loading row is
 * an empty CategoryItem that showLoading adds to the same list and hideLoading takes off. While it
 * is shown, loadingVisible makes getItemViewType report type 0 for the last position, so
 * onCreateViewHolder inflates the loading layout there and onBindViewHolder leaves it unbound.
 * Taps and long taps on category rows go to the listener set by setOnItemClickListener, together
 * with the row's position.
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

public class CategoryAdapter3 extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The field is static, so every instance of this adapter shares one listener, and setting it
     * on any instance replaces it for all of them.
     */
    private static OnItemClickListener listener;
    private boolean loadingVisible = false;
    /**
     * The caller's list is kept as given, so addItems, showLoading and hideLoading change that
     * same list.
     */
    List<CategoryItem> items;

    public CategoryAdapter3(Context context, List<CategoryItem> items) {
        this.items = items;
    }

    public void setOnItemClickListener(OnItemClickListener listener){
        this.listener = listener;
    }

    /**
     * When the loading row is shown, call hideLoading first. Otherwise the placeholder stays
     * between the old and new items, and the last new item is treated as the loading row.
     */
    public void addItems(List<CategoryItem> items){
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    @Override
    public int getItemViewType(int position){
        // Type 0 is the loading row and type 1 is a category row. For example, with 5 items and
        // loading shown, position 4 is type 0 and positions 0 to 3 are type 1.
        return loadingVisible && position == items.size() - 1 ? 0 : 1;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        RecyclerView.ViewHolder viewHolder = null;

        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0:
                View loadingView = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new LoadingViewHolder(loadingView);
                break;
            case 1:
                viewHolder = createCategoryHolder(parent, inflater);
                break;
        }
        return viewHolder;
    }

    private RecyclerView.ViewHolder createCategoryHolder(ViewGroup parent, LayoutInflater inflater){
        View view = inflater.inflate(R.layout.list_row_view_category_layout,parent,false);
        return new CategoryViewHolder(view);
    }


    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        CategoryItem item = items.get(position);
        // Checking the type keeps the loading placeholder, which holds no title or count, from
        // being cast to CategoryViewHolder.
        if (getItemViewType(position) == 1) {
                    CategoryViewHolder categoryViewHolder = (CategoryViewHolder) holder;
                    categoryViewHolder.titleView.setText(item.getTitle());
                    categoryViewHolder.postCountView.setText(item.getPostCount());
        }
    }

    public String getCategoryId(int position) {
        return items.get(position).getId();
    }

    public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleView;
        private TextView postCountView;


        CategoryViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            titleView = view.findViewById(R.id.category_title_tv_row);
            postCountView = view.findViewById(R.id.category_post_count_tv_row);

        }

        @Override
        public void onClick(View v) {
            // getAdapterPosition gives the row's position at the moment of the tap, which can
            // differ from the position it was bound at.
            listener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            listener.onItemLongClick(getAdapterPosition(), v);
            // Returning true consumes the long press, so the same touch is not also reported
            // through onClick.
            return true;
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        LoadingViewHolder(View view) {
            super(view);
        }
    }

    public interface OnItemClickListener {

        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    /**
     * loadingVisible is set before the insert notification, so the new last position is already
     * reported as type 0 when it is laid out.
     */
    public void showLoading() {
        loadingVisible = true;
        items.add(new CategoryItem());
        notifyItemInserted(items.size() - 1);
    }

    CategoryItem getItem(int position) {
        return items.get(position);
    }

    /**
     * This removes whatever item is last, so it should only follow showLoading. On an empty list,
     * getItem(-1) throws IndexOutOfBoundsException.
     */
    public void hideLoading() {
        loadingVisible = false;
        int position = items.size() - 1;
        CategoryItem item = getItem(position);

        if (item != null) {
            items.remove(position);
            notifyItemRemoved(position);
        }
    }

    public String getCategoryTitle(int position) {
        return items.get(position).getTitle();
    }
}
