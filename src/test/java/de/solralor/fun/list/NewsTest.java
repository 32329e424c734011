/*
 * Tests the news dialog on the effects list. Each test sets the default locale, launches through
 * the AppHost, and checks the stored news id through P2FApplication. news() finds the VukeeDialog
 * now on screen among the dialogs Robolectric has recorded, and html() reads the page last loaded
 * into that dialog's WebView. The locale is saved before each test and restored after it, because
 * the tests change the JVM-wide default.
 */
package de.solralor.fun.list;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.webkit.WebView;

import de.solralor.fun.AppHost;
import de.solralor.fun.P2FApplication;
import de.solralor.fun.R;
import de.solralor.fun.ui.MainEffectsListActivity;
import de.solralor.fun.ui.views.VukeeDialog;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.util.Locale;

/** The news dialog on the effects list. */
@RunWith(RobolectricTestRunner.class)
public class NewsTest {

    private AppHost host;
    /**
     * The default locale at setup time. Locale.setDefault is JVM-wide, so without restoring it
     * later tests would run under US or France.
     */
    private Locale locale;

    @Before
    public void startHost() throws Exception {
        locale = Locale.getDefault();
        host = new AppHost();
    }

    @After
    public void stopHost() {
        host.stop();
        Locale.setDefault(locale);
    }

    @Test
    public void serverNewsIsShownAndItsIdStored() {
        Locale.setDefault(Locale.US);
        host.launch();
        // news() returns null until a VukeeDialog is showing, so this wait ends only once the
        // dialog is on screen.
        host.until(() -> news() != null);

        String html = html(news());
        assertTrue(html, html.contains("Postcards")); // the newest English item, id 7
        assertTrue(html, html.contains("images/vukeenews_header.png") && html.contains("images/vukeenews_bg_image.png"));
        // No placeholder tag starting "<vukee_" is left unreplaced in the page.
        assertFalse(html, html.contains("<vukee_"));
        // Server news cannot be cancelled, unlike the bundled page in
        // showdefaultShowsTheBundledPage.
        assertFalse(shadowOf(news()).isCancelable());
        assertEquals(7, P2FApplication.getInstance().getLastVukeeNewsId());
    }

    @Test
    public void noNewerNewsShowsNothing() {
        Locale.setDefault(Locale.US);
        // With id 7 already stored, the server's newest English item is not newer, so no dialog
        // appears and the id stays 7.
        P2FApplication.getInstance().setVukeeNewsId(7);
        ListSteps.launchToFullList(host);

        assertNull(news());
        assertEquals(7, P2FApplication.getInstance().getLastVukeeNewsId());
    }

    @Test
    public void showdefaultShowsTheBundledPage() {
        Locale.setDefault(Locale.FRANCE); // the server has no French news: it answers "showdefault"
        MainEffectsListActivity list = ListSteps.launchToFullList(host);

        String html = html(news());
        assertTrue(html, html.contains("<h1>" + list.getString(R.string.vknews_title) + "</h1>"));
        assertTrue(html, html.contains(list.getString(R.string.vknews_button_title)));
        assertTrue(shadowOf(news()).isCancelable());
        // The bundled page stores no news id, so the last id still reads 0.
        assertEquals(0, P2FApplication.getInstance().getLastVukeeNewsId());
    }

    /** The news dialog showing now, or null. */
    static Dialog news() {
        // getShownDialogs also keeps dialogs that were dismissed, so isShowing narrows the result
        // to the one on screen now. The first match is returned.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof VukeeDialog && dialog.isShowing()) {
                return dialog;
            }
        }
        return null;
    }

    /**
     * The news dialog must be non-null and must contain the WebView. The result is the data string
     * of the last loadDataWithBaseURL call, not of a URL load.
     */
    static String html(Dialog news) {
        WebView web = news.findViewById(R.id.vukee_dialog_webview);
        return shadowOf(web).getLastLoadDataWithBaseURL().data;
    }
}
