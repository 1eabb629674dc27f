/*
 * After the edit icon's animation ends with confirm true, opens a CartDialog filled with the
 * item's cart id, count, explanation and title. It wires EditResultCallback for a saved edit and
 * EditDeleteCallback for a removal, and both reach the row through this object's
 * editClickListener.
 */
package app.belvira.leather.adapter;

import app.belvira.leather.dialog.CartDialog;
import app.belvira.leather.utils.AnimationHelper;

class EditConfirmCallback implements AnimationHelper.AnimationEndListener {
    final EditClickListener editClickListener;

    EditConfirmCallback(EditClickListener editClickListener) {
        this.editClickListener = editClickListener;
    }

    @Override
    public void onAnimationFinished(boolean confirm) {
        if (confirm) {
            CartDialog cartDialog =
                    new CartDialog(ShoppingCartAdapter.context);
            cartDialog.showEditDialog(
                    editClickListener.item.getCartId(),
                    editClickListener.item.getCount(),
                    editClickListener.item.getExplain(),
                    editClickListener.item.getTitle());
            cartDialog.setEditListener(new EditResultCallback(this));
            cartDialog.setCartListener(new EditDeleteCallback(this));
        }
    }
}
