package app.belvira.leather.adapter;

import android.content.DialogInterface;
import android.view.View;

import app.belvira.leather.activitys.MenuActivity;

/**
 * Deletes the item from the local database first, then from the list, then lowers the badge by
 * one. When the database refuses, nothing else changes.
 */
class DeleteYesListener implements DialogInterface.OnClickListener {
    final DeleteConfirmCallback callback;

    DeleteYesListener(DeleteConfirmCallback callback) {
        this.callback = callback;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        callback.deleteClickListener.adapter.cartDatabase.open();
        try {
            callback.deleteClickListener.adapter.cartDatabase.deleteCartItem(
                    callback.deleteClickListener.item.getCartId());
        } catch (Exception e) {
            // Not deleted: the list and the badge stay as the database is.
            callback.deleteClickListener.adapter.cartDatabase.close();
            return;
        }
        callback.deleteClickListener.adapter.cartDatabase.close();

        callback.deleteClickListener.adapter.removeProduct(callback.deleteClickListener.position);
        // Cart Item Count
        int cartItemCount =
                Integer.parseInt(MenuActivity.cartBadge.getText().toString().trim()) - 1;
        MenuActivity.cartBadge.setText(String.valueOf(cartItemCount));
        if (cartItemCount <= 0) {
            MenuActivity.cartBadge.setText("0");
            MenuActivity.cartBadge.setVisibility(View.GONE);
        } else {
            MenuActivity.cartBadge.setVisibility(View.VISIBLE);
        }
        // A CartChangeListener must be set on the adapter before any delete.
        callback.deleteClickListener.adapter.cartChangeListener.onCartCountChanged(true,
                cartItemCount);
    }
}
