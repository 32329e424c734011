package de.solralor.fun;

import static org.junit.Assert.assertTrue;

import android.widget.ListView;

import de.solralor.fun.list.ListSteps;
import de.solralor.fun.ui.MainEffectsListActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

/**
 * The start: the app launched as its launcher does, up to the effects list with its frames, which
 * it leaves as a screenshot in target/. Run it alone with the README's start commands.
 */
@RunWith(RobolectricTestRunner.class)
public class AppStart {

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
    public void reachesTheEffectsListWithItsFrames() throws Exception {
        MainEffectsListActivity list = ListSteps.launchToFullList(host);
        ListView effects = list.findViewById(R.id.effects_list);
        boolean hd = list.getResources().getBoolean(R.bool.is_HD_version);
        File shot = host.screenshot(hd ? "start-hd.png" : "start-free.png");
        System.out.println((hd ? "HD" : "free") + " program reached " + list.getClass().getSimpleName()
                + " with " + effects.getAdapter().getCount() + " rows; screenshot " + shot);
        assertTrue(shot.length() > 0);
    }
}
