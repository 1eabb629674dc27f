/*
 * Lists the products of one order in a RecyclerView, each row showing name, count, an optional
 * explanation, an image and an availability state, with an optional loading row at the end.
 * Availability arrives as a code string that onBindViewHolder turns into an icon, a tint and a
 * label. Tapping the image opens it in an ImageDialog when the item has an image URL. addEditRow
 * and removeEditRow add and remove a blank OrderItem as the loading row, tracked by isAddingRow.
 * Row taps and long taps go to the registered OrderDetailsClickListener.
 */
package app.belvira.leather.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.dialog.ImageDialog;
import app.belvira.leather.model.OrderItem;
import app.belvira.leather.utils.ExpandableTextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.List;

public class OrderDetailsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    List<OrderItem> items;
    /**
     * Static, so the last listener set on any OrderDetailsAdapter receives row taps from every
     * instance.
     */
    private static OrderDetailsClickListener clickListener;
    /**
     * Static; each new adapter overwrites it, and every instance's Glide calls, colors, strings
     * and dialogs use the latest value.
     */
    private static Context appContext;
    /**
     * Holds the holder bound last and is reassigned on every item-row bind.
     */
    OrderedProductViewHolder boundHolder;
    /**
     * True while the last entry of items is the blank OrderItem added by addEditRow.
     */
    private boolean isAddingRow = false;


    //constructor
    public OrderDetailsAdapter(Context context, List<OrderItem> data) {
        appContext = context;
        items = data;

    }


    private RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View cellRow = inflater.inflate(R.layout.list_row_order_details_layout, parent, false);
        return new OrderedProductViewHolder(cellRow);
    }


    public void setOnRowClickListener(OrderDetailsClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Appends to the shared list and redraws all rows, since no range is reported.
     */
    public void addItems(List<OrderItem> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }


    // 0: loading row, 1: ordered product row
    @Override
    public int getItemViewType(int position) {
        // Example: 3 entries with isAddingRow set give types 1, 1, 0.
        return isAddingRow && position == (items.size() - 1) ? 0 : 1;

    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        switch (viewType) {
            case 0:
                view = layoutInflater.inflate(R.layout.item_loading, parent, false);
                vh = new OrderLoadingViewHolder(view);
                break;
            case 1:
                vh = createItemViewHolder(parent, layoutInflater);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {


        // Fetched before the type check, so the loading row's blank OrderItem is read but not
        // shown.
        OrderItem orderItem = items.get(position);

        if (getItemViewType(position) == 1) {
            boundHolder = (OrderedProductViewHolder) holder;

            boundHolder.productNameView.setText(orderItem.getProductName());
            boundHolder.countView.setText(orderItem.getCount());
            boundHolder.explainView.setText(orderItem.getExplain());

            // Both branches are set because holders are recycled; getExplain must not return null
            // here.
            if (orderItem.getExplain().equals("")) {
                boundHolder.explainView.setVisibility(View.GONE);
            } else {
                boundHolder.explainView.setVisibility(View.VISIBLE);
            }

            // Glide shows noimageicon while loading and on error, then fits the image and rounds
            // its corners with a radius of 2 pixels.
            Glide.with(appContext)
                    .load(orderItem.getImageUrl())
                    .placeholder(R.drawable.noimageicon)
                    .error(R.drawable.noimageicon)
                    .transform(new FitCenter(), new RoundedCorners(2))
                    .into(boundHolder.productImageView);

            // show the full image when the product has one
            boundHolder.productImageView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // No dialog opens for an empty URL, even though the row then shows the
                    // placeholder image.
                    if (!orderItem.getImageUrl().equals("")) {
                        ImageDialog imageDialog = new ImageDialog(appContext);
                        imageDialog.showImage(orderItem.getImageUrl());
                    }

                }
            });


            // availability: "0" not answered yet, "1" available, "2" unavailable
            switch (orderItem.getAvailability()) {
                // Each case sets the icon, tint, label and text color together; a null code throws
                // at the switch, and any code other than 0, 1 or 2 matches no case and leaves both
                // views as last set, which on a recycled holder is the previous row's state.
                case "0":
                    boundHolder.availabilityIconView.setImageResource(R.drawable.ic_baseline_horizontal_rule_24);
                    boundHolder.availabilityIconView.setColorFilter(ContextCompat.getColor(appContext, R.color.grey_700));
                    boundHolder.availabilityView.setText(appContext.getResources().getString(R.string.not_answered_yet));
                    boundHolder.availabilityView.setTextColor(ContextCompat.getColor(appContext, R.color.grey_700));
                    break;
                case "1":
                    boundHolder.availabilityIconView.setImageResource(R.drawable.ic_check_black_24dp);
                    boundHolder.availabilityIconView.setColorFilter(ContextCompat.getColor(appContext, R.color.blue_500));
                    boundHolder.availabilityView.setText(appContext.getResources().getString(R.string.available));
                    boundHolder.availabilityView.setTextColor(ContextCompat.getColor(appContext, R.color.blue_500));
                    break;
                case "2":
                    boundHolder.availabilityIconView.setImageResource(R.drawable.ic_baseline_schedule_24);
                    boundHolder.availabilityIconView.setColorFilter(ContextCompat.getColor(appContext, R.color.red_500));
                    boundHolder.availabilityView.setText(appContext.getResources().getString(R.string.unavailable));
                    boundHolder.availabilityView.setTextColor(ContextCompat.getColor(appContext, R.color.red_500));
                    break;
            }

        }
    }


    OrderItem getItem(int position) {
        return items.get(position);
    }

    /**
     * Sets the flag, appends a blank OrderItem and notifies only the new last position, e.g. 4
     * when the list held 4 entries.
     */
    public void addEditRow() {
        isAddingRow = true;
        items.add(new OrderItem());
        notifyItemInserted(items.size() - 1);
    }

    /**
     * The position must be within items; there is no type check, so at the loading position this
     * reads the blank placeholder.
     */
    public String getParentId(int position) {
        OrderItem item = items.get(position);
        return item.getParentId();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public String getProductId(int position) {
        OrderItem item = items.get(position);
        return item.getProductId();
    }

    /**
     * Removes whatever entry is last, so call it only after addEditRow and on a non-empty list,
     * where this index would otherwise be -1.
     */
    public void removeEditRow() {
        isAddingRow = false;
        int lastItemPosition = items.size() - 1;
        if (getItem(lastItemPosition) != null) {
            items.remove(lastItemPosition);
            notifyItemRemoved(lastItemPosition);
        }
    }


    public class OrderLoadingViewHolder extends RecyclerView.ViewHolder {
        OrderLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class OrderedProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView productNameView, countView, availabilityView;
        private ExpandableTextView explainView;
        private ImageView productImageView, availabilityIconView;


        /**
         * Taps and long taps on the whole row are sent to the static listener with the holder's
         * current adapter position.
         */
        OrderedProductViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            productNameView = itemView.findViewById(R.id.ordered_product_tv);
            countView = itemView.findViewById(R.id.ordered_product_count_tv);
            productImageView = itemView.findViewById(R.id.ordered_product_img);
            availabilityView = itemView.findViewById(R.id.ordered_available_tv);
            availabilityIconView = itemView.findViewById(R.id.ordered_available_img);
            explainView = itemView.findViewById(R.id.ordered_product_explain_tv);

        }

        @Override
        public void onClick(View v) {
            clickListener.onRowClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onRowLongClick(getAdapterPosition(), v);
            // Returning true consumes the long press so it is not also delivered as a tap.
            return true;
        }

    }

    public interface OrderDetailsClickListener {
        void onRowClick(int position, View view);

        void onRowLongClick(int position, View view);
    }
}
