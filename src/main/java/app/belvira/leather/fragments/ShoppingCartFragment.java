/*
 * Shows the cart of the store id kept in UserPrefs. Rows for that buyer are read from the local
 * database into CartItem objects and handed to ShoppingCartAdapter, while a count badge and an
 * empty-state view are kept in step. Pull-to-refresh clears the adapter and loads again the same
 * way. Tapping a row opens ProductDetailFragment for that product and seller, and the orders and
 * invoices rows open their own fragments after a click animation. The adapter reports count
 * changes back through a listener, so the badge and the empty view update without a reload.
 */
package app.belvira.leather.fragments;

import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.adapter.ShoppingCartAdapter;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.model.CartItem;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.UserPrefs;

import java.util.ArrayList;

public class ShoppingCartFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    private TextView cartCountText;
    private SwipeRefreshLayout swipeRefresh;
    private RecyclerView cartList;
    private View emptyLayout;
    private LinearLayout myOrdersLayout;
    private LinearLayout invoiceLayout;

    /**
     * Rebuilt on each load. It holds one CartItem per row, plus a trailing blank item when there
     * are rows.
     */
    private ArrayList<CartItem> cartItems;

    private ShoppingCartAdapter cartAdapter;
    private FragmentNavigator navigationHelper;
    private DatabaseManager database;
    private UserPrefs userPreferences;

    /**
     * Cursor columns 0–7 map in order to cart id, product id, title, image URL, count, explanation,
     * seller id and seller name. Exceptions are swallowed.
     */
    private void loadCartItems() {
        database.open();
        // A new list on every call; onRefresh clears the adapter before calling this.
        cartItems = new ArrayList<>();

        try {
            // The buyer key is the stored store id.
            String buyerId = userPreferences.getStoreId();
            CartItem tempItem;

            Cursor cursor = database.getCartItemsByBuyer(buyerId);
            if (cursor.getCount() > 0) {
                // The badge counts only real rows; for example, 3 rows show "3" while the adapter
                // receives 4 items, including the trailing blank one.
                cartCountText.setText(String.valueOf(cursor.getCount()));
                cartCountText.setVisibility(View.VISIBLE);

                cursor.moveToFirst();
                int index = 0;
                while (!cursor.isAfterLast()) {
                    String cartId = cursor.getString(0);
                    String productId = cursor.getString(1);
                    String title = cursor.getString(2);
                    String imageUrl = cursor.getString(3);
                    String count = cursor.getString(4);
                    String explain = cursor.getString(5);
                    String sellerId = cursor.getString(6);
                    String sellerName = cursor.getString(7);

                    tempItem = new CartItem(cartId, productId, title,
                            imageUrl, count, explain, sellerId, sellerName);
                    cartItems.add(index, tempItem);
                    index++;
                    cursor.moveToNext();
                }

                // A no-argument CartItem is added after the real rows only when at least one row
                // exists. An empty cart leaves the list empty, so the adapter check below can see
                // zero items.
                tempItem = new CartItem();
                cartItems.add(tempItem);

                cursor.moveToNext();
            } else {
                // An empty cart resets the badge text and hides the badge.
                cartCountText.setText("0");
                cartCountText.setVisibility(View.GONE);
            }

            cursor.close();
            database.close();

            cartAdapter.appendProducts(cartItems);
            // Stops the spinner that a pull-to-refresh started.
            swipeRefresh.setRefreshing(false);

            // The empty state is decided from the adapter's count, not from cartItems.
            if (cartAdapter.getItemCount() < 1) {
                emptyLayout.setVisibility(View.VISIBLE);
            } else {
                emptyLayout.setVisibility(View.GONE);
            }
        } catch (Exception ex) {
            // ignored
        }
    }

    /**
     * Builds a fresh empty adapter and its two listeners. It must run before loadCartItems, which
     * fills this adapter.
     */
    private void setupCartList() {
        cartAdapter = new ShoppingCartAdapter(getContext(), new ArrayList<>());
        cartAdapter.setItemClickListener(new ShoppingCartAdapter.ItemClickListener() {
            @Override
            public void onItemClick(int position, View view) {
                // Checks whichever fragment currently fills nav_frame, to choose between replacing
                // it and adding on top.
                Fragment fragment = ((FragmentActivity) getContext()).getSupportFragmentManager().findFragmentById(R.id.nav_frame);

                Fragment newFragment = new ProductDetailFragment();

                Bundle bundle = new Bundle();

                // Product and seller ids are taken from the adapter by position and passed as
                // arguments, along with the target frame id and a section tag.
                String productCopyId = cartAdapter.getProductId(position);
                String storeId = cartAdapter.getSellerId(position);
                bundle.putString("view_product_copy_id", productCopyId);
                bundle.putString("view_store_id", storeId);
                bundle.putInt("frame", R.id.nav_frame);
                bundle.putString("section", "product_detail");
                newFragment.setArguments(bundle);

                // A product detail screen already on top is replaced, so detail screens do not
                // stack; from any other screen the detail is added over it.
                if (fragment instanceof ProductDetailFragment) {
                    navigationHelper.replaceFragment(newFragment);
                } else {
                    navigationHelper.addFragmentToContainer(newFragment, R.id.nav_frame);
                }
            }

            @Override
            public void onItemLongClick(int position, View view) {
            }
        });

        cartAdapter.setCartChangeListener(new ShoppingCartAdapter.CartChangeListener() {
            @Override
            public void onCartCountChanged(boolean updated, int currentCount) {
                // Acts only when the adapter reports an update. A count of zero or less clears the
                // adapter and shows the empty layout, while the badge still shows the number it
                // was given.
                if (updated) {
                    cartCountText.setText(String.valueOf(currentCount));

                    if (currentCount <= 0) {
                        cartAdapter.clearProducts();
                        emptyLayout.setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        RecyclerView.LayoutManager layoutManager = new LinearLayoutManager(getContext().getApplicationContext(), LinearLayoutManager.VERTICAL, false);

        cartList.setLayoutManager(layoutManager);
        cartList.setItemAnimator(new DefaultItemAnimator());
        cartList.setAdapter(cartAdapter);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_shopping_cart, container, false);

        cartCountText = rootView.findViewById(R.id.cart_count_tv);
        swipeRefresh = rootView.findViewById(R.id.swipeRefresh);
        cartList = rootView.findViewById(R.id.cart_list_rv);
        emptyLayout = rootView.findViewById(R.id.nothing_layout);

        myOrdersLayout = rootView.findViewById(R.id.my_orders_ll);
        invoiceLayout = rootView.findViewById(R.id.invoice_ll);

        cartItems = new ArrayList<>();

        navigationHelper = new FragmentNavigator(getContext());
        database = new DatabaseManager(getContext());
        userPreferences = new UserPrefs(getContext());

        swipeRefresh.setOnRefreshListener(this);
        cartList.setHasFixedSize(true);

        // Set on click listener for myOrdersLayout
        myOrdersLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Run click animation
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(v, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean animationFinished) {
                        // Navigation waits until the click animation reports that it finished.
                        if (animationFinished) {
                            OrderListFragment ordersFragment = new OrderListFragment();
                            navigationHelper.addFragmentToContainer(ordersFragment, R.id.nav_frame);
                        }
                    }
                });
            }
        });

        // Set on click listener for invoiceLayout
        invoiceLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Run click animation
                AnimationHelper animationHelper = new AnimationHelper(getContext());
                animationHelper.playAnimation(v, "click");
                animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                    @Override
                    public void onAnimationFinished(boolean animationFinished) {
                        if (animationFinished) {
                            navigationHelper.addFragmentToContainer(new InvoicesFragment(), R.id.nav_frame);
                        }
                    }
                });
            }
        });

        // setupCartList must run first so that loadCartItems has an adapter to fill.
        setupCartList();
        loadCartItems();

        ((MenuActivity) getActivity()).setBackPressHandler(null);

        return rootView;
    }

    @Override
    public void onRefresh() {
        // Cleared first so that the reload starts from an empty adapter.
        cartAdapter.clearProducts();
        loadCartItems();
    }
}
