package de.solralor.fun.list;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.widget.ListView;

import backend.model.effect.Effect;

import de.solralor.fun.AppHost;
import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.ui.MainEffectsListActivity;
import de.solralor.fun.utils.Utils;

import java.util.List;

import org.robolectric.shadows.ShadowDialog;

/** Steps shared by the start and effects-list tests. */
public final class ListSteps {

    private ListSteps() {
    }

    /** Launches the app and waits until the effects list shows every frame. */
    public static MainEffectsListActivity launchToFullList(AppHost host) {
        host.launch();
        MainEffectsListActivity list = host.until(MainEffectsListActivity.class);
        waitForAllFrames(host, list);
        return list;
    }

    /** Waits until every frame is cached, the list has all its rows and they fill the list or all show. */
    public static void waitForAllFrames(AppHost host, MainEffectsListActivity list) {
        ListView rows = list.findViewById(R.id.effects_list);
        host.until(() -> {
            if (P2FApplication.getInstance().getEffectsResponse() == null || rows.getAdapter() == null) {
                return false;
            }
            List<Effect> all = P2FApplication.getInstance().getEffectsResponse().getEffects().getEffectsList();
            return all.stream().allMatch(e -> Utils.getBitmap(list, e.getFrameUrl()) != null)
                    && rows.getAdapter().getCount() == (all.size() + 1) / 2
                    && rows.getChildCount() > 0 && (rows.getChildCount() == rows.getAdapter().getCount()
                            || rows.getLastVisiblePosition() < rows.getAdapter().getCount() - 1);
        });
        for (int i = 0; i < 5; i++) {
            host.step();
        }
    }

    /** The alert dialog (not a progress dialog) showing now, or null. */
    public static AlertDialog shownAlert() {
        AlertDialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog) && dialog.isShowing()) {
                shown = (AlertDialog) dialog;
            }
        }
        return shown;
    }
}
