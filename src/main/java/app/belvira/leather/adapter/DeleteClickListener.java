/*
 * Handles a tap on a cart row's remove icon: plays the shared click animation and registers a
 * DeleteConfirmCallback, which keeps this adapter, item and bound position for the delete steps.
 */
package app.belvira.leather.adapter;

import android.view.View;

import app.belvira.leather.model.CartItem;

class DeleteClickListener implements View.OnClickListener {
    final ShoppingCartAdapter adapter;
    final CartItem item;
    final int position;

    DeleteClickListener(ShoppingCartAdapter adapter, CartItem item, int position) {
        this.adapter = adapter;
        this.item = item;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.animationHelper.playAnimation(v, "click");
        adapter.animationHelper.setListener(new DeleteConfirmCallback(this));
    }
}
