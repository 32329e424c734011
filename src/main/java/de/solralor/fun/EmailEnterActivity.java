/*
 * Asks for an email address after a payment and sends it with the transaction id to the
 * controller. onCreate reads the transaction id from the intent extras and wires the go button
 * only when it is present; otherwise an error dialog shows and the button gets no listener. The
 * click handler validates the address and calls setEmailAction synchronously between showing and
 * dismissing a progress dialog. Both the success dialog's OK button and a confirmed back press set
 * result 176 and finish, which is the code PayPalWebActivity waits for.
 */
package de.solralor.fun;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import de.solralor.fun.model.Response;
import de.solralor.fun.utils.PaymentUtils;

public class EmailEnterActivity extends PaymentActivity {

    /**
     * Stays null when onCreate took an error path; the listener that reads it is then never
     * attached.
     */
    private String transaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.emailenter_layout);

        Bundle extras = getIntent().getExtras();

        if (extras == null) {
            showErrorDialog();
        } else {

            // The key spelling must match the one PayPalWebActivity uses when it starts this
            // activity, or the lookup returns null.
            transaction = extras.getString("token.trasaction_extra");
            if(transaction == null) {
                showErrorDialog();
            } else {
                findViewById(R.id.go_button).setOnClickListener(goemailListener);
            }
        }
    }

    private View.OnClickListener goemailListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            EditText emailEditText = (EditText) findViewById(R.id.email_edittext);
            String emailStr = emailEditText.getText().toString();

            // Invalid addresses never reach the controller; the user sees an error dialog and can
            // try again.
            boolean isEmailValid = PaymentUtils.isEmailValid(emailStr);
            if (isEmailValid) {
                showProgressDialog();

                Response response = getController().setEmailAction(transaction, emailStr);
                dismissDialog();

                int errorCode = response.getErrorCode();
                // Any nonzero code counts as failure; the activity stays open so the user can
                // retry.
                if (errorCode != 0) {
                    // error
                    showErrorDialog(R.string.payment, R.string.fail_set_email, false);

                } else {
                    // success
                    AlertDialog.Builder successDialog = new AlertDialog.Builder(EmailEnterActivity.this);
                    successDialog.setTitle(R.string.success).
                            setMessage(R.string.thanks_suc);
                    successDialog.setNegativeButton(R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // PayPalWebActivity's onActivityResult checks for exactly 176 before
                            // finishing itself as well.
                            setResult(176);
                            finish();
                        }
                    });
                    successDialog.create().show();

                }
            } else {
                // incorrect email
                showErrorDialog(R.string.payment, R.string.incorrect_email, false);
            }
        };
    };

    @Override
    public void onBackPressed() {
        // Replaces the default back handling, so leaving needs confirmation and only the yes
        // button finishes.
        AlertDialog.Builder exitDialog = new AlertDialog.Builder(this);
        exitDialog.setTitle(R.string.email_exit).
                setMessage(R.string.sure_exit);
        exitDialog.setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Same result as the success path, so the calling activity closes whichever way
                // this one ends.
                setResult(176);
                finish();
            }
        }).setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int which) {
                dismissDialog();
            }
        }).create().show();
    }
    
 
}
