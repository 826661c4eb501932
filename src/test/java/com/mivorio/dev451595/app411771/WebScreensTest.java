/*
 * Robolectric tests for the three copies of the WebView screen (Website453080, Website453081,
 * Facebook43474). Each test opens a screen, either from the launcher through
 * AppTestSupport.openFromLauncher or directly with a PAGE extra. It then calls the screen's
 * WebViewClient and DownloadListener callbacks by hand and checks what the shadow WebView loaded,
 * which intents started, and which toasts and dialogs appeared. The helpers find the WebView again
 * by R.id.webView1 on every call, so each check reads the view of the screen it was given. The
 * only state shared between tests is the Application, whose activity checking some tests turn on
 * after opening their screen.
 */
package com.mivorio.dev451595.app411771;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Website453080 ("Website"), Website453081 ("News") and Facebook43474 ("Facebook"): one WebView screen in three copies. */
@RunWith(RobolectricTestRunner.class)
public class WebScreensTest {

    private static final String PAGE = "com.mivorio.dev451595.app411771.NAVIGATION_PAGE";
    /**
     * Used to read string resources for the expected toasts, and through its shadow to turn on
     * activity checking.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    private static WebView webView(Activity screen) {
        return screen.findViewById(R.id.webView1);
    }

    /**
     * The shadow records the last loaded URL, the goBack count, the pushed history, the client and
     * the download listener, with no real web engine behind it.
     */
    private static ShadowWebView web(Activity screen) {
        return shadowOf(webView(screen));
    }

    /**
     * The client the screen installed on its WebView. Tests call its callbacks directly, since
     * Robolectric's WebView renders nothing and fires no page events.
     */
    private static WebViewClient client(Activity screen) {
        return web(screen).getWebViewClient();
    }

    /**
     * Builds the screen with an explicit intent carrying the PAGE extra. setup() runs it through
     * create, start and resume before it is returned.
     */
    private static Activity openWithPage(Class<? extends Activity> screen, String page) {
        return Robolectric.buildActivity(screen, new Intent(RuntimeEnvironment.getApplication(), screen).putExtra(PAGE, page)).setup().get();
    }

    /**
     * Both halves are sent because the default Activity back handling acts on the key-up that
     * follows a tracked key-down; a lone down event would not trigger it.
     */
    private static void pressBack(Activity screen) {
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }

    @Test
    public void eachScreenLoadsItsStartPage() throws Exception {
        // Each row pairs a launcher title, which must also be the action bar title, with the asset
        // folder whose index.html is that screen's start page.
        String[][] screens = {{"Website", "Website453080"}, {"News", "Website453081"}, {"Facebook", "Facebook43474"}};
        for (String[] screen : screens) {
            Activity activity = AppTestSupport.openFromLauncher(screen[0]);
            // The title is on the support action bar, so the screen is cast to AppCompatActivity
            // to read it.
            assertEquals(screen[0], ((android.support.v7.app.AppCompatActivity) activity).getSupportActionBar().getTitle());
            assertEquals("file:///android_asset/" + screen[1] + "/index.html", web(activity).getLastLoadedUrl());
        }
    }

    @Test
    public void navigationPageLoadsFromAssetsAndNewsRefusesDotDot() {
        // Page paths resolve under each screen's own asset folder. In News, a path that climbs out
        // with a percent-encoded parent step ("/%2e%2e/") is refused and the start page loads
        // instead.
        assertEquals("file:///android_asset/Website453080/page2.html", web(openWithPage(Website453080.class, "/page2.html")).getLastLoadedUrl());
        assertEquals("file:///android_asset/Website453081/page2.html", web(openWithPage(Website453081.class, "/page2.html")).getLastLoadedUrl());
        assertEquals("file:///android_asset/Website453081/index.html", web(openWithPage(Website453081.class, "/%2e%2e/page2.html")).getLastLoadedUrl());
    }

