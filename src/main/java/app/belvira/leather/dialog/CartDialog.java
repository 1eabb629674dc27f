/*
 * Shows a centered popup for adding a product to the local cart, or for editing or removing a row
 * already in it, with plus and minus quantity controls and a note field. Both show methods inflate
 * the same layout, size the popup from the screen width, dim the activity behind it, and wire
 * handlers that write through DatabaseManager and then tell the registered listeners. The quantity
 * field is shared by whichever popup was opened last, and each show method resets it. The
 * listeners must be set before confirm or delete is tapped, since the handlers call them directly,
 * and the context must be an Activity.
 */
package app.belvira.leather.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import app.belvira.leather.R;
import app.belvira.leather.cart.DatabaseManager;
import app.belvira.leather.utils.UserPrefs;

public class CartDialog {
    private Context context;
    private DatabaseManager cartDatabase;
    private UserPrefs settingsStore;
    /**
     * Count shown in the open popup. Each show method seeds it, and the plus and minus handlers
     * change it. The confirm handlers read it when they write.
     */
    private int quantity;
    /**
     * Set through setEditListener. It is told the new quantity and trimmed note only after the
     * edit popup's update has succeeded, always with needDelay true.
     */
    EditCartListener editListener;
    /**
     * Set through setCartListener. A delete reports (needDelay true, needCartShow false), and an
     * add reports (false, true).
     */
    CartChangeListener cartListener;

    public interface CartChangeListener {
        void onCartChanged(boolean needDelay, boolean needCartShow);
    }

    public interface EditCartListener {
        void onCartEdited(boolean needDelay, String newQuantity, String newExplanation);
    }

    public CartDialog(Context context) {
        this.context = context;
    }

    /**
     * Removes every drawable from the view's overlay, not only the dim layer added by
     * dimBackground, so anything else placed on that overlay is cleared as well.
     */
    public static void clearOverlay(ViewGroup backgroundView) {
        backgroundView.getOverlay().clear();
    }

    /**
     * Adds a black drawable over the whole view through its overlay. The alpha is 255 × dimAmount
     * truncated to int, so 0.7 gives 178. The bounds come from the view's size at call time, so
     * the view must already be laid out, and a later resize is not followed.
     */
    public static void dimBackground(ViewGroup backgroundView, float dimAmount) {
        Drawable dim = new ColorDrawable(Color.BLACK);
        dim.setBounds(0, 0, backgroundView.getWidth(), backgroundView.getHeight());
        dim.setAlpha((int) (255 * dimAmount));
        backgroundView.getOverlay().add(dim);
    }

    public void setCartListener(CartChangeListener listener) {
        this.cartListener = listener;
    }

    public void setEditListener(EditCartListener listener) {
        this.editListener = listener;
    }

