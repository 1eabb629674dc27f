/*
 * shareImage builds one ACTION_SEND text intent, wraps it in a chooser titled with the share_using
 * string, and starts that chooser from the stored context.
 */
package app.belvira.leather.utils;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;

import app.belvira.leather.R;

/**
 * Shares a product as text: its name and the address of its picture, through the system chooser.
 */
public class ShareHelper {

    private final Context context;

    public ShareHelper(Context context) {
        this.context = context;
    }

    public void shareImage(String url, String name) {
        // url must not be null, because isEmpty is called on it. An empty url sends only the name;
        // otherwise the name and the url are sent on two lines.
        String text = url.isEmpty() ? name : name + "\n" + url;
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.putExtra(Intent.EXTRA_TEXT, text);
        sendIntent.setType("text/plain");
        Intent chooser = Intent.createChooser(sendIntent, context.getResources().getString(R.string.share_using));
        // A context that is not an Activity has no task of its own, so starting an activity from
        // it needs FLAG_ACTIVITY_NEW_TASK.
        if (!(context instanceof Activity)) {
            chooser.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        try {
            context.startActivity(chooser);
        } catch (ActivityNotFoundException e) {
            // Nothing can share text here.
        }
    }
}
