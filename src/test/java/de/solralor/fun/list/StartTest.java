/*
 * Tests the start from the splash screen. The normal start ends on the effects list, with the
 * launch counted, push channels subscribed, effects loaded and the first frame cached. With no
 * active network, the splash stays open under an error alert. With the stub server stopped, the
 * splash finishes and no effects response is stored. Each test gets a new AppHost and stops it
 * afterwards.
 */
package de.solralor.fun.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.widget.TextView;

import backend.cache.FileCacheStorage;
import backend.model.effect.Effect;

import com.parse.PushService;

import de.solralor.fun.AppHost;
import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.ui.MainEffectsListActivity;
import de.solralor.fun.ui.SplashScreenActivity;
import de.solralor.fun.utils.Utils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;
import java.util.Locale;
import java.util.Set;

/** The start from the launcher to the effects list, and its no-network and failure ends. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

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
    public void startCountsSubscribesLoadsEffectsCachesFirstFrameAndOpensList() {
        Context app = RuntimeEnvironment.getApplication();
        // launch returns the splash activity, and until(Class) returns the effects list once it is
        // on top.
        Activity splash = host.launch();
        MainEffectsListActivity list = host.until(MainEffectsListActivity.class);

        assertTrue(splash.isFinishing());
        // One launch in this host counts exactly once.
        assertEquals(1, P2FApplication.getInstance().getLaunchCounter());
        Set<String> channels = PushService.getSubscriptions(app);
        // Channel names come from the default locale. Under Locale.US they would be "country-US"
        // and "lang-en".
        assertTrue(channels.toString(), channels.contains("country-" + Locale.getDefault().getCountry()));
        assertTrue(channels.toString(), channels.contains("lang-" + Locale.getDefault().getLanguage()));
        List<Effect> effects = P2FApplication.getInstance().getEffectsResponse().getEffects().getEffectsList();
        assertEquals(3, effects.size()); // the free program gets no premium effect
        // The first effect's frame file in the resolved cache directory is non-empty by the time
        // the list shows, so it was fetched and written.
        assertTrue(FileCacheStorage.getCacheFile(Utils.resolveCacheDir(app), effects.get(0).getFrameUrl()).length() > 0);
        assertNull(ListSteps.shownAlert()); // no feedback request on the first launch
    }

    @Test
    public void noNetworkAtStartShowsTheErrorDialog() {
        ConnectivityManager connectivity = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network info is how the test makes the device look offline.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        Activity splash = host.launch();
        host.until(() -> ListSteps.shownAlert() != null);

        AlertDialog dialog = ListSteps.shownAlert();
        assertEquals(splash.getString(R.string.section_no_internet_connection),
                ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The start stops at the splash: it stays on top and is not finishing, so the user is left
        // on the error.
        assertTrue(host.current() instanceof SplashScreenActivity);
        assertFalse(splash.isFinishing());
    }

    @Test
    public void serverFailureClosesTheSplash() {
        // With the stub server stopped before launch, the app's requests fail.
        host.server.stop();
        Activity splash = host.launch();
        host.until(splash::isFinishing);

        // A failed start stores no effects response.
        assertNull(P2FApplication.getInstance().getEffectsResponse());
    }
}
