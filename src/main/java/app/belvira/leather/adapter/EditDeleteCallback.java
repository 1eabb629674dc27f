/*
 * Reacts to the cart dialog reporting a change. When confirm is true, it drops the row from the
 * adapter, lowers the cart badge by one and reports the new count to the adapter's
 * CartChangeListener; isDelete is not read.
 */
package app.belvira.leather.adapter;

import android.view.View;

import app.belvira.leather.activitys.MenuActivity;
import app.belvira.leather.dialog.CartDialog;

class EditDeleteCallback implements CartDialog.CartChangeListener {
    final EditConfirmCallback confirmCallback;

    EditDeleteCallback(EditConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void onCartChanged(boolean confirm, boolean isDelete) {
        if (confirm) {
            // Removes by the position captured when the row was bound.
            confirmCallback.editClickListener.adapter.removeProduct(
                    confirmCallback.editClickListener.position);
            // Cart Item Count
            int cartItemCount =
                    Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim()) - 1;
            MenuActivity.cartBadge.setText(String.valueOf(cartItemCount));
            // The badge text is parsed as an integer, so it must hold a number; e.g. "3" becomes 2
            // and stays visible, while "1" becomes 0 and hides the badge.
            if (cartItemCount <= 0) {
                MenuActivity.cartBadge.setText("0");
                MenuActivity.cartBadge.setVisibility(View.GONE);
            } else {
                MenuActivity.cartBadge.setVisibility(View.VISIBLE);
            }
            // Needs setCartChangeListener to have been called on the adapter beforehand.
            confirmCallback.editClickListener.adapter.cartChangeListener.onCartCountChanged(true,
                    cartItemCount);
        }
    }
}
