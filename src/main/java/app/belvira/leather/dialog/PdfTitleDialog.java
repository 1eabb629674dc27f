package app.belvira.leather.dialog;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import app.belvira.leather.R;
import app.belvira.leather.utils.ProgressHelper;

/**
 * Non-cancelable dialog asking for a title, with the soft keyboard opened for as long as it is
 * open.
 */
public class PdfTitleDialog {

    ProgressHelper progressHelper;
    Activity activity;
    public PdfTitleDialog(Activity activity){
        this.activity=activity;
        progressHelper=new ProgressHelper(activity);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    public void show () {
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        // Back and outside taps do not close it, so close_ll and ok_btn are the only exits. Both
        // close the soft keyboard.
        builder.setCancelable(false);

        final LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        @SuppressLint("InflateParams") final View v = inflater.inflate(R.layout.pdf_title_dialog, null);
        builder.setView(v);
        final AlertDialog dialog = builder.create();

        final Button ok_btn=v.findViewById(R.id.pdf_title_ok_btn);
        // pdf_title_et is read through TextView, which EditText extends.
        final TextView title_tv=v.findViewById(R.id.pdf_title_et);
        final LinearLayout close_ll=v.findViewById(R.id.close_dialog_ll);

        Animation animScale = AnimationUtils.loadAnimation(activity, R.anim.scale_in);
        animScale.setDuration(250);
        v.startAnimation(animScale);
        // The dialog's own window opens the keyboard for the title field. Each exit path closes it.
        dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);


        close_ll.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();

                progressHelper.detach(activity);
            }
        });

        ok_btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is trimmed and may be empty. It is passed on unchanged.
                String title=title_tv.getText().toString().trim();
                progressHelper.detach(activity);
                dialog.dismiss();
                // setCallback must have been called before OK is tapped. The callback runs after
                // the dialog is dismissed.
                callback.onTitleEntered(title);
            }
        });
        dialog.show();
    }

    public OnTitleListener callback;
    public interface OnTitleListener {
        void onTitleEntered(String title);
    }

    public void setCallback(OnTitleListener callback) {
        this.callback = callback;
    }
}
