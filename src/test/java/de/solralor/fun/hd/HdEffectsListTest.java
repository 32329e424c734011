/*
 * Launches the app in the HD build and checks how the effects list differs there. The loaded
 * effects must include the premium effect with id 4, and the list must show two rows on the
 * platinum background with no AdWhirl view in the ads layout. A second test switches the default
 * locale to French and checks that the server's "showdefault" news answer opens no VukeeDialog.
 * The locale is saved before each test and restored after it, because setting it affects the whole
 * process.
 */
package de.solralor.fun.hd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.view.ViewGroup;
import android.widget.ListView;

import backend.model.effect.Effect;

import com.adwhirl.AdWhirlLayout;

import de.solralor.fun.AppHost;
import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.list.ListSteps;
import de.solralor.fun.ui.MainEffectsListActivity;
import de.solralor.fun.ui.views.VukeeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.List;
import java.util.Locale;

/** The effects list's HD branches: premium effects, platinum background, no ads, no default news page. */
@RunWith(RobolectricTestRunner.class)
public class HdEffectsListTest {

    private static final int PLATINUM = 0xFFC9CCCF; // the colour of drawable/bkg_platinum

    private AppHost host;
    private Locale locale;

    @Before
    public void startHost() throws Exception {
        // Saved here so stopHost can undo the French locale that showdefaultShowsNoNewsInHd sets,
        // since Locale.setDefault changes the whole JVM and would leak into later tests.
        locale = Locale.getDefault();
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
        // Restored only after the host has stopped, so nothing still running sees the locale
        // change back partway through.
        Locale.setDefault(locale);
    }

    @Test
    public void hdListHasPremiumEffectsOnPlatinumWithoutAds() {
        MainEffectsListActivity list = ListSteps.launchToFullList(host);
        assertTrue(list.getResources().getBoolean(R.bool.is_HD_version));

        List<Effect> effects = P2FApplication.getInstance().getEffectsResponse().getEffects().getEffectsList();
        assertTrue(effects.stream().anyMatch(effect -> effect.getId() == 4)); // the premium effect
        // Rows hold two frames each, (n + 1) / 2 rows for n effects, so two rows means three or
        // four effects.
        assertEquals(2, ((ListView) list.findViewById(R.id.effects_list)).getChildCount());
        BitmapDrawable background = (BitmapDrawable) list.findViewById(R.id.bkg_id).getBackground();
        // Reading the top-left pixel checks the drawable's colour without depending on the
        // bitmap's size.
        assertEquals(PLATINUM, background.getBitmap().getPixel(0, 0));
        ViewGroup ads = list.findViewById(R.id.ads_layout);
        // Every child is checked one by one, so the test also passes when the layout is empty or
        // holds only views of other kinds.
        for (int i = 0; i < ads.getChildCount(); i++) {
            assertFalse(ads.getChildAt(i) instanceof AdWhirlLayout);
        }
    }

    @Test
    public void showdefaultShowsNoNewsInHd() {
        Locale.setDefault(Locale.FRANCE); // the server has no French news: it answers "showdefault"
        ListSteps.launchToFullList(host);

        // Every dialog shown during the launch is checked, not only the one showing now.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            assertFalse(dialog instanceof VukeeDialog);
        }
    }
}
