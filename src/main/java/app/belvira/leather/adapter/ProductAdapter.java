/*
 * Shows a list of OrderDetails rows in a RecyclerView, using a list, grid or slide layout picked
 * by the layoutType string, plus an optional trailing loading row while more items are fetched.
 * Binding a row fills its text, image and video icon from the product's getters. It then queries
 * the cart database to decide whether the add control or the edit control is visible. Tapping
 * either control plays a click animation, reopens the database, and shows a CartDialog. A
 * confirmed change flips the two controls and moves the MenuActivity cart badge up or down by one.
 * Row taps go to one static ItemClickListener, and addLoadingItem and removeLoadingItem must be
 * called in pairs so the placeholder stays last.
 */
package app.belvira.leather.adapter;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import app.belvira.leather.R;
import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.dialog.CartDialog;
import app.belvira.leather.fragments.VideoFragment;
import app.belvira.leather.model.OrderDetails;
import app.belvira.leather.utils.AnimationHelper;
import app.belvira.leather.utils.FragmentNavigator;
import app.belvira.leather.utils.NumberFormatter;
import app.belvira.leather.utils.UserPrefs;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.resource.bitmap.FitCenter;
import com.bumptech.glide.load.resource.bitmap.RoundedCorners;

import java.util.ArrayList;
import java.util.List;

/**
 * Each bind case opens and closes the cart database itself, so no connection is held between
 * calls.
 */
