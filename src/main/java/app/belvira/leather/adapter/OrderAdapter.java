/*
 * Shows a list of orders in a RecyclerView, with an optional loading placeholder row at the end
 * while more orders are fetched. The list given to the constructor is the adapter's data:
 * addOrders and clear change it in place and refresh, while addLoadingFooter appends an empty
 * OrderItem2 and sets loadingVisible so getItemViewType reports the last position as type 0.
 * onCreateViewHolder inflates either the loading layout or an order row, and onBindViewHolder
 * fills order rows with id, date, count and a status label. Row taps go to a static listener
 * shared by all instances, and each row's view button opens YourOrderFragment with the order's
 * fields as arguments.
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
import app.belvira.leather.fragments.YourOrderFragment;
import app.belvira.leather.model.OrderItem2;
import app.belvira.leather.utils.FragmentNavigator;

import java.util.List;

public class OrderAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private FragmentNavigator navigator;
    /**
     * Static, so every OrderAdapter uses the context from the most recent constructor call when
     * looking up status strings.
     */
    private static Context context;
    List<OrderItem2> orders;
    /**
     * Static: setting it on any instance replaces it for all OrderAdapters. It must be set before
     * a row is tapped, because the row handlers call it directly.
     */
    private static OrderActionListener listener;
    /**
     * True from addLoadingFooter until removeLoadingFooter; while true, the last list element is a
     * placeholder and not a real order.
     */
    private boolean loadingVisible = false;

    public OrderAdapter(Context context, List<OrderItem2> items, String theme) {
        OrderAdapter.context = context;
        this.orders = items;
        this.navigator = new FragmentNavigator(context);
    }

    public class OrderViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private Button viewButton;
        private TextView orderCountText;
        private TextView orderDateText;
        private TextView orderIdText;
        private TextView orderStatusText;

        OrderViewHolder(View itemView) {
            super(itemView);
            itemView.setOnClickListener(this);
            itemView.setOnLongClickListener(this);
            this.orderIdText = itemView.findViewById(R.id.order_id_tv);
            this.orderDateText = itemView.findViewById(R.id.order_date_tv);
            this.orderStatusText = itemView.findViewById(R.id.order_status_tv);
            this.orderCountText = itemView.findViewById(R.id.order_count_tv);
            this.viewButton = itemView.findViewById(R.id.order_view_btn);
        }

        @Override // android.view.View.OnClickListener
        public void onClick(View v) {
            // getAdapterPosition gives the row's current index, which can differ from the position
            // it was bound at after inserts or removals.
            OrderAdapter.listener.onOrderClick(getAdapterPosition(), v);
        }

        @Override // android.view.View.OnLongClickListener
        public boolean onLongClick(View v) {
            OrderAdapter.listener.onOrderLongClick(getAdapterPosition(), v);
            // Returning true consumes the long press, so the click handler does not also fire.
            return true;
        }
    }

    private RecyclerView.ViewHolder createOrderViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View viewItem = inflater.inflate(R.layout.list_row_order_layout, parent, false);
        return new OrderViewHolder(viewItem);
    }

    public interface OrderActionListener {
        void onOrderClick(int i, View view);

        void onOrderLongClick(int i, View view);
    }

    public void setOnOrderActionListener(OrderActionListener orderActionListener) {
        listener = orderActionListener;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
        // The item is read before the type check, so placeholder positions also read from the
        // list, but only type 1 rows are filled.
        final OrderItem2 order = this.orders.get(position);
        int viewType = getItemViewType(position);
        if (viewType == 1) {
            OrderViewHolder orderHolder = (OrderViewHolder) holder;
            // An order id of "42" is shown as "#42".
            String orderIdText = "#" + order.getId();
            orderHolder.orderIdText.setText(orderIdText);
            orderHolder.orderDateText.setText(order.getDate());
            orderHolder.orderCountText.setText(order.getCount());
            String statusText = "";
            String status = order.getStatus();
            // getStatus() must not be null. Any status other than "0" or "1" leaves the status text
            // empty.
            if (status.equals("0")) {
                statusText = context.getResources().getString(R.string.waiting_answer);
            } else if (status.equals("1")) {
                statusText = context.getResources().getString(R.string.is_replied);
            }
            orderHolder.orderStatusText.setText(statusText);
            // A new listener is set on every bind and replaces the one from the order this row
            // showed before. The captured final order is what the fragment receives.
            orderHolder.viewButton.setOnClickListener(new View.OnClickListener() {
                @Override // android.view.View.OnClickListener
                public void onClick(View v) {
                    Fragment yourOrderFragment = new YourOrderFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("order_id", order.getId());
                    bundle.putString("order_date", order.getDate());
                    bundle.putString("order_status", order.getStatus());
                    bundle.putString("order_count", order.getCount());
                    yourOrderFragment.setArguments(bundle);
                    // The navigator adds the fragment into the nav_frame container, with the four
                    // order fields in its arguments bundle.
                    OrderAdapter.this.navigator.addFragmentToContainer(yourOrderFragment, R.id.nav_frame);
                }
            });
        }
    }

    OrderItem2 getOrder(int position) {
        return this.orders.get(position);
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemCount() {
        List<OrderItem2> list = this.orders;
        // A null list gives zero rows instead of throwing.
        if (list == null) {
            return 0;
        }
        return list.size();
    }

    // 0 = loading footer, 1 = order row
    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public int getItemViewType(int position) {
        // Example: loadingVisible true and 5 elements (4 orders plus the placeholder); position 4
        // gives 0 and position 3 gives 1. With loadingVisible false, every position gives 1.
        return (!this.loadingVisible || position != this.orders.size() - 1) ? 1 : 0;
    }

    @Override // androidx.recyclerview.widget.RecyclerView.Adapter
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        if (viewType == 0) {
            View loadingView = inflater.inflate(R.layout.item_loading, parent, false);
            return new LoadingViewHolder(loadingView);
        }
        // getItemViewType only returns 0 or 1, so the null return is reached only for other values
        // passed in.
        if (viewType != 1) {
            return null;
        }
        return createOrderViewHolder(parent, inflater);
    }

    public void addOrders(List<OrderItem2> orderItems) {
        // Appends to the caller's list. If a footer is showing, call removeLoadingFooter first;
        // otherwise the new orders land after the placeholder and the last of them is treated as
        // the footer.
        this.orders.addAll(orderItems);
        notifyDataSetChanged();
    }

    public void clear() {
        // Empties the caller's list as well; loadingVisible is left unchanged.
        this.orders.clear();
        notifyDataSetChanged();
    }

    public void addLoadingFooter() {
        this.loadingVisible = true;
        // The placeholder is an empty OrderItem2, and notifyItemInserted refreshes only that final
        // row.
        this.orders.add(new OrderItem2());
        notifyItemInserted(this.orders.size() - 1);
    }

    public void removeLoadingFooter() {
        this.loadingVisible = false;
        // Precondition: the list is non-empty, normally because addLoadingFooter ran. On an empty
        // list lastPosition is -1 and get throws.
        int lastPosition = this.orders.size() - 1;
        // The last element is removed whenever it is non-null, which holds for the placeholder
        // added by addLoadingFooter.
        if (getOrder(lastPosition) != null) {
            this.orders.remove(lastPosition);
            notifyItemRemoved(lastPosition);
        }
    }

    public class LoadingViewHolder extends RecyclerView.ViewHolder {
        LoadingViewHolder(View itemView) {
            super(itemView);
        }
    }
}
