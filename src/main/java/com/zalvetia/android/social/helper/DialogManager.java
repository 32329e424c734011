package com.zalvetia.android.social.helper;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;

import java.util.HashMap;
import java.util.Map;

/**
 * Shows a view in a dialog of its own and closes that dialog again when asked with the same view.
 */
public class DialogManager {
    private final Context context;
    private final Map<View, Dialog> dialogs = new HashMap<View, Dialog>();

    public DialogManager(Context context) {
        this.context = context;
    }

    public void showContentDialog(View view) {
        Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(view);
        dialogs.put(view, dialog);
        dialog.show();
    }

    public void hideContentDialog(View view) {
        Dialog dialog = dialogs.remove(view);
        if (dialog != null) {
            dialog.dismiss();
        }
    }
}
