/*
 * Lists the lines of one invoice followed by a totals row in a RecyclerView, using a single
 * List<Object> that holds InvoiceItem entries with an InvoiceSummary as its last entry.
 * getItemViewType picks each row's kind from the isAddingRow flag and the position,
 * onCreateViewHolder inflates the matching layout, and onBindViewHolder casts the entry to the
 * type that kind expects. Prices and totals are parsed from strings and shown through
 * NumberFormatter with the toman suffix. addEditRow and removeEditRow append and remove a loading
 * placeholder at the end, and no totals row is shown while it is present. Taps and long taps on
 * item rows go to this adapter's InvoiceDetailClickListener.
 */
package app.belvira.leather.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.model.InvoiceItem;
import app.belvira.leather.model.InvoiceSummary;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.ExpandableTextView;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.NumberFormatter;
import app.belvira.leather.utils.UserPrefs;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.List;

public class InvoiceDetailAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Mixed list owned by the caller: InvoiceItem for item rows, InvoiceSummary as the last entry,
     * and a blank InvoiceItem while a loading row is shown.
     */
    List<Object> items;
    private InvoiceDetailClickListener clickListener;
    /**
     * Used for Glide requests and for reading the toman string during binding.
     */
    private Context appContext;
    /**
     * True while the last entry is the blank placeholder added by addEditRow.
     */
    private boolean isAddingRow = false;


    //constructor
    public InvoiceDetailAdapter(Context context, List<Object> data) {
        appContext = context;
        items = data;
        new DatabaseManager(context);
        new ProgressDialog(context);
        new UserPrefs(context);
        new FragmentNavigator(context);
        new AnimationHelper(context);

    }


    private RecyclerView.ViewHolder createItemViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View cellRow = inflater.inflate(R.layout.list_row_invoice_detail_layout, parent, false);
        return new InvoiceDetailViewHolder(cellRow);
    }


    /**
     * The listener is kept per adapter, so this replaces the listener of this instance only.
     */
    public void setOnRowClickListener(InvoiceDetailClickListener listener) {
        this.clickListener = listener;
    }

    /**
     * Appended data should keep an InvoiceSummary last, since without a loading row
     * getItemViewType treats the final entry of a non-empty list as the totals row.
     */
    public void addItems(List<Object> data) {
        items.addAll(data);
        notifyDataSetChanged();
    }



    @Override
    public int getItemCount() {
        return items == null ? 0 : items.size();
    }

    // 0: loading row, 1: invoice item row, 2: invoice totals row
    @Override
    public int getItemViewType(int position) {
        // While loading, the last entry is the loading row and no totals row is shown; e.g. with 4
        // entries, positions 0 to 2 are items and 3 is loading.
        if (isAddingRow) {
            return (position == items.size() - 1) ? 0 : 1;
        } else {
            // the last entry holds the invoice totals
            if (items.size() > 0) {
                // Example: 4 entries and no loading row give types 1, 1, 1, 2.
                return position == items.size() - 1 ? 2 : 1;
            }
            // Only reached for an empty list, for which getItemCount is zero and no positions are
            // requested.
            return 1;
        }
    }


    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view;
        RecyclerView.ViewHolder vh = null;
        LayoutInflater layoutInflater = LayoutInflater.from(parent.getContext());

        // Each view type maps to its own holder class, which onBindViewHolder relies on when it
        // casts.
        switch (viewType) {
            case 0:
                view = layoutInflater.inflate(R.layout.item_loading, parent, false);
                vh = new LoadingViewHolder(view);
                break;
            case 1:
                vh = createItemViewHolder(parent, layoutInflater);
                break;
            case 2:
                view = layoutInflater.inflate(R.layout.total_invoice_layout, parent, false);
                vh = new TotalViewHolder(view);
                break;
        }
        return vh;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // Type 0 matches no case, so the loading row stays as inflated.
        int viewType = getItemViewType(position);

        switch (viewType) {
            case 1:
                InvoiceDetailViewHolder invoiceHolder = (InvoiceDetailViewHolder) holder;
                // Throws ClassCastException if an item row's entry is not an InvoiceItem.
                InvoiceItem invoiceItem = (InvoiceItem) items.get(position);

                // Glide shows the noimageicon drawable while loading and on failure, then fits the
                // image and rounds its corners with a radius of 2 pixels.
                Glide.with(appContext)
                        .load(invoiceItem.getImageUrl())
                        .placeholder(R.drawable.noimageicon)
                        .error(R.drawable.noimageicon)
                        .transform(new FitCenter(), new RoundedCorners(2))
                        .into(invoiceHolder.productImageView);
                invoiceHolder.titleView.setText(invoiceItem.getTitle());
                invoiceHolder.quantityView.setText(invoiceItem.getQuantity());
                invoiceHolder.explainView.setText(invoiceItem.getExplanation());

                // Both branches are needed because holders are recycled; without the VISIBLE
                // branch a row could stay hidden after it once showed an item with no explanation.
                if (invoiceItem.getExplanation().equals("")) {
                    invoiceHolder.explainView.setVisibility(View.GONE);
                } else {
                    invoiceHolder.explainView.setVisibility(View.VISIBLE);
                }

                // Price and total strings must be numbers once trimmed, or Double.parseDouble
                // throws NumberFormatException; e.g. " 1500 " is parsed as 1500.0, then formatted
                // and given the toman suffix.
                invoiceHolder.priceView.setText(NumberFormatter.format(Double.parseDouble(invoiceItem.getPrice().trim())) + " " + appContext
                        .getResources().getString(R.string.toman));
                invoiceHolder.totalView.setText(NumberFormatter.format(Double.parseDouble(invoiceItem.getTotal().trim())) + " " + appContext
                        .getResources().getString(R.string.toman));

                break;
            case 2:
                TotalViewHolder totalHolder = (TotalViewHolder) holder;
                // The totals row expects an InvoiceSummary, and its subtotal, discount and final
                // amount go through the same parse, format and suffix steps as item prices.
                InvoiceSummary invoiceSummary = (InvoiceSummary) items.get(position);

                totalHolder.subtotalView.setText(NumberFormatter.format(Double.parseDouble(invoiceSummary.getSubtotal().trim())) + " " + appContext
                        .getResources().getString(R.string.toman));

                totalHolder.discountView.setText(NumberFormatter.format(Double.parseDouble(invoiceSummary.getDiscount().trim())) + " " + appContext
                        .getResources().getString(R.string.toman));

                totalHolder.finalAmountView.setText(NumberFormatter.format(Double.parseDouble(invoiceSummary.getFinalAmount().trim())) + " " + appContext
                        .getResources().getString(R.string.toman));

                break;
        }
    }


    Object getItem(int position) {
        return items.get(position);
    }

    public void addEditRow() {
        // The flag is set before notifying so that the new last position is reported as a loading
        // row.
        isAddingRow = true;
        items.add(new InvoiceItem());
        notifyItemInserted(items.size() - 1);
    }

    /**
     * Valid only for positions that hold an InvoiceItem; the totals entry would fail the cast.
     */
    public String getProductId(int position) {
        InvoiceItem item = (InvoiceItem) items.get(position);
        return item.getProductId();
    }

    public void clearItems() {
        items.clear();
        notifyDataSetChanged();
    }

    /**
     * Clears the flag before removing, so afterwards the new last entry is bound as the totals row
     * and must be an InvoiceSummary.
     */
    public void removeEditRow() {
        isAddingRow = false;
        int lastItemPosition = items.size() - 1;
        if (getItem(lastItemPosition) != null) {
            items.remove(lastItemPosition);
            notifyItemRemoved(lastItemPosition);
        }
    }


    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }

    public class InvoiceDetailViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {

        private TextView titleView;
        private TextView priceView;
        private TextView quantityView;
        private TextView totalView;
        private ExpandableTextView explainView;
        private ImageView productImageView;

        /**
         * Taps and long taps on the whole row are forwarded to this adapter's listener with the
         * holder's current adapter position.
         */
        InvoiceDetailViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);

            productImageView = itemView.findViewById(R.id.invoice_product_img_row);
            titleView = itemView.findViewById(R.id.invoice_product_title_tv_row);
            priceView = itemView.findViewById(R.id.invoice_price_tv_row);
            quantityView = itemView.findViewById(R.id.invoice_qty_tv_row);
            totalView = itemView.findViewById(R.id.invoice_total_tv_row);
            explainView = itemView.findViewById(R.id.invoice_explain_etv);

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


    /**
     * Holder for the final totals row; it registers no click listeners, so taps on it reach no
     * listener.
     */
    public class TotalViewHolder extends RecyclerView.ViewHolder {
        private TextView subtotalView;
        private TextView discountView;
        private TextView finalAmountView;

        public TotalViewHolder(View cellRow) {
            super(cellRow);
            subtotalView = cellRow.findViewById(R.id.total_invoice_subtotal_tv_row);
            discountView = cellRow.findViewById(R.id.total_invoice_discount_tv_row);
            finalAmountView = cellRow.findViewById(R.id.total_invoice_final_amount_tv_row);
        }
    }

    public interface InvoiceDetailClickListener {
        void onRowClick(int position, View view);

        void onRowLongClick(int position, View view);
    }

}
