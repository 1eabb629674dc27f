/*
 * Two static helpers each build a fresh non-cancelable dialog from a layout, with the same 250 ms
 * scale-in animation. One is informational, with a single OK button. The other names a new version
 * and offers later and update buttons. Neither keeps any state, and since back and outside taps
 * are disabled, only their buttons close them.
 */
package app.belvira.leather.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.TextView;

import app.belvira.leather.R;
import app.belvira.leather.utils.NetworkHelper;

public class UpdateDialogs {

    /***
     * Shows the non-cancelable dont-update dialog with a single OK button
     */

    public static void showDontUpdateDialog(final Context context){
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        // Non-cancelable means back presses and outside taps are ignored, so OK is the only way
        // out.
        dialogBuilder.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.dont_update_dialog, null);
        dialogBuilder.setView(dialogView);

        final Dialog dialog = dialogBuilder.create();
        Button ok = dialogView.findViewById(R.id.ok_btn);


        //animation
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        // Overrides the animation resource's own duration so every dialog here scales in over 250
        // ms.
        animation.setDuration(250);
        dialogView.startAnimation(animation);

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    /***
     * Shows the non-cancelable update dialog with the new version name
     * given by argument; the update button opens the update page
     */
    public static void showUpdateDialog(final Context context, String versionName) {
        final AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setCancelable(false);

        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View dialogView = inflater.inflate(R.layout.update_dialog, null);
        dialogBuilder.setView(dialogView);

        final Dialog dialog = dialogBuilder.create();
        Button later = dialogView.findViewById(R.id.later_btn);
        Button update = dialogView.findViewById(R.id.update_btn);
        TextView new_version_name = dialogView.findViewById(R.id.new_version_name_tv);

        //animation
        Animation animation = AnimationUtils.loadAnimation(context, R.anim.scale_in);
        animation.setDuration(250);
        dialogView.startAnimation(animation);

        // The version name is shown exactly as passed, with no formatting.
        new_version_name.setText(versionName);
        update.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog closes first. Then NetworkHelper opens the address held in the
                // update_page string resource.
                dialog.dismiss();
                NetworkHelper netHelper = new NetworkHelper(context);
                netHelper.openUrl(context.getResources().getString(R.string.update_page));
            }
        });

        later.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Later only closes the dialog and records nothing, so the next caller shows it
                // again.
                dialog.dismiss();
            }
        });
        dialog.show();
    }
}
