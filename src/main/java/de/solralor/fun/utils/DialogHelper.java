package de.solralor.fun.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;

import de.solralor.fun.R;

/**
 * The progress and error dialogs of one screen, shared by the two screen bases
 * (Photo2FunActivity and PaymentActivity).
 */
public class DialogHelper {

    private final Activity activity;
    private ProgressDialog progressDialog;

    public DialogHelper(Activity activity) {
        this.activity = activity;
    }

    /**
     * Shows the loading dialog. While one shows, no second one is opened.
     */
    public void showProgressDialog() {
        if (progressDialog == null || !progressDialog.isShowing()) {
            progressDialog = ProgressDialog.show(activity, null, activity.getString(R.string.loading), true, false);
        }
    }

    /**
     * Closes the loading dialog; does nothing when none shows.
     */
    public void dismissDialog() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        progressDialog = null;
    }

    /**
     * Shows an error with an OK button. With finishOnClose the screen ends once the dialog is
     * closed, by OK or by back.
     */
    public void showErrorDialog(int titleId, String message, boolean finishOnClose) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setTitle(titleId)
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .create();
        if (finishOnClose) {
            dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

                @Override
                public void onDismiss(DialogInterface d) {
                    activity.finish();
                }
            });
        }
        dialog.show();
    }
}
