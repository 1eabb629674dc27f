/*
 * Handles a tap on a cart row's edit icon by playing the shared click animation and registering an
 * EditConfirmCallback. It keeps the adapter, cart item, row holder and bound position so that the
 * later dialog callbacks can update that exact row.
 */
package app.belvira.leather.adapter;

import android.view.View;

import app.belvira.leather.model.CartItem;

class EditClickListener implements View.OnClickListener {
    final ShoppingCartAdapter adapter;
    final CartItem item;
    final ShoppingCartAdapter.ProductViewHolder holder;
    final int position;

    EditClickListener(
            ShoppingCartAdapter adapter,
            CartItem item,
            ShoppingCartAdapter.ProductViewHolder holder,
            int position) {
        this.adapter = adapter;
        this.item = item;
        this.holder = holder;
        this.position = position;
    }

    @Override
    public void onClick(View v) {
        adapter.animationHelper.playAnimation(v, "click");
        adapter.animationHelper.setListener(new EditConfirmCallback(this));
    }
}