    @Test
    public void linkLoadsInPlaceAndBackWalksHistoryThenLeaves() throws Exception {
        Activity screen = AppTestSupport.openFromLauncher("Website");
        // False means the WebView follows the link itself, so links inside the assets stay in this
        // screen.
        assertFalse(client(screen).shouldOverrideUrlLoading(webView(screen), "file:///android_asset/Website453080/page2.html"));
        // With two history entries the first back goes back one page (one goBack call) and leaves
        // the screen open; the second back has nowhere to return to and finishes it.
        web(screen).pushEntryToHistory("file:///android_asset/Website453080/index.html");
        web(screen).pushEntryToHistory("file:///android_asset/Website453080/page2.html");
        pressBack(screen);
        assertEquals(1, web(screen).getGoBackInvocations());
        assertFalse(screen.isFinishing());
        pressBack(screen);
        assertTrue(screen.isFinishing());

        for (String title : new String[] {"Website", "News", "Facebook"}) {
            Activity crashed = AppTestSupport.openFromLauncher(title);
            // A null detail is passed, so the handler must cope without one; after the render
            // process is reported gone, back must still finish every copy of the screen.
            client(crashed).onRenderProcessGone(webView(crashed), null);
            pressBack(crashed);
            assertTrue(title, crashed.isFinishing());
        }
    }

    @Test
    public void refreshReloadsPageAndProgressShowsWhileLoading() throws Exception {
        Activity screen = AppTestSupport.openFromLauncher("News");
        // The item is looked up on the toolbar's own menu. Its expanded action view is the
        // progress shown between onPageStarted and onPageFinished.
        MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
        String page = "file:///android_asset/Website453081/page2.html";
        client(screen).onPageStarted(webView(screen), page, null);
        assertTrue(refresh.isActionViewExpanded());
        client(screen).onPageFinished(webView(screen), page);
        assertFalse(refresh.isActionViewExpanded());
        // Loading about:blank moves the last URL away from page2. The final assertion therefore
        // shows that refresh reloads the page the client last reported, not merely the WebView's
        // current URL.
        webView(screen).loadUrl("about:blank");
        assertTrue(shadowOf(screen).clickMenuItem(R.id.refresh));
        assertEquals(page, web(screen).getLastLoadedUrl());
    }

