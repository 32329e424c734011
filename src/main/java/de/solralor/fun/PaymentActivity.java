package de.solralor.fun;

import android.app.Activity;
import android.os.Bundle;

import de.solralor.fun.model.IndexController;
import de.solralor.fun.utils.DialogHelper;

/**
 * Base of the payment screens: the order server's controller and the progress and error dialogs.
 * An error ends the screen when it is closed, unless the caller asks to stay.
 */
public class PaymentActivity extends Activity {

    private DialogHelper dialogHelper;
    private IndexController controller;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        dialogHelper = new DialogHelper(this);
        controller = new IndexController(this);
    }

    @Override
    protected void onDestroy() {
        dismissDialog();
        super.onDestroy();
    }

    public void showProgressDialog() {
        dialogHelper.showProgressDialog();
    }

    public void dismissDialog() {
        dialogHelper.dismissDialog();
    }

    public void showErrorDialog() {
        showErrorDialog(R.string.error, R.string.error_occurred);
    }

    public void showErrorDialog(int titleId, int messageId) {
        showErrorDialog(titleId, messageId, true);
    }

    public void showErrorDialog(int titleId, int messageId, boolean finishOnClose) {
        dialogHelper.showErrorDialog(titleId, getString(messageId), finishOnClose);
    }

    public void showErrorDialog(int titleId, String message) {
        dialogHelper.showErrorDialog(titleId, message, true);
    }

    public IndexController getController() {
        return controller;
    }
}
