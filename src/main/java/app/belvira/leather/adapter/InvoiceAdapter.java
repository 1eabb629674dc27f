/*
 * Shows a list of Delivery entries as invoice rows in a RecyclerView, with an optional loading row
 * at the end. The caller owns the list passed in, and addItems, clearItems, addEditRow and
 * removeEditRow change that same list and then notify the RecyclerView. The isAddingRow flag is
 * set by addEditRow and cleared by removeEditRow, and while it is set getItemViewType treats the
 * last entry as the loading row. onBindViewHolder fills only invoice rows. Tapping a row's view
 * button opens a CategoryFragment that carries that invoice's values, and row taps and long taps
 * go to the registered InvoiceClickListener.
 */
package app.belvira.leather.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.fragments.CategoryFragment;
import app.belvira.leather.model.Delivery;
import app.belvira.leather.utils.FragmentNavigator;

import java.util.List;

public class InvoiceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing list shared with the caller by reference; getItemCount reports zero when it is null,
     * but the methods that change it need it non-null.
     */
    List<Delivery> items;
    /**
     * Static, so setting a listener on one adapter replaces it for every InvoiceAdapter;
     * setOnRowClickListener must be called before rows are tapped.
     */
    private static InvoiceClickListener clickListener;
    private FragmentNavigator navigator;
    /**
     * True while the last entry of items is the placeholder added by addEditRow.
     */
    private boolean isAddingRow = false;

    //constructor
    public InvoiceAdapter(Context context, List<Delivery> data, String customerCode) {
        items = data;
        navigator = new FragmentNavigator(context);
    }


    private RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View cellRow = inflater.inflate(R.layout.list_row_invoice_layout, parent, false);
        return new InvoiceViewHolder(cellRow);
    }


    public void setOnRowClickListener(InvoiceClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Appends to the shared list and redraws every row, since notifyDataSetChanged reports no
     * position range.
     */
    public void addItems(List<Delivery> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }


    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    // 0: loading row, 1: invoice row
    @Override
    public int getItemViewType(int position) {
        // Example: with 5 entries and isAddingRow set, position 4 gives 0 (loading row) and
        // positions 0 to 3 give 1.
        return isAddingRow && position == (items.size() - 1) ? 0 : 1;
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Any other view type would leave vh null, but getItemViewType only returns 0 or 1.
        switch (viewType) {
            case 0:
                view = layoutInflater.inflate(R.layout.item_loading, parent, false);
                vh = new InvoiceLoadingViewHolder(view);
                break;
            case 1:
                vh = createItemViewHolder(parent, layoutInflater);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {


        // The entry is fetched for every position, including the loading row, whose placeholder is
        // then left unbound.
        Delivery item = items.get(position);

        if (getItemViewType(position) == 1) {
            InvoiceViewHolder itemHolder = (InvoiceViewHolder) holder;

            // The address is shown with a # prefix in the order-id view and the id with one in the
            // invoice-id view; the name and phone fill the date and count views.
            String orderID = "#" + item.getAddress();
            String invoiceID = "#" + item.getId();

            itemHolder.orderIdView.setText(orderID);
            itemHolder.invoiceIdView.setText(invoiceID);
            itemHolder.dateView.setText(item.getName());
            itemHolder.countView.setText(item.getPhone());

            // A new listener is set on each bind so that a recycled holder opens the invoice it
            // shows now, not an earlier one.
            itemHolder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Fragment fragment = new CategoryFragment();
                    Bundle arguments = new Bundle();
                    // The bundle carries the raw values, without the # prefix added for display.
                    arguments.putString("invoice_id", item.getId());
                    arguments.putString("order_id", item.getAddress());
                    arguments.putString("invoice_date", item.getName());
                    arguments.putString("invoice_count", item.getPhone());

                    fragment.setArguments(arguments);
                    // The fragment is added to the nav_frame container through the navigator built
                    // from the constructor's context.
                    navigator.addFragmentToContainer(fragment, R.id.nav_frame);
                }
            });
        }
    }


    Delivery getItem(int position) {
        return items.get(position);
    }

    /**
     * Appends an empty Delivery as the loading placeholder and notifies only the new last
     * position, e.g. position 5 when the list held 5 entries.
     */
    public void addEditRow() {
        isAddingRow = true;
        items.add(new Delivery());
        notifyItemInserted(items.size() - 1);
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    public void removeEditRow() {
        isAddingRow = false;
        // Removes whatever entry is last, so call it only after addEditRow and on a non-empty
        // list; on an empty list this index would be -1.
        int lastItemPosition = items.size() - 1;
        if (getItem(lastItemPosition) != null) {
            items.remove(lastItemPosition);
            notifyItemRemoved(lastItemPosition);
        }
    }


    public class InvoiceLoadingViewHolder extends RecyclerView.ViewHolder {
        InvoiceLoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class InvoiceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView orderIdView, invoiceIdView, dateView, countView;
        private Button viewButton;

        /**
         * The whole row reports taps and long taps to the static listener with the holder's
         * current adapter position.
         */
        InvoiceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            orderIdView = itemView.findViewById(R.id.invoice_order_id_tv_row);
            invoiceIdView = itemView.findViewById(R.id.invoice_id_tv_row);
            dateView = itemView.findViewById(R.id.invoice_date_tv_row);
            countView = itemView.findViewById(R.id.invoice_count_tv_row);
            viewButton = itemView.findViewById(R.id.invoice_view_btn_row);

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

    public interface InvoiceClickListener {
        void onRowClick(int position, View view);

        void onRowLongClick(int position, View view);
    }
}
