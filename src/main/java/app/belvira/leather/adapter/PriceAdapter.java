/*
 * Lists price entries, each showing a title, a formatted price and a unit, with an optional
 * loading placeholder at the end. addPrices appends to the list given at construction.
 * addLoadingFooter adds an empty PriceItem and sets loadingVisible so the last position is type 0,
 * and removeLoadingFooter takes it off again. Row taps and long presses go to a static listener
 * shared by every PriceAdapter.
 */
package app.belvira.leather.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.model.PriceItem;
import app.belvira.leather.utils.NumberFormatter;

import java.util.List;

public class PriceAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    public Context context;
    private List<PriceItem> prices;
    /**
     * Static: setting it on one PriceAdapter replaces it for all of them. It must be set before
     * any row is tapped.
     */
    private static PriceActionListener listener;
    /**
     * True only while the last element of prices is the placeholder added by addLoadingFooter.
     */
    private boolean loadingVisible = false;

    public PriceAdapter(Context context, List<PriceItem> items, String theme) {
        this.context = context;
        this.prices = items;
    }

    public class PriceViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView priceView;
        private TextView titleView;
        private TextView unitView;

        PriceViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.titleView = itemView.findViewById(R.id.pricelist_maintitle_row);
            this.priceView = itemView.findViewById(R.id.pricelist_price_row);
            this.unitView = itemView.findViewById(R.id.pricelist_unit_row);
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            // The position is the row's current adapter index at tap time.
            PriceAdapter.listener.onPriceClick(getAdapterPosition(), v);
        }

        @Override // android.view.View.OnLongClickListener
        public boolean onLongClick(View v) {
            PriceAdapter.listener.onPriceLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    private RecyclerView.ViewHolder createPriceViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View viewItem = inflater.inflate(R.layout.list_row_price_layout, parent, false);
        return new PriceViewHolder(viewItem);
    }

    public interface PriceActionListener {
        void onPriceClick(int i, View view);

        void onPriceLongClick(int i, View view);
    }

    public void setOnPriceActionListener(PriceActionListener priceActionListener) {
        listener = priceActionListener;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // Read before the type check, so the placeholder position is also fetched but left
        // unfilled.
        PriceItem price = this.prices.get(position);
        new DatabaseManager(this.context);
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            PriceViewHolder priceHolder = (PriceViewHolder) holder;
            priceHolder.titleView.setText(price.getTitle());
            // getPrice must hold a number once trimmed. For example, " 1250.5 " becomes 1250.5
            // before NumberFormatter turns it into display text. A null or non-numeric value
            // throws here.
            String format = NumberFormatter.format(Double.parseDouble(price.getPrice().trim()));
            priceHolder.priceView.setText(format);
            priceHolder.unitView.setText(price.getUnit());
        }
    }

    PriceItem getPrice(int position) {
        return this.prices.get(position);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<PriceItem> list = this.prices;
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    // 0 = loading footer, 1 = price row
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        // Example: loadingVisible true with 3 elements; position 2 gives 0 (footer) and positions
        // 0 and 1 give 1. With loadingVisible false, all positions give 1.
        return (!this.loadingVisible || position != this.prices.size() - 1) ? 1 : 0;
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
            View loadingView = inflater.inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(loadingView);
        }
        if (viewType != 1) {
            // Types other than 0 and 1 get no holder; getItemViewType produces only those two.
            return null;
        }
        return createPriceViewHolder(parent, inflater);
    }

    public void addPrices(List<PriceItem> priceItems) {
        // Remove a showing footer first; otherwise the new prices follow the placeholder, and the
        // last new price is laid out as the footer.
        this.prices.addAll(priceItems);
        notifyDataSetChanged();
    }

    public void addLoadingFooter() {
        this.loadingVisible = true;
        // The empty PriceItem only fills the footer position; its fields are never bound, because
        // that position is type 0.
        this.prices.add(new PriceItem());
        notifyItemInserted(this.prices.size() - 1);
    }

    public void removeLoadingFooter() {
        this.loadingVisible = false;
        // Requires a non-empty list. With no elements, lastPosition is -1 and getPrice throws.
        int lastPosition = this.prices.size() - 1;
        PriceItem priceItem = getPrice(lastPosition);
        if (priceItem != null) {
            this.prices.remove(lastPosition);
            notifyItemRemoved(lastPosition);
        }
    }
}
