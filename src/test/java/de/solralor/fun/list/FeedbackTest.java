/*
 * Checks the feedback request that the effects list shows once the launch counter reaches the
 * configured number. listAtThreshold raises the count by calling the application's onCreate four
 * more times, launches the app, and clears the splash's start of the list so that only starts
 * caused by the dialog remain. The tests press each button of the alert. Yes logs an event, opens
 * the market, or the store web page when no market app answers, and marks feedback done. No marks
 * it done and stops later requests. The neutral button leaves it open, so the next list shows a
 * new dialog.
 */
package de.solralor.fun.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;

import de.solralor.fun.AppHost;
import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.ui.MainEffectsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/** The feedback request once the launch count reaches the configured number. */
@RunWith(RobolectricTestRunner.class)
public class FeedbackTest {

    private AppHost host;

    @Before
    public void startHost() throws Exception {
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
    }

    @Test
    public void yesLogsTheEventAndOpensTheMarket() {
        MainEffectsListActivity list = listAtThreshold();
        AlertDialog request = ListSteps.shownAlert();
        assertNotNull(request);

        // click idles the main looper, so work posted by the button has run before the checks
        // below.
        click(request, DialogInterface.BUTTON_POSITIVE);

        Intent market = shadowOf(list).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, market.getAction());
        Uri uri = market.getData();
        assertEquals("market", uri.getScheme());
        // The market link names the app's package in its id parameter.
        assertEquals("de.solralor.fun", uri.getQueryParameter("id"));
        String event = list.getString(R.string.give_feedback_clicked);
        // The event is looked for in the log lines under the FlurryAgent tag that Robolectric's
        // ShadowLog keeps.
        assertTrue(ShadowLog.getLogsForTag("FlurryAgent").stream().anyMatch(log -> log.msg.contains(event)));
        assertTrue(P2FApplication.getInstance().isFeedbackDone());
    }

    @Test
    public void yesWithoutAMarketAppOpensTheStoreWebPage() {
        MainEffectsListActivity list = listAtThreshold();
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=de.solralor.fun"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        // Only the web intent resolves, to a made-up browser entry.
        shadowOf(list.getPackageManager()).addResolveInfoForIntent(web, browser);
        // With this on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, so the market intent cannot start and the app must fall back
        // to the web page.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true); // no market app answers

        click(ListSteps.shownAlert(), DialogInterface.BUTTON_POSITIVE);

        // Only the data URI is compared, which shows that the store web page was the one opened.
        assertEquals(web.getData(), shadowOf(list).getNextStartedActivity().getData());
        assertTrue(P2FApplication.getInstance().isFeedbackDone());
    }

    @Test
    public void noEndsTheRequestsForGood() {
        MainEffectsListActivity list = listAtThreshold();
        click(ListSteps.shownAlert(), DialogInterface.BUTTON_NEGATIVE);

        // Answering no starts no activity.
        assertNull(shadowOf(list).getNextStartedActivity());
        assertTrue(P2FApplication.getInstance().isFeedbackDone());
        openList();
        // Once feedback is done, a later list shows no request at all.
        assertNull(ListSteps.shownAlert());
    }

    @Test
    public void notYetAsksAgainOnTheNextLaunch() {
        listAtThreshold();
        AlertDialog first = ListSteps.shownAlert();
        // The neutral button is the "not yet" answer.
        click(first, DialogInterface.BUTTON_NEUTRAL);

        assertFalse(P2FApplication.getInstance().isFeedbackDone());
        openList();
        AlertDialog again = ListSteps.shownAlert();
        assertNotNull(again);
        // A different dialog object shows the request was made again, not that the old dialog was
        // left open.
        assertNotSame(first, again);
    }

    /** Four more launches of the process (five in all, the configured count), then the list. */
    private MainEffectsListActivity listAtThreshold() {
        for (int i = 0; i < 4; i++) {
            P2FApplication.getInstance().onCreate();
        }
        // If the configured count changes, this check fails here instead of as a missing dialog
        // further on.
        assertEquals(RuntimeEnvironment.getApplication().getResources()
                .getInteger(R.integer.launch_count_for_request_feedback), P2FApplication.getInstance().getLaunchCounter());
        host.launch();
        MainEffectsListActivity list = host.until(MainEffectsListActivity.class);
        shadowOf(list).clearNextStartedActivities(); // the splash's start of the list
        return list;
    }

    private void openList() {
        host.open(new Intent(RuntimeEnvironment.getApplication(), MainEffectsListActivity.class), -1);
        // Idling the main looper lets the new list's posted work run before the test looks for an
        // alert.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Without this idle, work the button posts to the main looper would not have run when the
        // caller checks.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
