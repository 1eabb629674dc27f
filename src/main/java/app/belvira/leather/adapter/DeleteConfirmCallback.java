/*
 * Once the remove icon's animation ends with confirm true, asks in an AlertDialog whether to
 * delete the cart item. Yes hands off to DeleteYesListener, which reaches the adapter, item and
 * position through this callback's deleteClickListener. Cancel only closes the dialog.
 */
package app.belvira.leather.adapter;

import android.content.DialogInterface;

import androidx.appcompat.app.AlertDialog;

import app.belvira.leather.R;
import app.belvira.leather.utils.AnimationHelper;

class DeleteConfirmCallback implements AnimationHelper.AnimationEndListener {
    final DeleteClickListener deleteClickListener;

    DeleteConfirmCallback(DeleteClickListener deleteClickListener) {
        this.deleteClickListener = deleteClickListener;
    }

    @Override
    public void onAnimationFinished(boolean confirm) {
        if (confirm) {
            // Uses the static context of the most recently built ShoppingCartAdapter; an
            // AlertDialog needs an Activity context to show.
            AlertDialog.Builder builder = new AlertDialog.Builder(ShoppingCartAdapter.context);
            builder.setTitle(ShoppingCartAdapter.context.getResources().getString(R.string.confirm_delete));
            builder.setMessage(ShoppingCartAdapter.context.getResources().getString(R.string.delete_sure));
            builder.setPositiveButton(ShoppingCartAdapter.context.getResources().getString(R.string.yes), new DeleteYesListener(this));
            builder.create();
            builder.setNegativeButton(ShoppingCartAdapter.context.getResources().getString(R.string.cancel),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.cancel();
                        }
                    });
            builder.show();
        }
    }
}
