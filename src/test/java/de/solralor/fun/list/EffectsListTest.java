/*
 * Checks the main effects list. Frames go two to a row, a tap opens the frame screen with that
 * effect's id, and exactly one AdWhirl ad stays in the ads layout after two round trips to the
 * frame screen. Further tests add copies to the fake server's effects to get an odd count and
 * check the empty last slot. The rest reopen the list after the server stops to show that the
 * stored list is reused, and open the list without a stored list, where it loads the effects
 * itself or finishes if the server is down. ads counts the AdWhirl views in a layout.
 */
package de.solralor.fun.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.model.effect.Effect;

import com.adwhirl.AdWhirlLayout;

import de.solralor.fun.AppHost;
import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.ui.MainEffectsListActivity;
import de.solralor.fun.ui.ShowFrameActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

/** The effects list, two frames to a row, its tap, its ads and its stored list. */
@RunWith(RobolectricTestRunner.class)
public class EffectsListTest {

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
    public void framesShowTwoToARowWithAnAdAndATapOpensTheFrameScreen() {
        MainEffectsListActivity list = ListSteps.launchToFullList(host);
        ListView rows = list.findViewById(R.id.effects_list);
        List<Effect> effects = P2FApplication.getInstance().getEffectsResponse().getEffects().getEffectsList();

        assertEquals(2, rows.getAdapter().getCount()); // three effects: two rows
        View first = rows.getChildAt(0);
        // Both slots of the first row have a frame bitmap as their background.
        assertNotNull(((BitmapDrawable) first.findViewById(R.id.list_item_left_image).getBackground()).getBitmap());
        assertNotNull(((BitmapDrawable) first.findViewById(R.id.list_item_right_image).getBackground()).getBitmap());
        assertEquals(1, ads(list.findViewById(R.id.ads_layout)));

        // Covered by the frame screen and back twice, the list still has one ad.
        for (int i = 0; i < 2; i++) {
            // The right image of row 0 is the second effect, which is why effects.get(1) is
            // expected below.
            rows.getChildAt(0).findViewById(R.id.list_item_right_image).performClick();
            ShowFrameActivity frame = host.until(ShowFrameActivity.class);
            assertEquals(effects.get(1).getId(), frame.getIntent().getIntExtra("extra_effects_to_show", -1));
            frame.findViewById(R.id.finish).performClick();
            // Waits until the list is current again before the next round, so the next tap reaches
            // the list and not the closing frame screen.
            host.until(() -> host.current() == list);
        }
        // Coming back to the list must not add a second ad.
        assertEquals(1, ads(list.findViewById(R.id.ads_layout)));
    }

    @Test
    public void oddListScrolledToItsEndLeavesTheLastRightSlotEmpty() throws Exception {
        JSONArray given = host.server.getEffects();
        for (int id = 4; id <= 7; id++) {
            // Effect 0 is copied through its JSON text, so each copy is a new object and only its
            // id changes: 3 + 4 = 7 effects, which makes (7 + 1) / 2 = 4 rows with the last right
            // slot empty.
            given.put(new JSONObject(given.getJSONObject(0).toString()).put("id", id));
        }
        MainEffectsListActivity list = ListSteps.launchToFullList(host);
        ListView rows = list.findViewById(R.id.effects_list);
        assertEquals(4, rows.getAdapter().getCount());
        rows.setSelection(3);
        // Row 3 may start off screen, so the list is scrolled to it and the test waits until it is
        // laid out.
        host.until(() -> rows.getLastVisiblePosition() == 3);

        // getChildAt counts from the first visible row, so the adapter position 3 is moved back by
        // getFirstVisiblePosition.
        View last = rows.getChildAt(3 - rows.getFirstVisiblePosition());
        assertNotNull(last.findViewById(R.id.list_item_left_image).getBackground());
        View right = last.findViewById(R.id.list_item_right_image);
        assertEquals(View.INVISIBLE, right.getVisibility());
        // performClick returns false when no click listener is set, so the empty slot cannot be
        // tapped.
        assertFalse(right.performClick());
    }

    @Test
    public void storedListIsReusedWithoutTheServer() {
        ListSteps.launchToFullList(host);
        host.server.stop(); // a second get_effects would now fail and close the screen
        MainEffectsListActivity again = (MainEffectsListActivity) host.open(
                new Intent(RuntimeEnvironment.getApplication(), MainEffectsListActivity.class), -1);
        ListSteps.waitForAllFrames(host, again);

        // The screen did not close, which it would have done had it asked the stopped server
        // again.
        assertFalse(again.isFinishing());
        assertEquals(2, ((ListView) again.findViewById(R.id.effects_list)).getChildCount());
    }

    @Test
    public void listWithoutStoredListLoadsItItself() {
        MainEffectsListActivity list = (MainEffectsListActivity) host.open(
                new Intent(RuntimeEnvironment.getApplication(), MainEffectsListActivity.class), -1);
        ListSteps.waitForAllFrames(host, list);

        // Loaded on its own, the list holds the three effects the fake server gives.
        assertEquals(3, P2FApplication.getInstance().getEffectsResponse().getEffects().getEffectsList().size());
        assertEquals(2, ((ListView) list.findViewById(R.id.effects_list)).getChildCount());
    }

    @Test
    public void listWithoutStoredListClosesOnServerFailure() {
        host.server.stop();
        MainEffectsListActivity list = (MainEffectsListActivity) host.open(
                new Intent(RuntimeEnvironment.getApplication(), MainEffectsListActivity.class), -1);
        // With no stored list and the server down, the screen finishes itself.
        host.until(list::isFinishing);
    }

    /**
     * Only AdWhirlLayout views placed directly in the group are counted, not ones nested deeper.
     */
    static int ads(ViewGroup group) {
        int ads = 0;
        for (int i = 0; i < group.getChildCount(); i++) {
            if (group.getChildAt(i) instanceof AdWhirlLayout) {
                ads++;
            }
        }
        return ads;
    }
}