    @Test
    public void schemeLinksOpenTheirApps() throws Exception {
        Activity screen = AppTestSupport.openFromLauncher("Website");
        // Each row holds a link, the expected action and the expected data. For tel and sms,
        // spaces and brackets are dropped and the plus is percent-encoded ("tel:+1 (555) 0100"
        // becomes "tel:%2B15550100"). The sms query leaves the data and comes back as the sms_body
        // extra, URL-decoded. The other schemes pass through unchanged as ACTION_VIEW.
        String[][] links = {
                {"tel:+1 (555) 0100", Intent.ACTION_DIAL, "tel:%2B15550100"},
                {"sms:+15550100?body=Hi%20there", Intent.ACTION_SENDTO, "sms:%2B15550100"},
                {"mailto:studio@example.com", Intent.ACTION_VIEW, "mailto:studio@example.com"},
                {"geo:40.7,-74.0", Intent.ACTION_VIEW, "geo:40.7,-74.0"},
                {"market://details?id=com.example", Intent.ACTION_VIEW, "market://details?id=com.example"},
                {"vnd.youtube:abc", Intent.ACTION_VIEW, "vnd.youtube:abc"}};
        for (String[] link : links) {
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
            // getNextStartedActivity removes the intent it returns, so each pass of the loop reads
            // the intent its own link started.
            Intent started = shadowOf(screen).getNextStartedActivity();
            assertEquals(link[0], link[1], started.getAction());
            assertEquals(link[0], link[2], started.getDataString());
            if (link[0].startsWith("sms")) {
                assertEquals("Hi there", started.getStringExtra("sms_body"));
            }
        }
        // The app's own scheme names an activity: "mivorio:Contact18727" starts Contact18727.
        assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), "mivorio:Contact18727"));
        assertEquals(Contact18727.class.getName(), shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void schemeLinksWithNoAppShowTheirToasts() throws Exception {
        Activity screen = AppTestSupport.openFromLauncher("Facebook");
        // With checking on, startActivity throws ActivityNotFoundException when no activity
        // resolves the intent, and that exception leads each link to its toast.
        shadowOf(app).checkActivities(true);
        // Each row holds a link and its expected toast. smsto and vnd.youtube share the generic
        // message, and an unknown target of the app's scheme shows "Failed to open" followed by
        // the link.
        String[][] links = {
                {"tel:5550100", app.getString(R.string.dialer_not_available)},
                {"smsto:5550100", app.getString(R.string.no_app_found_to_open_url)},
                {"mailto:a@example.com", app.getString(R.string.no_email_clients_configured)},
                {"geo:0,0?q=Main+Street", app.getString(R.string.no_app_found_to_open_map_location)},
                {"market://details?id=x", app.getString(R.string.no_app_found_to_open_market_link)},
                {"vnd.youtube:abc", app.getString(R.string.no_app_found_to_open_url)},
                {"mivorio:Nowhere", "Failed to open mivorio:Nowhere"}};
        for (String[] link : links) {
            assertTrue(client(screen).shouldOverrideUrlLoading(webView(screen), link[0]));
            assertEquals(link[0], link[1], ShadowToast.getTextOfLatestToast());
        }
    }

    @Test
    public void downloadGoesToViewerThenFallsBackToUrl() throws Exception {
        Activity screen = AppTestSupport.openFromLauncher("News");
        String url = "https://www.example.com/guide.pdf";
        // Activity checking is still off here, so the first choice starts: a VIEW of the URL typed
        // application/pdf.
        web(screen).getDownloadListener().onDownloadStart(url, "", "attachment", "application/pdf", 10);
        Intent viewer = shadowOf(screen).getNextStartedActivity();
        assertEquals(url, viewer.getDataString());
        assertEquals("application/pdf", viewer.getType());

        // Now only an https browser filter with no MIME type is registered, so the typed intent
        // matches nothing. The screen falls back to an untyped VIEW of the same URL, which is why
        // the type is null.
        shadowOf(app).checkActivities(true);
        ComponentName browser = new ComponentName("com.example.browser", "com.example.browser.Main");
        IntentFilter https = new IntentFilter(Intent.ACTION_VIEW);
        https.addCategory(Intent.CATEGORY_DEFAULT);
        https.addDataScheme("https");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(browser, https);
        web(screen).getDownloadListener().onDownloadStart(url, "", "attachment", "application/pdf", 10);
        Intent opened = shadowOf(screen).getNextStartedActivity();
        assertEquals(url, opened.getDataString());
        assertNull(opened.getType());
    }

    @Test
    public void failedPageBlanksAndRetryReloads() throws Exception {
        Activity screen = AppTestSupport.openFromLauncher("Facebook");
        String page = "file:///android_asset/Facebook43474/index.html";
        client(screen).onPageStarted(webView(screen), page, null);
        // An error for a resource other than the page that started must not blank the view or show
        // a dialog.
        client(screen).onReceivedError(webView(screen), WebViewClient.ERROR_HOST_LOOKUP, "", "https://www.example.com/logo.png");
        assertNull(ShadowDialog.getLatestDialog());
        // An error for the page itself loads about:blank and shows the retry dialog.
        client(screen).onReceivedError(webView(screen), WebViewClient.ERROR_HOST_LOOKUP, "", page);
        assertEquals("about:blank", web(screen).getLastLoadedUrl());
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Please check your connection and try again.", ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
        // The dialog delivers the click through a main-looper message, so the looper is idled
        // before checking that the failed page loads again.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(page, web(screen).getLastLoadedUrl());
    }

    @Test
    public void recreateKeepsThePage() throws Exception {
        Activity screen = AppTestSupport.openFromLauncher("Facebook");
        web(screen).pushEntryToHistory("file:///android_asset/Facebook43474/index.html");
        web(screen).pushEntryToHistory("file:///android_asset/Facebook43474/page2.html");
        Bundle state = new Bundle();
        // The saved bundle goes to the new instance through setup(state). The checks expect the
        // WebView history to be restored, showing page2 with back possible, rather than the start
        // page being loaded afresh.
        androidx.test.platform.app.InstrumentationRegistry.getInstrumentation().callActivityOnSaveInstanceState(screen, state);
        Activity recreated = Robolectric.buildActivity(Facebook43474.class, screen.getIntent()).setup(state).get();
        assertEquals("file:///android_asset/Facebook43474/page2.html", web(recreated).getLastLoadedUrl());
        assertTrue(webView(recreated).canGoBack());
    }
}
