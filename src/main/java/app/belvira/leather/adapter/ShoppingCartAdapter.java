/*
 * Shows the shopping cart as a RecyclerView whose last list entry is drawn as an order button, or
 * as a loading row while showLoadingItem is set. Item rows show image, title, count and
 * explanation. Their plus and minus buttons change the count in the list and in the local
 * DatabaseManager together, and their remove and edit icons start the Delete and Edit callback
 * chains through the shared animationHelper. The order button passes a copy of the list to
 * submitOrder, which posts every item with Volley. On success, it clears the stored cart, the list
 * and the badge, then opens the order list.
 */
package app.belvira.leather.adapter;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.base.MainApplication;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.fragments.OrderListFragment;
import app.belvira.leather.model.CartItem;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.ExpandableTextView;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.NotificationSender;
import app.belvira.leather.utils.UserPrefs;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShoppingCartAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Static and overwritten by each constructor, so the Delete and Edit callbacks and the order
     * request all use the context of the most recently built adapter.
     */
    static Context context;
    /**
     * When true, the last position becomes a loading row (type 0) and no order button is shown.
     */
    private boolean showLoadingItem = false;
    /**
     * Endpoint that submitOrder posts the order form to.
     */
    String addCartUrl = "https://shop.example/sample/AddShoppingCart.php";
    /**
     * Set from the first cart entry when the order button is confirmed; submitOrder's parameters
     * of the same name shadow this field and sellerId.
     */
    private String productName;
    private String sellerId;

    private UserPrefs sessionManager;
    private FragmentNavigator fragmentHelper;
    private ProgressDialog progressDialog;

    /**
     * Opened and closed around each single write by the count buttons and by DeleteYesListener,
     * instead of being held open.
     */
    DatabaseManager cartDatabase;
    /**
     * One instance serves every row's remove, edit and order buttons; each click sets the listener
     * that the next finished animation reports to.
     */
    AnimationHelper animationHelper;
    List<CartItem> products;
    /**
     * Static, so it is shared across instances; row taps call it directly, so it must be set
     * before the first tap.
     */
    private static ItemClickListener itemClickListener;
    /**
     * Called directly after a delete or a removal through the edit dialog, so it must be set
     * before either can finish.
     */
    CartChangeListener cartChangeListener;

    /**
     * Creates one DatabaseManager, ProgressDialog, UserPrefs, FragmentNavigator and
     * AnimationHelper from the given context for the adapter's lifetime.
     */
    public ShoppingCartAdapter(Context context, List<CartItem> products) {
        ShoppingCartAdapter.context = context;
        this.products = products;
        this.cartDatabase = new DatabaseManager(context);
        this.progressDialog = new ProgressDialog(context);
        this.sessionManager = new UserPrefs(context);
        this.fragmentHelper = new FragmentNavigator(context);
        this.animationHelper = new AnimationHelper(context);
    }

    private RecyclerView.ViewHolder createProductViewHolder(ViewGroup parent, LayoutInflater inflater) {
        View v = inflater.inflate(R.layout.list_row_shopping_cart_layout, parent, false);
        return new ProductViewHolder(v);
    }

    public void setItemClickListener(ItemClickListener listener) {
        itemClickListener = listener;
    }

    public void setCartChangeListener(CartChangeListener listener) {
        this.cartChangeListener = listener;
    }

    public void appendProducts(List<CartItem> newProducts) {
        products.addAll(newProducts);
        // Redraws every row rather than notifying only the inserted range.
        notifyDataSetChanged();
    }

    /**
     * Expects a copy of the list whose last entry is the button row; it removes that entry, shows
     * a progress dialog the user cannot cancel, and queues a POST. The adapter's own list is
     * emptied only after a success reply.
     */
    public void submitOrder(List<CartItem> productLists, String customerId, String sellerId, String productName) {

        // The last entry is the row of the confirm button, not a product
        productLists.remove(productLists.size() - 1);
        progressDialog.setMessage(context.getResources().getString(R.string.progress_message_editting));
        progressDialog.setCancelable(false);
        progressDialog.show();
        StringRequest stringRequest = new StringRequest(Request.Method.POST, addCartUrl, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                try {
                    JSONObject jsonresponse = new JSONObject(response);
                    // A success value other than 1 counts as failure and shows the server's
                    // "error" text; a missing key throws JSONException and ends in the generic
                    // message below.
                    boolean success = jsonresponse.getInt("success") == 1;
                    if (success) {
                        progressDialog.dismiss();
                        String orderId = jsonresponse.getString("m_order_id");

                        // Send a notification about the new order
                        String notificationContent = context.getResources().getString
                                (R.string.click_view);
                        // e.g. a first product titled "Wallet" gives "Wallet=>" followed by the
                        // new_order string.
                        String notificationTitle =
                                productName + "=>" + context.getResources().getString
                                        (R.string.new_order);
                        // The order id from the reply and the store id from UserPrefs go with the
                        // notification.
                        NotificationSender.sendAddCartNotification
                                ("cart", sessionManager.getStoreId(), orderId,
                                        notificationContent, notificationTitle,
                                        context, "");

                    } else {
                        progressDialog.dismiss();
                        String error_msg = jsonresponse.getString("error");
                        Toast.makeText(context, error_msg, Toast.LENGTH_SHORT).show();
                        // Returning here skips the clearing below, so a refused order leaves the
                        // stored cart and the list as they were.
                        return;
                    }
                } catch (JSONException e) {
                    progressDialog.dismiss();
                    Toast.makeText(context,
                            context.getResources().getString(R.string.server_catch_error),
                            Toast.LENGTH_SHORT).show();
                    return;
                }

                // Runs only after a success reply; an exception in any step stops the remaining
                // steps without a message.
                try {
                    DatabaseManager dataBase;
                    dataBase = new DatabaseManager(context);
                    dataBase.open();
                    dataBase.clearCart();

                    // Cart Item Count
                    MenuActivity.cartBadge.setText("0");
                    MenuActivity.cartBadge.setVisibility(View.GONE);

                    // Empties the adapter's own list, which the order button had sent only as a
                    // copy; this includes the button row, so no rows remain.
                    clearProducts();
                    notifyDataSetChanged();
                    // Navigate to Order Fragment
                    MenuActivity.bottomMenu.getItem(2).setChecked(true);
                    OrderListFragment cartOrderFragment = new OrderListFragment();
                    // Selecting bottom menu index 2 just before keeps the menu in step with the
                    // order list shown in nav_frame.
                    fragmentHelper.addFragmentToContainer(cartOrderFragment, R.id.nav_frame);

                } catch (Exception e) {
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Covers a network failure or a timeout after the retry; the cart is untouched, so
                // pressing the button again resends it.
                progressDialog.dismiss();
                Toast.makeText(context, context.getResources().getString(R.string.server_response_error), Toast.LENGTH_SHORT).show();
            }
        }) {
            @Override
            protected Map<String, String> getParams() {
                // Keys are indexed per item; e.g. two items give productIdLists[0],
                // productIdLists[1], countLists[0], countLists[1], explainLists[0] and
                // explainLists[1], plus customer_id and seller_id.
                Map<String, String> params = new HashMap<>();
                int i = 0;
                for (CartItem product : productLists) {

                    params.put("productIdLists[" + i + "]", product.getProductId());
                    params.put("countLists[" + i + "]", product.getCount());
                    params.put("explainLists[" + i + "]", product.getExplain());
                    i++;
                }
                // In onBindViewHolder the caller passes the store id from UserPrefs here.
                params.put("customer_id", customerId);
                params.put("seller_id", sellerId);
                return params;
            }
        };
        // 20-second timeout per attempt and one retry, with Volley's default backoff multiplier.
        stringRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Add the request to the RequestQueue
        MainApplication.getRequestQueue(context).add(stringRequest);
    }

    @Override
    public int getItemCount() {
        return (products == null) ? 0 : products.size();
    }

    public String getProductId(int position) {
        return products.get(position).getProductId();
    }

    /**
     * Also removes the button row, so getItemCount becomes 0 and nothing is drawn.
     */
    public void clearProducts() {
        products.clear();
        notifyDataSetChanged();
    }

    public String getSellerId(int position) {
        return products.get(position).getSellerId();
    }

    /**
     * notifyDataSetChanged after the removal rebinds every row, so the button listeners, which
     * hold bound positions, get the shifted ones; e.g. removing index 1 of [a, b, c, button] makes
     * c's buttons use 1.
     */
    public void removeProduct(int position) {
        products.remove(position);
        notifyItemRemoved(position);
        notifyDataSetChanged();
    }

    public interface ItemClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    /**
     * Both shown callers pass confirm as true; newCount is the badge count minus one, which can
     * fall below zero while the badge itself shows "0".
     */
    public interface CartChangeListener {
        void onCartCountChanged(boolean confirm, int newCount);
    }

    /**
     * Holds no views; the loading layout needs no binding.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        LoadingViewHolder(View itemLoadingView) {
            super(itemLoadingView);
        }
    }

    /**
     * countText and explainText are package-visible so that EditResultCallback can write edited
     * values straight into the row.
     */
    public class ProductViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener,
            View.OnLongClickListener{

        private ImageView removeImage, productImage, addCountImage, reduceCountImage, editImage;
        TextView countText;
        ExpandableTextView explainText;
        private TextView titleText;

        ProductViewHolder(View item) {
            super(item);
            item.setOnClickListener(this);
            item.setOnLongClickListener(this);
            removeImage = item.findViewById(R.id.cart_product_remove_img);
            productImage = item.findViewById(R.id.cart_product_img);
            addCountImage = item.findViewById(R.id.add_count_img);
            reduceCountImage = item.findViewById(R.id.reduce_count_img);
            titleText = item.findViewById(R.id.cart_product_title_tv);
            countText = item.findViewById(R.id.cart_product_count_tv);
            explainText = item.findViewById(R.id.cart_product_explain_tv);
            editImage = item.findViewById(R.id.edit_cart_img);
        }

        @Override
        public void onClick(View v) {
            // Uses the holder's current adapter position, unlike the row buttons, which keep the
            // position from binding.
            itemClickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            itemClickListener.onItemLongClick(getAdapterPosition(), v);
            // True consumes the long press, so onClick does not fire as well.
            return true;
        }
    }

    public class OkButtonViewHolder extends RecyclerView.ViewHolder {

        /**
         * Gets its click listener in onBindViewHolder, not here.
         */
        private Button okButton;

        public OkButtonViewHolder(View itemView) {
            super(itemView);
            okButton = itemView.findViewById(R.id.ok_cart_btn);
        }
    }

    @Override
    public int getItemViewType(int position) {
        // e.g. with 4 entries, positions 0 to 2 are items (1) and position 3 is the order button
        // (2), or the loading row (0) while showLoadingItem is set.
        if (showLoadingItem) {
            return (position == products.size() - 1 ? 0 : 1);
        } else {
            return (products.size() > 0 && position == products.size() - 1 ? 2 : 1);
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Remains null for a type outside 0, 1 and 2, which getItemViewType does not return.
        RecyclerView.ViewHolder cart_holder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        switch (viewType) {
            case 0: {
                View itemLoadingView = inflater.inflate(R.layout.item_loading, parent, false);
                cart_holder = new LoadingViewHolder(itemLoadingView);
                break;
            }
            case 1: {
                cart_holder = createProductViewHolder(parent, inflater);
                break;
            }
            case 2: {
                View ok_button_view = inflater.inflate(R.layout.shopping_cart_ok_btn_layout, parent, false);
                cart_holder = new OkButtonViewHolder(ok_button_view);
                break;
            }
        }
        return cart_holder;
    }

    /**
     * Silences lint about keeping the position parameter, which the row listeners below capture;
     * removeProduct's full refresh rebinds them with new positions.
     */
    @SuppressLint("RecyclerView")
    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // Read before the type check; for the button row this is the placeholder entry, and it is
        // not used.
        final CartItem product = products.get(position);
        int viewType = getItemViewType(position);
        switch (viewType) {
            case 1: {
                ProductViewHolder cart_holder = (ProductViewHolder) holder;
                Glide.with(context).load(product.getImageUrl())
                        .placeholder(R.drawable.noimageicon)
                        .error(R.drawable.noimageicon)
                        .transform(new FitCenter(), new RoundedCorners(2))
                        .into(cart_holder.productImage);
                cart_holder.titleText.setText(product.getTitle());
                cart_holder.countText.setText(product.getCount());
                // The literal text "null" is treated like empty. Both branches set visibility
                // because a recycled holder keeps the previous row's state.
                if (product.getExplain().equals("") || product.getExplain().equals("null")) {
                    cart_holder.explainText.setText("");
                    cart_holder.explainText.setVisibility(View.GONE);
                } else {
                    cart_holder.explainText.setText(product.getExplain());
                    cart_holder.explainText.setVisibility(View.VISIBLE);
                }
                // A fresh listener on each bind carries this product and position and replaces
                // whatever a recycled holder had.
                cart_holder.removeImage.setOnClickListener(new DeleteClickListener(this,product,position));

                final ProductViewHolder cartData = cart_holder;
                cart_holder.addCountImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The count is stored as text and parsed on every tap; e.g. "2" becomes 3.
                        // notifyItemChanged rebinds from the updated item, and the direct setText
                        // shows the new value at once.
                        int count = Integer.parseInt(product.getCount());
                        count++;
                        product.setCount(String.valueOf(count));
                        notifyItemChanged(position);
                        cartData.countText.setText(String.valueOf(count));

                        // The shown count has already changed before this write by cart id, and an
                        // exception from it is not reported.
                        cartDatabase.open();
                        try {
                            cartDatabase.updateCart(product.getCartId(),
                                    String.valueOf(count),product.getExplain());
                        } catch (Exception e) {
                        }
                        cartDatabase.close();
                    }
                });
                cart_holder.reduceCountImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        int count = Integer.parseInt(product.getCount());
                        count--;
                        // Floor of 1: "1" would drop to 0 and is put back to 1, so the minus
                        // button never removes an item; e.g. "3" becomes 2.
                        if (count == 0) count = 1;
                        product.setCount(String.valueOf(count));
                        notifyItemChanged(position);
                        cartData.countText.setText(String.valueOf(count));
                        cartDatabase.open();
                        try {
                            cartDatabase.updateCart(product.getCartId(),
                                    String.valueOf(count),product.getExplain());
                        } catch (Exception e) {
                        }
                        cartDatabase.close();
                    }
                });
                // cartData is passed so that EditResultCallback can update this row's views
                // directly.
                cart_holder.editImage.setOnClickListener(new EditClickListener(this,product,cartData,position));
                break;
            }
            case 2: {
                // This row's list entry is not an order item; submitOrder drops it from the copy
                // it receives.
                OkButtonViewHolder holder_button = (OkButtonViewHolder) holder;
                holder_button.okButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // animationHelper is shared with the delete and edit icons. setListener
                        // replaces whatever listener an earlier click set.
                        animationHelper.playAnimation(v, "click");
                        animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                            @Override
                            public void onAnimationFinished(boolean confirm) {
                                if (confirm) {
                                    // The seller and the product name for the request and the
                                    // notification come from the first entry only.
                                    sellerId = products.get(0).getSellerId();
                                    productName = products.get(0).getTitle();
                                    // A copy is passed, so dropping the last entry inside
                                    // submitOrder leaves this adapter's list whole for a resend.
                                    submitOrder(new ArrayList<>(products), sessionManager.getStoreId(), sellerId, productName);
                                }
                            }
                        });
                    }
                });
                break;
            }
        }
    }
}
