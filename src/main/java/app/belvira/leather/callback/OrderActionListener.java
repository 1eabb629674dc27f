/*
 * Callback for a back press; OrderListFragment implements it to close itself.
 */
package app.belvira.leather.callback;

public interface OrderActionListener {

    void onBackPressed();
}