public class ProductAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * The list is kept by reference, so addProducts, addLoadingItem, removeLoadingItem and clear
     * change the caller's list as well.
     */
    List<OrderDetails> products;
    /**
     * Static, so every instance shares it: each constructor overwrites it, and Glide loads,
     * dialogs and toasts in all adapters use the context of the most recently built adapter.
     */
    public static Context context;
    FragmentNavigator fragmentNavigator;
    private DatabaseManager cartDatabase;
    AnimationHelper animationHelper;
    /**
     * Static and shared by all instances; the holders call it without a null check, so it must be
     * set before any row can be tapped.
     */
    private static ItemClickListener clickListener;
    /**
     * "grid" gives view type 2, "slide" gives 3, and any other value gives the list type 1; equals
     * is called on it, so it must not be null.
     */
    private String layoutType;
    private UserPrefs userSession;
    /**
     * True from addLoadingItem until removeLoadingItem; while it is set, the last position is
     * treated as the loading row.
     */
    private boolean addingItem = false;
    /**
     * Highest position already animated; -1 means none, so the first bind at position 0 animates.
     */
    private int lastAnimatedPosition = -1;

    /**
     * Both methods receive the holder's getAdapterPosition() and the row view that was touched.
     */
    public interface ItemClickListener {
        void onItemClick(int position, View v);

        void onItemLongClick(int position, View v);
    }

    /**
     * containerId and source are not read here; the helpers below are built from the same context
     * that is stored in the static field.
     */
    public ProductAdapter(Context context, List<OrderDetails> products, int containerId, String source, String layoutType) {
        ProductAdapter.context = context;
        this.products = products;
        this.layoutType = layoutType;
        fragmentNavigator = new FragmentNavigator(context);
        cartDatabase = new DatabaseManager(context);
        userSession = new UserPrefs(context);
        animationHelper = new AnimationHelper(context);
    }

    /**
     * Used by onCreateViewHolder for type 1 and for any unknown type.
     */
    private RecyclerView.ViewHolder createListHolder(ViewGroup parent, LayoutInflater inflater) {
        View view = inflater.inflate(R.layout.list_row_product_layout, parent, false);
        return new ListViewHolder(view);
    }

    /**
     * Only positions beyond the farthest one animated so far play the animation. For example,
     * binding 0, 1 and 2 animates each, but scrolling back to 1 does not, since 1 ≤ 2;
     * resetAnimation lets every row animate again.
     */
    private void animateItem(View view, int position) {
        if (position > lastAnimatedPosition) {
            Animation animation = AnimationUtils.loadAnimation(context, R.anim.item_anim);
            view.startAnimation(animation);
            lastAnimatedPosition = position;
        }
    }

    /**
     * Replaces the listener for every ProductAdapter instance, not just this one, because the
     * field is static.
     */
    public void setOnItemClickListener(ItemClickListener clickListener) {
        ProductAdapter.clickListener = clickListener;
    }

    /**
     * New items are appended after the current last element, so call removeLoadingItem first if a
     * placeholder is showing, or it ends up in the middle; notifyDataSetChanged then rebinds every
     * row.
     */
    public void addProducts(List<OrderDetails> products) {
        this.products.addAll(products);
        notifyDataSetChanged();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so the RecyclerView shows nothing instead of throwing.
        return (products == null) ? 0 : products.size();
    }

    // 0 = loading row, 1 = list, 2 = grid, 3 = slide
    @Override
    public int getItemViewType(int position) {
        // While loading, only the final position is the placeholder. For example, with 10 products
        // plus the placeholder (11 items), position 10 returns 0 and positions 0 to 9 fall through
        // to the layoutType rule.
        if (addingItem) {
            if (position == products.size() - 1) {
                return 0;
            } else {
                if (layoutType.equals("grid")) {
                    return 2;
                } else if (layoutType.equals("slide")) {
                    return 3;
                } else {
                    return 1;
                }
            }
        } else {
            if (layoutType.equals("grid")) {
                return 2;
            } else if (layoutType.equals("slide")) {
                return 3;
            } else {
                return 1;
            }
        }
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Inflates from the parent's context with attachToRoot false, as RecyclerView requires;
        // the viewType values match those from getItemViewType.
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        RecyclerView.ViewHolder viewHolder;
        switch (viewType) {
            case 0:
                View view = inflater.inflate(R.layout.item_loading, parent, false);
                viewHolder = new LoadingViewHolder(view);
                break;
            case 2:
                View view1 = inflater.inflate(R.layout.list_row_product_grid_layout, parent, false);
                viewHolder = new GridViewHolder(view1);
                break;
            case 3:
                View view2 = inflater.inflate(R.layout.list_row_product_slide_layout, parent, false);
                viewHolder = new SlideViewHolder(view2);
                break;
            default:
                viewHolder= createListHolder(parent, inflater);
                break;
        }
        return viewHolder;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        // The type is recomputed rather than read from the holder; the casts below succeed only
        // because onCreateViewHolder built the holder for this same type.
        switch (getItemViewType(position)) {
            case 0:
                // the loading row is neither bound nor animated
                return;
            case 1:
                // List case: the product and holder are final so the click listeners below capture
                // them.
                final OrderDetails product = products.get(position);
                final ListViewHolder listHolder = (ListViewHolder) holder;
                // titleView shows getPrice() and brandView shows getRating(), the same values
                // getTitle and getCategoryTitle return.
                listHolder.titleView.setText(product.getPrice());
                listHolder.brandView.setText(product.getRating());
                // The count badge is hidden only when there is exactly one tag; zero or two or
                // more tags show it with the number.
                int count = product.getTags().size();
                if (count == 1) {
                    listHolder.imageCount.setVisibility(View.GONE);
                } else {
                    listHolder.imageCount.setVisibility(View.VISIBLE);
                }
                listHolder.imageCount.setText(String.valueOf(count));
                // An empty price string or the literal "null" shows "0". Otherwise the value is
                // trimmed and parsed as a double before formatting, and a non-numeric value throws
                // here, since this step has no try block.
                if (product.getImageUrl().equals("") || product.getImageUrl().equals("null")) {
                    listHolder.priceView.setText("0");
                } else {
                    String formattedNumber = NumberFormatter.format(Double.parseDouble(product.getImageUrl().trim()));
                    listHolder.priceView.setText(formattedNumber);
                }
                // getName() is the image source, noimageicon the placeholder and error. The same
                // chain is repeated in the grid and slide cases; keep them in step.
                Glide.with(context).load(product.getName()).placeholder(R.drawable.noimageicon).error(R.drawable.noimageicon).transform(new FitCenter(), new RoundedCorners(25)).into(listHolder.productImage);
                // The video icon appears only when the flag is exactly "1"; any other value,
                // including "0", hides it.
                if (product.getThumbnailUrl().equals("1")) {
                    listHolder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    listHolder.videoIcon.setVisibility(View.GONE);
                }
                // product is final and captured, so each click opens the video for the product
                // bound at that time. The bundle is set with setArguments() before the fragment is
                // added to nav_frame.
                listHolder.videoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment videoFragment = new VideoFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("product_id", product.getId());
                        bundle.putString("product_name", product.getPrice());
                        videoFragment.setArguments(bundle);
                        fragmentNavigator.addFragmentToContainer(videoFragment, R.id.nav_frame);
                    }
                });

                // Cart lookup is keyed by getDescription() and the stored store id; one or more
                // matching rows mean the item is already in the cart. On any exception the
                // controls keep whatever visibility the recycled holder last had.
                try {
                    cartDatabase.open();
                    String buyerId = userSession.getStoreId();
                    Cursor cartItem = cartDatabase.findCartItem(product.getDescription(), buyerId);
                    if (cartItem.getCount() > 0) {
                        listHolder.editCartLayout.setVisibility(View.VISIBLE);
                        // INVISIBLE keeps the add image's space in the list layout, whereas the
                        // grid and slide layouts use GONE.
                        listHolder.addToCartImage.setVisibility(View.INVISIBLE);
                    } else {
                        listHolder.editCartLayout.setVisibility(View.GONE);
                        listHolder.addToCartImage.setVisibility(View.VISIBLE);
                    }
                    cartDatabase.close();
                } catch (Exception ignored) {
                }
                // The cart work runs only after the click animation ends with status true; the
                // AnimationHelper instance is shared by every row of this adapter.
                listHolder.addToCartImage.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animationHelper.playAnimation(v, "click");
                        animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                            @Override
                            public void onAnimationFinished(boolean status) {
                                if (status) {
                                    try {
                                        cartDatabase.open();
                                        String id = userSession.getStoreId();
                                        // size and shop start as the product's size and the store
                                        // id, so with an empty cart the check below passes. With
                                        // items present, columns 6 and 7 of the buyer's first cart
                                        // row replace them.
                                        Cursor cursor = cartDatabase.getCartItemsByBuyer(id);
                                        String size = product.getSize();
                                        String shop = userSession.getStoreId();
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            size = cursor.getString(6);
                                            shop = cursor.getString(7);
                                        }
                                        // Passes when the first cart row's column 6 equals this
                                        // product's getSize(), or its column 7 equals the current
                                        // store id; for an empty cart both defaults match and the
                                        // add dialog opens.
                                        if (size.equals(product.getSize()) || shop.equals(userSession.getStoreId())) {
                                            // The dialog gets description, price, name, size and
                                            // an empty final argument; the row reacts only through
                                            // the listener set next.
                                            CartDialog cdd = new CartDialog(context);
                                            cdd.showAddDialog(product.getDescription(), product.getPrice(), product.getName(), product.getSize(), "");
                                            cdd.setCartListener(new CartDialog.CartChangeListener() {
                                                @Override
                                                public void onCartChanged(boolean status, boolean result) {
                                                    if (result) {
                                                        listHolder.editCartLayout.setVisibility(View.VISIBLE);
                                                        listHolder.addToCartImage.setVisibility(View.INVISIBLE);
                                                        // The badge text must hold an integer, for example
                                                        // "2" becomes 3; non-numeric text throws
                                                        // NumberFormatException inside the callback.
                                                        int increment = Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim()) + 1;
                                                        MenuActivity.cartBadge.setText(String.valueOf(increment));
                                                        MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        } else {
                                            // Shown when neither column matched, and nothing is
                                            // added.
                                            Toast.makeText(context, context.getResources().getString(R.string.forbiden_add_cart), Toast.LENGTH_SHORT).show();
                                        }
                                        // Closed only on the normal path; an exception skips
                                        // straight to the empty catch.
                                        cartDatabase.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }
                });

                // The edit path opens the cart database here and closes it with its cursor.
                listHolder.editCartLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Same pattern as the add control: animation first, then database work
                        // only if status is true.
                        animationHelper.playAnimation(v, "click");
                        animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                            @Override
                            public void onAnimationFinished(boolean status) {
                                if (status) {
                                    try {
                                        cartDatabase.open();
                                        String buyerId = userSession.getStoreId();
                                        // The lookup uses the same key as the bind step above. The
                                        // dialog opens only for exactly one match; zero or several
                                        // matches do nothing visible, and the cursor is closed in
                                        // every case without an exception.
                                        Cursor cursor = cartDatabase.findCartItem(product.getDescription(), buyerId);
                                        cursor.moveToFirst();
                                        if (cursor.getCount() == 1) {
                                            // The row id is passed to the dialog as a string,
                                            // along with columns 4 and 5 and the product's
                                            // getPrice().
                                            int id = cursor.getInt(0);
                                            String quantity = cursor.getString(4);
                                            String explanation = cursor.getString(5);
                                            CartDialog cdd = new CartDialog(context);
                                            cdd.showEditDialog(String.valueOf(id), quantity, explanation, product.getPrice());
                                            cdd.setCartListener(new CartDialog.CartChangeListener() {
                                                @Override
                                                public void onCartChanged(boolean result, boolean status) {
                                                    if (result) {
                                                        listHolder.editCartLayout.setVisibility(View.GONE);
                                                        listHolder.addToCartImage.setVisibility(View.VISIBLE);
                                                        // Decreases the badge by one, for example "3"
                                                        // becomes 2 and stays visible. "1" becomes 0, and
                                                        // any result of 0 or less is reset to "0" and
                                                        // hidden.
                                                        int decrement = Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim()) - 1;
                                                        MenuActivity.cartBadge.setText(String.valueOf(decrement));
                                                        if (decrement > 0) {
                                                            MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                                                        } else {
                                                            MenuActivity.cartBadge.setText("0");
                                                            MenuActivity.cartBadge.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            });
                                            // Size and color edits reported here leave this row
                                            // and the badge unchanged.
                                            cdd.setEditListener(new CartDialog.EditCartListener() {
                                                @Override
                                                public void onCartEdited(boolean status, String size, String color) {
                                                }
                                            });
                                        }
                                        cursor.close();
                                        cartDatabase.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }
                });
                break;

            // Grid case: same steps as the list case, but without a brand view, and the add
            // control is a layout hidden with GONE.
            case 2:
                final OrderDetails product1 = products.get(position);
                final GridViewHolder gridHolder = (GridViewHolder) holder;
                gridHolder.titleView.setText(product1.getPrice());
                // Same price rule as the list case: "" or "null" shows "0", anything else must
                // parse as a double.
                if (product1.getImageUrl().equals("") || product1.getImageUrl().equals("null")) {
                    gridHolder.priceView.setText("0");
                } else {
                    String formattedNumber = NumberFormatter.format(Double.parseDouble(product1.getImageUrl().trim()));
                    gridHolder.priceView.setText(formattedNumber);
                }
                int count4 = product1.getTags().size();
                if (count4 == 1) {
                    gridHolder.imageCount.setVisibility(View.GONE);
                } else {
                    gridHolder.imageCount.setVisibility(View.VISIBLE);
                }
                gridHolder.imageCount.setText(String.valueOf(count4));
                Glide.with(context).load(product1.getName()).placeholder(R.drawable.noimageicon).error(R.drawable.noimageicon).transform(new FitCenter(), new RoundedCorners(25)).into(gridHolder.productImage);
                // Same "1" rule as the list case decides the video icon.
                if (product1.getThumbnailUrl().equals("1")) {
                    gridHolder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    gridHolder.videoIcon.setVisibility(View.GONE);
                }
                // Opens the video for product1, passing the same two bundle keys as the list case.
                gridHolder.videoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment videoFragment = new VideoFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("product_id", product1.getId());
                        bundle.putString("product_name", product1.getPrice());
                        videoFragment.setArguments(bundle);
                        fragmentNavigator.addFragmentToContainer(videoFragment, R.id.nav_frame);
                    }
                });
                // Same lookup key and visibility rule as the list case, using GONE for the hidden
                // control.
                try {
                    cartDatabase.open();
                    String id = userSession.getStoreId();
                    Cursor cursor = cartDatabase.findCartItem(product1.getDescription(), id);
                    if (cursor.getCount() > 0) {
                        gridHolder.editCartLayout.setVisibility(View.VISIBLE);
                        gridHolder.addToCartLayout.setVisibility(View.GONE);
                    } else {
                        gridHolder.editCartLayout.setVisibility(View.GONE);
                        gridHolder.addToCartLayout.setVisibility(View.VISIBLE);
                    }
                    cartDatabase.close();
                } catch (Exception ignored) {
                }
                // Same first-cart-row check as the list case before the add dialog opens.
                gridHolder.addToCartLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animationHelper.playAnimation(v, "click");
                        animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                            @Override
                            public void onAnimationFinished(boolean status) {
                                if (status) {
                                    try {
                                        cartDatabase.open();
                                        String id = userSession.getStoreId();
                                        Cursor cursor = cartDatabase.getCartItemsByBuyer(id);
                                        String size = product1.getSize();
                                        String shop = userSession.getStoreId();
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            size = cursor.getString(6);
                                            shop = cursor.getString(7);
                                        }
                                        // Passes on an empty cart, or when column 6 matches this
                                        // product's size, or when column 7 matches the store id.
                                        if (size.equals(product1.getSize()) || shop.equals(userSession.getStoreId())) {
                                            CartDialog cartDialog = new CartDialog(context);
                                            cartDialog.showAddDialog(product1.getDescription(), product1.getPrice(), product1.getName(), product1.getSize(), "");
                                            cartDialog.setCartListener(new CartDialog.CartChangeListener() {
                                                @Override
                                                public void onCartChanged(boolean status, boolean result) {
                                                    if (result) {
                                                        gridHolder.editCartLayout.setVisibility(View.VISIBLE);
                                                        gridHolder.addToCartLayout.setVisibility(View.GONE);
                                                        int increment = Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim()) + 1;
                                                        MenuActivity.cartBadge.setText(String.valueOf(increment));
                                                        MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        } else {
                                            Toast.makeText(context, context.getResources().getString(R.string.forbiden_add_cart), Toast.LENGTH_SHORT).show();
                                        }
                                        cartDatabase.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }
                });
                // Opens the edit dialog only when exactly one cart row matches, as in the list
                // case.
                gridHolder.editCartLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animationHelper.playAnimation(v, "click");
                        animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                            @Override
                            public void onAnimationFinished(boolean status) {
                                if (status) {
                                    try {
                                        cartDatabase.open();
                                        String buyerId = userSession.getStoreId();
                                        Cursor cursor = cartDatabase.findCartItem(product1.getDescription(), buyerId);
                                        cursor.moveToFirst();
                                        if (cursor.getCount() == 1) {
                                            int id = cursor.getInt(0);
                                            String quantity = cursor.getString(4);
                                            String explanation = cursor.getString(5);
                                            CartDialog cartDialog = new CartDialog(context);
                                            cartDialog.showEditDialog(String.valueOf(id), quantity, explanation, product1.getPrice());
                                            cartDialog.setCartListener(new CartDialog.CartChangeListener() {
                                                @Override
                                                public void onCartChanged(boolean result, boolean status) {
                                                    if (result) {
                                                        gridHolder.editCartLayout.setVisibility(View.GONE);
                                                        gridHolder.addToCartLayout.setVisibility(View.VISIBLE);

                                                        // Badge arithmetic as in the list case: results of 0
                                                        // or less are reset to "0" and hidden.
                                                        int decrement = Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim()) - 1;
                                                        MenuActivity.cartBadge.setText(String.valueOf(decrement));
                                                        if (decrement > 0) {
                                                            MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                                                        } else {
                                                            MenuActivity.cartBadge.setText("0");
                                                            MenuActivity.cartBadge.setVisibility(View.GONE);
                                                        }

                                                    }
                                                }
                                            });
                                            cartDialog.setEditListener(new CartDialog.EditCartListener() {
                                                @Override
                                                public void onCartEdited(boolean status, String size, String color) {
                                                }
                                            });
                                        }
                                        cursor.close();
                                        cartDatabase.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }
                });
                break;
            // Slide case: the same steps as the grid case, using the slide holder's views.
            case 3:
                final OrderDetails product2 = products.get(position);
                final SlideViewHolder slideHolder = (SlideViewHolder) holder;
                slideHolder.titleView.setText(product2.getPrice());
                if (product2.getImageUrl().equals("") || product2.getImageUrl().equals("null")) {
                    slideHolder.priceView.setText("0");
                } else {
                    String formattedNumber = NumberFormatter.format(Double.parseDouble(product2.getImageUrl().trim()));
                    slideHolder.priceView.setText(formattedNumber);
                }
                // Hidden for exactly one tag, shown with the number otherwise.
                int count2 = product2.getTags().size();
                if (count2 == 1) {
                    slideHolder.imageCount.setVisibility(View.GONE);
                } else {
                    slideHolder.imageCount.setVisibility(View.VISIBLE);
                }
                slideHolder.imageCount.setText(String.valueOf(count2));
                Glide.with(context).load(product2.getName()).placeholder(R.drawable.noimageicon).error(R.drawable.noimageicon).transform(new FitCenter(), new RoundedCorners(25)).into(slideHolder.productImage);
                if (product2.getThumbnailUrl().equals("1")) {
                    slideHolder.videoIcon.setVisibility(View.VISIBLE);
                } else {
                    slideHolder.videoIcon.setVisibility(View.GONE);
                }
                slideHolder.videoIcon.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Fragment videoFragment = new VideoFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("product_id", product2.getId());
                        bundle.putString("product_name", product2.getPrice());
                        videoFragment.setArguments(bundle);
                        fragmentNavigator.addFragmentToContainer(videoFragment, R.id.nav_frame);
                    }
                });
                // Same cart lookup and visibility rule as the grid case.
                try {
                    cartDatabase.open();
                    String id = userSession.getStoreId();
                    Cursor cursor = cartDatabase.findCartItem(product2.getDescription(), id);
                    if (cursor.getCount() > 0) {
                        slideHolder.editCartLayout.setVisibility(View.VISIBLE);
                        slideHolder.addToCartLayout.setVisibility(View.GONE);
                    } else {
                        slideHolder.editCartLayout.setVisibility(View.GONE);
                        slideHolder.addToCartLayout.setVisibility(View.VISIBLE);
                    }
                    cartDatabase.close();
                } catch (Exception ignored) {
                }
                // Add path with the same first-cart-row check and badge increment as the other
                // layouts.
                slideHolder.addToCartLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animationHelper.playAnimation(v, "click");
                        animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                            @Override
                            public void onAnimationFinished(boolean status) {
                                if (status) {
                                    try {
                                        cartDatabase.open();
                                        String id = userSession.getStoreId();
                                        Cursor cursor = cartDatabase.getCartItemsByBuyer(id);
                                        String size = product2.getSize();
                                        String shop = userSession.getStoreId();
                                        if (cursor.getCount() > 0) {
                                            cursor.moveToFirst();
                                            size = cursor.getString(6);
                                            shop = cursor.getString(7);
                                        }
                                        if (size.equals(product2.getSize()) || shop.equals(userSession.getStoreId())) {
                                            CartDialog cartDialog = new CartDialog(context);
                                            cartDialog.showAddDialog(product2.getDescription(), product2.getPrice(), product2.getName(), product2.getSize(), "");
                                            cartDialog.setCartListener(new CartDialog.CartChangeListener() {
                                                @Override
                                                public void onCartChanged(boolean status, boolean result) {
                                                    if (result) {
                                                        slideHolder.editCartLayout.setVisibility(View.VISIBLE);
                                                        slideHolder.addToCartLayout.setVisibility(View.GONE);
                                                        int increment = Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim()) + 1;
                                                        MenuActivity.cartBadge.setText(String.valueOf(increment));
                                                        MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                                                    }
                                                }
                                            });
                                        } else {
                                            Toast.makeText(context, context.getResources().getString(R.string.forbiden_add_cart), Toast.LENGTH_SHORT).show();
                                        }
                                        cartDatabase.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }
                });
                // Edit path with the same single-match rule and badge decrement as the other
                // layouts.
                slideHolder.editCartLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        animationHelper.playAnimation(v, "click");
                        animationHelper.setListener(new AnimationHelper.AnimationEndListener() {
                            @Override
                            public void onAnimationFinished(boolean status) {
                                if (status) {
                                    try {
                                        cartDatabase.open();
                                        String buyerId = userSession.getStoreId();
                                        Cursor cursor = cartDatabase.findCartItem(product2.getDescription(), buyerId);
                                        cursor.moveToFirst();
                                        if (cursor.getCount() == 1) {
                                            int id = cursor.getInt(0);
                                            String quantity = cursor.getString(4);
                                            String explanation = cursor.getString(5);
                                            CartDialog cdd = new CartDialog(context);
                                            cdd.showEditDialog(String.valueOf(id), quantity, explanation, product2.getPrice());
                                            cdd.setCartListener(new CartDialog.CartChangeListener() {
                                                @Override
                                                public void onCartChanged(boolean result, boolean status) {
                                                    if (result) {
                                                        slideHolder.editCartLayout.setVisibility(View.GONE);
                                                        slideHolder.addToCartLayout.setVisibility(View.VISIBLE);

                                                        int decrement = Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim()) - 1;
                                                        MenuActivity.cartBadge.setText(String.valueOf(decrement));
                                                        if (decrement > 0) {
                                                            MenuActivity.cartBadge.setVisibility(View.VISIBLE);
                                                        } else {
                                                            MenuActivity.cartBadge.setText("0");
                                                            MenuActivity.cartBadge.setVisibility(View.GONE);
                                                        }
                                                    }
                                                }
                                            });
                                            cdd.setEditListener(new CartDialog.EditCartListener() {
                                                @Override
                                                public void onCartEdited(boolean status, String size, String color) {
                                                }
                                            });
                                        }
                                        cursor.close();
                                        cartDatabase.close();
                                    } catch (Exception ignored) {
                                    }
                                }
                            }
                        });
                    }
                });
                break;
        }
        // Reached by every bound product row; the loading row returned early, so it is never
        // animated and never advances lastAnimatedPosition.
        animateItem(holder.itemView, position);
    }

    /**
     * Returns the product's tag list itself, the same list whose size drives the image count
     * badge.
     */
    public ArrayList<String> getImagePaths(int position) {
        final OrderDetails product = products.get(position);
        return product.getTags();
    }

    /**
     * The flag is set before the insert, so getItemViewType already reports the new last position
     * as type 0; the empty OrderDetails is never read, since the loading case returns at once.
     */
    public void addLoadingItem() {
        addingItem = true;
        products.add(new OrderDetails());
        notifyItemInserted(products.size() - 1);
    }

    /**
     * No bounds check: an out-of-range position throws IndexOutOfBoundsException from the list.
     */
    OrderDetails getProduct(int position) {
        return products.get(position);
    }

    /**
     * Leaves addingItem and lastAnimatedPosition unchanged; call resetAnimation if the new rows
     * should animate from the top again.
     */
    public void clear() {
        products.clear();
        notifyDataSetChanged();
    }

    /**
     * Returns the product's getWeight() value.
     */
    public String getCategoryId(int position) {
        return products.get(position).getWeight();
    }

    /**
     * Removes whatever element is last, so it must follow addLoadingItem while the placeholder is
     * still last. On an empty list, position is -1 and getProduct throws.
     */
    public void removeLoadingItem() {
        addingItem = false;
        int position = products.size() - 1;
        OrderDetails product = getProduct(position);
        // A null last element stays in the list and no removal is reported.
        if (product != null) {
            products.remove(position);
            notifyItemRemoved(position);
        }
    }

    /**
     * Same getRating() value that the list layout shows in brandView.
     */
    public String getCategoryTitle(int position) {
        return products.get(position).getRating();
    }

    /**
     * Used when the list is reloaded so rows animate again from position 0.
     */
    public void resetAnimation() {
        lastAnimatedPosition = -1;
    }

    /**
     * Same getName() value that Glide loads into the product image.
     */
    public String getImageUrl(int position) {
        return products.get(position).getName();
    }

    /**
     * Same getDescription() value used as the cart lookup key and passed first to the add dialog.
     */
    public String getCopyId(int position) {
        return products.get(position).getDescription();
    }

    /**
     * Returns getColor(), which no layout in this adapter displays.
     */
    public String getFullText(int position) {
        return products.get(position).getColor();
    }

    /**
     * Same value sent as "product_id" to VideoFragment.
     */
    public String getProductId(int position) {
        return products.get(position).getId();
    }

    /**
     * Same getPrice() value shown in titleView and sent as "product_name".
     */
    public String getTitle(int position) {
        return products.get(position).getPrice();
    }

    /**
     * Returns getSize(), the value compared with column 6 of the first cart row.
     */
    public String getStoreId(int position) {
        return products.get(position).getSize();
    }

    /**
     * Rows show the video icon only when this returns "1".
     */
    public String getVideoFlag(int position) {
        return products.get(position).getThumbnailUrl();
    }

    /**
     * The whole row forwards click and long-click to the static listener. Returning true from
     * onLongClick consumes the gesture so no click follows, and getAdapterPosition can be
     * RecyclerView.NO_POSITION (-1) for a row being removed.
     */
    public class ListViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private TextView titleView;
        private ImageView productImage;
        private TextView brandView;
        private TextView imageCount;
        private RelativeLayout editCartLayout;
        /**
         * Only the list layout uses an image as its add control and has a brand text view.
         */
        private ImageView addToCartImage;
        private TextView priceView;
        private ImageView videoIcon;

        ListViewHolder(View view) {
            super(view);
            // The row listeners are set once per holder, while the cart and video listeners are
            // set again on every bind.
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            titleView = view.findViewById(R.id.product_title_tv_row);
            productImage = view.findViewById(R.id.product_img_row);
            brandView = view.findViewById(R.id.product_brand_tv_row);
            imageCount = view.findViewById(R.id.product_image_count_row);
            editCartLayout = view.findViewById(R.id.edit_cart_rl);
            addToCartImage = view.findViewById(R.id.add_to_cart_img);
            priceView = view.findViewById(R.id.price_tv_row);
            videoIcon = view.findViewById(R.id.product_video_iv_row);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    /**
     * Uses the same view ids as the list holder, except that the add control is the add_to_cart_rl
     * layout and there is no brand view.
     */
    public class GridViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView productImage;
        private TextView imageCount;
        private RelativeLayout editCartLayout;
        private RelativeLayout addToCartLayout;
        private TextView priceView;
        private TextView titleView;
        private ImageView videoIcon;

        GridViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            productImage = view.findViewById(R.id.product_img_row);
            imageCount = view.findViewById(R.id.product_image_count_row);
            editCartLayout = view.findViewById(R.id.edit_cart_rl);
            addToCartLayout = view.findViewById(R.id.add_to_cart_rl);
            priceView = view.findViewById(R.id.price_tv_row);
            titleView = view.findViewById(R.id.product_title_tv_row);
            videoIcon = view.findViewById(R.id.product_video_iv_row);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    /**
     * Holds the same set of views as the grid holder, inflated from the slide layout.
     */
    public class SlideViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener, View.OnLongClickListener {
        private ImageView productImage;
        private TextView imageCount;
        private TextView priceView;
        private TextView titleView;
        private RelativeLayout editCartLayout;
        private RelativeLayout addToCartLayout;
        private ImageView videoIcon;

        SlideViewHolder(View view) {
            super(view);
            view.setOnClickListener(this);
            view.setOnLongClickListener(this);
            productImage = view.findViewById(R.id.product_img_row);
            imageCount = view.findViewById(R.id.product_image_count_row);
            priceView = view.findViewById(R.id.price_tv_row);
            titleView = view.findViewById(R.id.product_title_tv_row);
            editCartLayout = view.findViewById(R.id.edit_cart_rl);
            addToCartLayout = view.findViewById(R.id.add_to_cart_rl);
            videoIcon = view.findViewById(R.id.product_video_iv_row);
        }

        @Override
        public void onClick(View v) {
            clickListener.onItemClick(getAdapterPosition(), v);
        }

        @Override
        public boolean onLongClick(View v) {
            clickListener.onItemLongClick(getAdapterPosition(), v);
            return true;
        }
    }

    /**
     * Holds no views and forwards no clicks; onBindViewHolder returns before touching it.
     */
    public class LoadingViewHolder extends RecyclerView.ViewHolder {

        LoadingViewHolder(View view) {
            super(view);
        }
    }
}