    /**
     * Precondition: mQuantity must parse as an int; otherwise parseInt throws before the popup is
     * built. The id is the cart row key that the confirm and delete handlers pass to the database.
     */
    public void showEditDialog(final String id, final String mQuantity, final String mExplain, final String productName) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.shopping_cart_dialog, null);

        final TextView product_name = dialogView.findViewById(R.id.product_name_tv);
        final TextView count = dialogView.findViewById(R.id.count_tv);
        ImageView plus = dialogView.findViewById(R.id.add_count_img);
        ImageView minus = dialogView.findViewById(R.id.reduce_count_img);
        TextView confirmCart = dialogView.findViewById(R.id.confirm_cart_tv);
        final TextView explanation = dialogView.findViewById(R.id.explain_cart_et);
        ImageView delete = dialogView.findViewById(R.id.delete_from_cart_img);
        TextView cart_title = dialogView.findViewById(R.id.shopping_cart_title_tv);
        LinearLayout close = dialogView.findViewById(R.id.close_ll);
        // Each popup gets its own DatabaseManager. Every handler opens it right before its write
        // and closes it afterwards.
        cartDatabase = new DatabaseManager(context);

        //animation
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        animation.setDuration(250);
        dialogView.startAnimation(animation);

        product_name.setText(productName);
        // Seeds the shared counter from the stored quantity, so "3" starts plus and minus from 3.
        quantity = Integer.parseInt(mQuantity);
        count.setText(mQuantity);
        explanation.setText(mExplain);
        cart_title.setText(context.getResources().getString(R.string.edit_in_cart));

        final PopupWindow popup = new PopupWindow(context);
        // The cast requires an Activity context. getSize fills the point with the display size in
        // pixels.
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        // Leaves 50 px of horizontal margin in total, so a 1080 px wide display gives a 1030 px
        // wide popup.
        popup.setWidth(size.x - 50);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setContentView(dialogView);
        // The transparent background lets the layout's own shape show. Being focusable lets the
        // note field take typing, and together with outsideTouchable a tap outside closes the
        // popup.
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popup.setFocusable(true);
        popup.setOutsideTouchable(true);

        // The popup is shown before the dim step because the pre-18 branch reads the popup
        // window's layout params, which only exist once it has been added as a window.
        popup.showAtLocation(dialogView, Gravity.CENTER, 0, 0);

        // On API 18 and up, the dim is an overlay on the activity's root view, which the dismiss
        // listener clears. Older versions instead set FLAG_DIM_BEHIND on the popup's own window,
        // and that dim goes away with the window.
        if (Build.VERSION.SDK_INT >= 18) {
            ViewGroup container = (ViewGroup) ((Activity) context)
                    .getWindow()
                    .getDecorView()
                    .getRootView();
            dimBackground(container, 0.7f);
        } else {
            // get a reference for the container's LayoutParams
            View container = (View) popup.getContentView().getParent();

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            // The cast holds because the popup's container is a window added through
            // WindowManager.
            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();

            // add FLAG_DIM_BEHIND to the flags
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            // set the dim level of the container
            p.dimAmount = 0.7f;

            // Pushes the changed flags and dim amount to the popup window that is already showing.
            wm.updateViewLayout(container, p);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No upper bound: each tap adds one.
                quantity = quantity + 1;
                count.setText(String.valueOf(quantity));
            }
        });


        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only an exact 0 is turned back into 1. Starting from 1 or more, the count never
                // drops below 1, but a stored 0 would step down to -1.
                quantity = quantity - 1;
                if (quantity == 0) {
                    quantity = 1;
                }
                count.setText(String.valueOf(quantity));
            }
        });

        confirmCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The note is trimmed once, and the same trimmed text is stored and reported.
                String exp = explanation.getText().toString().trim();
                // The row is updated before the listener runs, and the popup closes last. If the
                // update or the listener throws, a toast shows the exception text and the popup
                // stays open. The database is closed in either case.
                cartDatabase.open();
                try {
                    cartDatabase.updateCart(id, String.valueOf(quantity), exp);
                    editListener.onCartEdited(true
                            ,String.valueOf(quantity)
                            ,exp);
                    popup.dismiss();
                } catch (Exception e) {
                    Toast.makeText(context, "e " + e, Toast.LENGTH_SHORT).show();
                }
                cartDatabase.close();
            }
        });

        // The row is deleted only from the Yes button of an AlertDialog confirmation, not by this
        // tap itself.
        delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(context);
                builder.setTitle(context.getResources().getString(R.string.confirm_delete));
                builder.setMessage(context.getResources().getString(R.string.delete_sure));
                builder.setPositiveButton(context.getResources().getString(R.string.yes), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Errors are ignored. If the delete fails, the popup stays open and no
                        // listener is told; once the row is gone, the popup closes before the
                        // listener is told.
                        cartDatabase.open();
                        try {
                            cartDatabase.deleteCartItem(id);
                            popup.dismiss();
                            cartListener.onCartChanged(true, false);
                        } catch (Exception ignored) {
                        }
                        cartDatabase.close();
                    }
                });
                builder.create();
                builder.setNegativeButton(context.getResources().getString(R.string.cancel),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Cancel closes only the confirmation, so the edit popup stays
                                // open with its current count.
                                dialog.cancel();
                            }
                        });
                builder.show();
            }
        });

        // Every way of closing runs this: the close button, an outside tap, confirm or delete. It
        // removes the API 18+ overlay so the activity is no longer dimmed.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                if (Build.VERSION.SDK_INT >= 18) {
                    ViewGroup container = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
                    clearOverlay(container);
                }
            }
        });
    }

    /**
     * Opens the same popup in add mode: the count starts at 1, the delete icon is hidden and the
     * note is empty. Confirm inserts a new cart row built from these arguments, the count, the
     * note and the buyer id. Nothing here checks whether the product is already in the cart.
     */
    public void showAddDialog(final String productId, final String productName, final String imageUrl, final String sellerId, final String sellerName) {
        settingsStore = new UserPrefs(context);
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") View dialogView = inflater.inflate(R.layout.shopping_cart_dialog, null);
        final TextView product_name = dialogView.findViewById(R.id.product_name_tv);
        final TextView count = dialogView.findViewById(R.id.count_tv);
        ImageView plus = dialogView.findViewById(R.id.add_count_img);
        ImageView minus = dialogView.findViewById(R.id.reduce_count_img);
        TextView confirmCart = dialogView.findViewById(R.id.confirm_cart_tv);
        final TextView explanation = dialogView.findViewById(R.id.explain_cart_et);
        ImageView delete = dialogView.findViewById(R.id.delete_from_cart_img);
        TextView cart_title = dialogView.findViewById(R.id.shopping_cart_title_tv);
        LinearLayout close = dialogView.findViewById(R.id.close_ll);

        //animation
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        animation.setDuration(250);
        dialogView.startAnimation(animation);

        cartDatabase = new DatabaseManager(context);
        // Add mode always starts from 1, whatever the previous popup left in the shared counter.
        quantity = 1;
        count.setText("1");
        product_name.setText(productName);
        // GONE also removes the icon from the layout, since there is no row yet to delete.
        delete.setVisibility(View.GONE);
        cart_title.setText(context.getResources().getString(R.string.add_to_cart));


        final PopupWindow popup = new PopupWindow(context);
        Display display = ((Activity) context).getWindowManager().getDefaultDisplay();
        Point size = new Point();
        display.getSize(size);

        popup.setWidth(size.x - 50);
        popup.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
        popup.setContentView(dialogView);
        popup.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

        popup.setFocusable(true);
        popup.setOutsideTouchable(true);

        popup.showAtLocation(dialogView, Gravity.CENTER, 0, 0);


        // Same two-path dimming as in the edit popup; the dismiss listener below undoes the
        // overlay path.
        if (Build.VERSION.SDK_INT >= 18) {
            ViewGroup container = (ViewGroup) ((Activity) context)
                    .getWindow()
                    .getDecorView()
                    .getRootView();
            dimBackground(container, 0.7f);
        } else {
            // get a reference for the container's LayoutParams
            View container = (View) popup.getContentView().getParent();

            WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);

            WindowManager.LayoutParams p = (WindowManager.LayoutParams) container.getLayoutParams();

            // add FLAG_DIM_BEHIND to the flags
            p.flags |= WindowManager.LayoutParams.FLAG_DIM_BEHIND;

            // set the dim level of the container
            p.dimAmount = 0.7f;

            wm.updateViewLayout(container, p);
        }

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                popup.dismiss();
            }
        });

        plus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantity = quantity + 1;
                count.setText(String.valueOf(quantity));
            }
        });


        // Same floor as in the edit popup: 1 → 0 is reset to 1, so the add count stays at least 1.
        minus.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                quantity = quantity - 1;
                if (quantity == 0) {
                    quantity = 1;
                }
                count.setText(String.valueOf(quantity));
            }
        });

        confirmCart.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String exp = explanation.getText().toString().trim();
                // The value stored for buyerId is settingsStore.getStoreId(), passed as the last
                // insert argument.
                String buyerId = settingsStore.getStoreId();
                cartDatabase.open();
                // Unlike the edit flow, the popup closes before the insert, so it is gone even
                // when the insert throws. Errors are swallowed, and the listener is told only when
                // the insert returns normally.
                try {
                    popup.dismiss();
                    cartDatabase.insertCartItem(productId, productName, imageUrl, String.valueOf(quantity), exp, sellerId, sellerName, buyerId);
                    cartListener.onCartChanged(false, true);
                } catch (Exception ignored) {
                }
                cartDatabase.close();
            }
        });

        // Clears the dim overlay for every way this popup closes, as in the edit popup.
        popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
            @Override public void onDismiss() {
                if (Build.VERSION.SDK_INT >= 18) {
                    ViewGroup container = (ViewGroup) ((Activity) context).getWindow().getDecorView().getRootView();
                    clearOverlay(container);
                }
            }
        });

    }


}
