/*
 * Applies a saved edit from the cart dialog. It writes the new count and explanation both to the
 * row's visible views and to the CartItem, then has the adapter rebind that position.
 */
package app.belvira.leather.adapter;

import app.belvira.leather.dialog.CartDialog;

class EditResultCallback implements CartDialog.EditCartListener {
    final EditConfirmCallback confirmCallback;

    EditResultCallback(EditConfirmCallback confirmCallback) {
        this.confirmCallback = confirmCallback;
    }

    @Override
    public void onCartEdited(boolean confirm, String count, String explain) {
        if (confirm) {
            confirmCallback.editClickListener.holder.countText.setText(count);
            confirmCallback.editClickListener.holder.explainText.setText(explain);
            confirmCallback.editClickListener.item.setCount(count);
            confirmCallback.editClickListener.item.setExplain(explain);
            // The CartItem was updated first, so the rebind in onBindViewHolder shows the new
            // values instead of reverting to the old ones.
            confirmCallback.editClickListener.adapter.notifyItemChanged(confirmCallback.editClickListener.position);
        }
    }
}
