/*
 * Shows a long toast whenever a broadcast arrives while the device has no connected network; a
 * broadcast that arrives while online shows nothing.
 */
package app.belvira.leather.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import app.belvira.leather.R;
import app.belvira.leather.utils.NetworkHelper;

/**
 * Tells the user when the device is offline. It reads the connection itself rather than the
 * intent's extras, so the extra-less explicit broadcast works as well as CONNECTIVITY_ACTION.
 */
public class ConnectivityReceiver extends BroadcastReceiver {

    /**
     * A public no-argument constructor lets the system create the receiver from a manifest
     * declaration.
     */
    public ConnectivityReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!new NetworkHelper(context).isNetworkAvailable()) {
            Toast.makeText(context, context.getResources().getString(R.string.no_internet_connection), Toast.LENGTH_LONG).show();
        }
    }
}
