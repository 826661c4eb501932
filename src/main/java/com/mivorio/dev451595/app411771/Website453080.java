/*
 * Hosts a WebView screen that loads one of three sources: a bundled asset page named in the
 * launching intent, a restored session, or a configured start URL. It then decides, link by link,
 * whether the WebView loads the link or another app opens it. onCreate sets up the WebView and
 * attaches two inner clients. ChromeClient answers storage-quota and geolocation prompts;
 * PageViewClient routes links by URI scheme and tracks page loads. The lifecycle callbacks and
 * PageViewClient share currentUrl, pageLoading, resumed and refreshItem, so the refresh indicator
 * and the connection-error dialog follow both. A geolocation prompt that needs runtime permission
 * parks its callback until onRequestPermissionsResult answers request code 1.
 */
package com.mivorio.dev451595.app411771;

import android.Manifest;
import android.annotation.TargetApi;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.DownloadListener;
import android.webkit.GeolocationPermissions;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebStorage;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public class Website453080 extends MivorioActivity {

    /**
     * When true, a link that is not internal and has no earlier branch in handleUrlLoading opens
     * outside the WebView, and sms/smsto links skip their own branch and reach that one.
     */
    private boolean externalLinks = false;
    /**
     * Set by onPageStarted and cleared by onPageFinished. onCreateOptionsMenu reads it, so a menu
     * built during a load still starts the refresh animation.
     */
    private boolean pageLoading = false;
    /**
     * onCreate reads it to enable WebView geolocation, and ChromeClient reads it on every prompt.
     * While it is false, every origin is denied without asking.
     */
    private boolean geolocationEnabled = false;
    /**
     * One flag drives built-in zoom, zoom support, overview mode and wide viewport together in
     * onCreate.
     */
    private boolean zoomEnabled = true;

    /**
     * Both fields are held from the permission request until onRequestPermissionsResult. Both must
     * be non-null there, or the result goes to the superclass.
     */
    private GeolocationPermissions.Callback pendingGeoCallback = null;
    private String pendingGeoOrigin = null;

    /**
     * Requested together with request code 1. The grant counts only when every entry in the result
     * is granted.
     */
    private static String[] locationPermissions = {
            Manifest.permission.ACCESS_FINE_LOCATION,
            Manifest.permission.ACCESS_COARSE_LOCATION
    };

    /**
     * Calls a public no-argument WebView method by name through reflection, so a method the
     * running platform lacks is skipped instead of failing the build or the call. Does nothing
     * when webView is null, for example after onRenderProcessGone has destroyed it.
     */
    private void invokeWebViewMethod(String methodName) {
        if (webView != null) {
            try {
                Method m = WebView.class.getMethod(methodName);
                m.invoke(webView);
            } catch (NoSuchMethodException e) {
                // No such method, ignore
            } catch (IllegalAccessException e) {
                // Not accesible, ignore
            } catch (InvocationTargetException e) {
                // Target not valid, ignore
            }
        }
    }

    /**
     * Static, so all instances share it. Only isParentReachable uses it.
     */
    private static MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();

    /**
     * Null before onCreate and after onRenderProcessGone. The lifecycle, key and menu callbacks
     * check for null before using it.
     */
    WebView webView;
    /**
     * URL of the last non-blank page whose load began. Refresh and the error-dialog retry load it,
     * and showConnectionError reacts only to failures of this URL.
     */
    private String currentUrl;
    /**
     * Null until onCreateOptionsMenu runs, so every animation call checks it first.
     */
    MenuItem refreshItem;
    /**
     * True between onResume and onPause. The connection-error dialog is shown only while it is
     * true.
     */
    private boolean resumed;
    int activityIndex = -1;

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Website453080_activity_title);
    }

    @Override
    protected boolean isDetailActivity() { return false; }

    @Override
    protected boolean isParentReachable() {
        // The parent screen is reachable only while the theme helper reports the "material" theme
        // as active.
        return themeHelper.isThemeActive(this, "material");
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // -1 means the index has not been looked up yet.
        if (activityIndex == -1)
            activityIndex = ThemeResolver.getActivityIndex(this);

        setToolbarTitle(R.string.Website453080_activity_title);

        // Manage cookies
        CookieSyncManager.createInstance(this);

        final PageViewClient pageViewClient = new PageViewClient();

        // The layout set in setContentView must contain webView1. Geolocation is switched on here,
        // before any page loads, when the flag allows it.
        webView = findViewById(R.id.webView1);
        webView.setWebChromeClient(new ChromeClient());

        if (geolocationEnabled) {
            webView.getSettings().setGeolocationEnabled(true);
        }
        webView.setWebViewClient(pageViewClient);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
        webView.getSettings().setLightTouchEnabled(true);

        // turn on DOM storage
        webView.getSettings().setDatabaseEnabled(true);
        // The database path is built from the package name, under the app's private data
        // directory.
        final String dbPath = "/data/data/" + getPackageName() + "/databases/";
        webView.getSettings().setDatabasePath(dbPath);
        webView.getSettings().setDomStorageEnabled(true);

        // From Lollipop on, HTTP content inside HTTPS pages loads in compatibility mode, and this
        // WebView accepts third-party cookies. Older versions keep the platform defaults.
        if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
            CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        // Plugins are switched on only for platform versions newer than ECLAIR_MR1.
        if (Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1)
            webView.getSettings().setPluginState(WebSettings.PluginState.ON);
        
        // Turn on zoom, if needed
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        // Zoom gestures can work while the on-screen zoom buttons stay hidden, whatever
        // zoomEnabled is.
        webView.getSettings().setDisplayZoomControls(false);
        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);

        // A download goes to any activity that can view its URL with the given MIME type. If none
        // exists, IntentHelper.openUrl gets the bare URL instead.
        webView.setDownloadListener(new DownloadListener() {
            public void onDownloadStart(String url, String userAgent,
                                        String contentDisposition, String mimetype,
                                        long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        String page = "";
        Intent intent = getIntent();
        if (intent != null)
            page = intent.getStringExtra("com.mivorio.dev451595.app411771.NAVIGATION_PAGE");

        String url;
        if (page != null && !page.equals("")) {
            url = "file:///android_asset/Website453080" + page;
            webView.loadUrl(url);
        } else if (savedInstanceState != null) {
            webView.restoreState(savedInstanceState);
        } else {
            webView.loadUrl(getString(R.string.Website453080_webview_content));
        }

        // Ads are loaded here and again in onDelayedAdLoad, into the same layout.
        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);

        AdLoader.loadAds(this, contentAdLayout);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.webview_options_menu, menu);

        // Kept so that onPageStarted and onPageFinished can expand and collapse its action view.
        refreshItem = menu.findItem(R.id.refresh);

        // Covers a page that started loading before the menu existed.
        if (pageLoading)
            startRefreshAnimation();

        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, contentAdLayout);
    }

    @Override
    protected void onDestroy() {
        // webView may already be null if the render process died.
        if (webView != null)
            webView.destroy();
        super.onDestroy();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back first steps through WebView history. The default back handling runs only when there
        // is no history or no WebView.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
            webView.goBack();
            return true;
        }

        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {

            // Prefers currentUrl so that a page replaced by about:blank after an error is retried,
            // instead of reloading the blank page.
            case R.id.refresh:
                if (webView != null) {
                    if (currentUrl != null)
                        webView.loadUrl(currentUrl);
                    else
                        webView.reload();
                }
                // The item is consumed even when the WebView is gone.
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pauses the WebView through reflection. onResume calls the matching method.
        invokeWebViewMethod("onPause");

        // Cookie syncing stops while paused and restarts in onResume.
        CookieSyncManager.getInstance().stopSync();
        resumed = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        // Only request code 1 with a parked callback and origin is routed to the WebView. Any
        // other result goes to the superclass.
        if (requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
            // Check if all permissions were granted
            boolean granted = grantResults.length > 0;

            for (int grantResult : grantResults) {
                if (grantResult != PackageManager.PERMISSION_GRANTED) {
                    granted = false;
                    break;
                }
            }

            // The last argument, false, asks the WebView not to remember the decision, so the next
            // prompt checks permissions again.
            pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);

            // Cleared so a later permission result cannot answer a finished prompt.
            pendingGeoCallback = null;
            pendingGeoOrigin = null;
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        invokeWebViewMethod("onResume");

        // Resumes the cookie syncing that onPause stopped. The resumed flag then allows error
        // dialogs again.
        CookieSyncManager.getInstance().startSync();
        resumed = true;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (webView != null) {
            // The history is written into the same Bundle that onCreate later passes to
            // restoreState.
            webView.saveState(outState);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    @Override
    protected void setContentView() {

        setContentView(R.layout.webview_main);
    }

    /**
     * Expands the refresh item's action view while a page loads. onPageFinished collapses it.
     */
    protected final void startRefreshAnimation() {

        if (refreshItem != null)
            android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
    }

    /**
     * Handles browser-level prompts from the WebView's pages.
     */
    private final class ChromeClient extends WebChromeClient {

        @Override
        public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota,
                                            long estimatedSize, long totalUsedQuota,
                                            WebStorage.QuotaUpdater quotaUpdater) {
            // Just give whatever is requested
            quotaUpdater.updateQuota(2 * estimatedSize);
        }

        @Override
        public void onGeolocationPermissionsShowPrompt(String origin,
                                                       GeolocationPermissions.Callback callback) {
            // When both location permissions are already granted, the origin is allowed at once.
            // Otherwise the callback is parked, and either the system request appears or an
            // explanation dialog comes first.
            if (geolocationEnabled) {
                if (ContextCompat.checkSelfPermission(Website453080.this, Manifest.permission.ACCESS_FINE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(Website453080.this, Manifest.permission.ACCESS_COARSE_LOCATION)
                                == PackageManager.PERMISSION_GRANTED) {
                    callback.invoke(origin, true, false);
                } else {
                    pendingGeoCallback = callback;
                    pendingGeoOrigin = origin;

                    // With no rationale needed for either permission, the system request is shown
                    // directly. Otherwise the dialog's OK button triggers the same request.
                    if (!ActivityCompat.shouldShowRequestPermissionRationale(
                                Website453080.this, Manifest.permission.ACCESS_FINE_LOCATION) &&
                            !ActivityCompat.shouldShowRequestPermissionRationale(
                                    Website453080.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
                        ActivityCompat.requestPermissions(Website453080.this,
                            locationPermissions, 1);
                    } else {
                        String msg = getString(R.string.location_permission_request);

                        DialogInterface.OnClickListener listener = new  DialogInterface.OnClickListener() {

                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Request permissions
                                        ActivityCompat.requestPermissions(Website453080.this,
                                                locationPermissions, 1);
                                        break;

                                    // Cancel and back-dismiss both deny through the parked
                                    // callback, and no permission request is made.
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        // Denied Permission
                                        pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                                        break;
                                }
                            }
                        };

                        // Show a dialog with the message
                        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {

                            public void onCancel(DialogInterface dialogInterface) {
                                // Denied Permission
                                pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
                            }
                        };

                        new AlertDialog.Builder(Website453080.this)
                                .setMessage(msg)
                                .setPositiveButton(android.R.string.ok, listener)
                                .setNegativeButton(android.R.string.cancel, listener)
                                .setOnCancelListener(onCancelListener).create().show();
                    }
                }
            } else {
                // Geolocation is off, so the origin is denied without asking.
                callback.invoke(origin, false, false);
            }
        }
    }

    /**
     * Decides where each link goes and keeps the activity's loading state and refresh indicator
     * current.
     */
    private final class PageViewClient extends WebViewClient {

        /**
         * Reacts only when the failing URL is the current page. Failures of other URLs, such as
         * subresources, are ignored. The page becomes about:blank, and onPageStarted keeps
         * currentUrl so Retry targets the failed address. onPageFinished then clears history so
         * Back does not return to the failed page.
         */
        private void showConnectionError(final WebView view, String urlString) {

            if (currentUrl != null && currentUrl.equals(urlString)) {
                view.loadUrl("about:blank");

                if (resumed && !isFinishing()) {

                    AlertDialog.Builder builder = new AlertDialog.Builder(Website453080.this);
                    builder.setTitle("No Internet connection");
                    builder.setMessage("Please check your connection and try again.");

                    builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // currentUrl is read at click time, so Retry loads whatever page most
                            // recently began loading.
                            if (currentUrl != null)
                                view.loadUrl(currentUrl);
                        }
                    });

                    builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });

                    builder.create().show();
                }
            }
        }

        /**
         * Records the target first, so an about:blank replay can launch it again. Returns false
         * and shows failureToast when startActivity throws; a toast id of 0 means no toast.
         */
        private boolean launchIntent(String action, Uri data, int failureToast) {

            lastRequestedUrl = data.toString();

            try {
                Intent openIntent = new Intent(action, data);
                startActivity(openIntent);
                return true;
            } catch (Exception e) {
                // Oops... the intent failed, so just ignore it
                if (failureToast != 0)
                    Toast.makeText(getApplicationContext(), failureToast, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Same recording and failure handling as launchIntent. The intent comes from
         * IntentHelper.createIntent with the original scheme, and the failure toast is fixed.
         */
        private boolean launchExternalIntent(Uri data, String originalScheme) {
            lastRequestedUrl = data.toString();

            try {
                Intent wrappedIntent = IntentHelper.createIntent(data, originalScheme);
                startActivity(wrappedIntent);
                return true;
            } catch (Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
            }

            return false;
        }

        /**
         * Returns true when the link is dealt with here and the WebView must not load it, and
         * false to let the WebView load it. Checks run in order: app URIs, tel, sms/smsto (only
         * when externalLinks is false), mailto, geo, market, vnd.youtube, the externalLinks
         * branch, then the about:blank replay.
         */
        private boolean handleUrlLoading(final WebView view, Uri uri) {
            String scheme = uri.getScheme();
            String urlString = uri.toString();

            // Links that are launched directly
            if (UriUtils.isAppUri(uri)) {
                if (!IntentHelper.openAppUri(Website453080.this, uri)) {
                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
                            Toast.LENGTH_SHORT).show();
                }
                lastRequestedUrl = uri.toString();
                return true;
            }

            // Handle phone links
            if ("tel".equals(scheme)) {
                // The phone URI is cleaned and rewritten before it reaches the dialer. A missing
                // dialer only shows a toast, and the link is still consumed.
                launchIntent(Intent.ACTION_DIAL, UriBuilder.rewrite(UriUtils.cleanPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // SMS links are only handled here when external links are not enabled
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchExternalIntent(UriBuilder.rewrite(uri, 5432), scheme);
                return true;
            }

            if ("mailto".equals(scheme)) {
                // Plain email address
                launchIntent(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418),
                        R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5432),
                        R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchIntent(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5383),
                        R.string.no_app_found_to_open_url);
                return true;
            }

            // Internal URIs stay in the WebView. Anything else is resolved and handed to another
            // app, and the resolved URL is recorded.
            if (externalLinks) {
                String targetUrl = null;
                Uri targetUri = null;

                try {
                    if (UriUtils.isInternal(uri)) {
                        lastRequestedUrl = urlString;
                        return false;
                    }

                    targetUri = UriBuilder.resolve(uri);
                    targetUrl = targetUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), targetUrl);
                    } catch (ActivityNotFoundException e) {
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }

                    lastRequestedUrl = targetUrl;
                    return true;
                } catch (Exception e) {
                    // We can't handle this URL, so ignore it
                    String errorAddress;

                    if (UriUtils.isInternal(uri)) {
                        errorAddress = UriUtils.trimForDisplay(UriUtils.toDisplayString(uri));
                    } else {
                        if (targetUri != null) {
                            Toast.makeText(getApplicationContext(),
                                    getString(R.string.failed_to_open_url, UriUtils.toDisplayString(targetUri)),
                                    Toast.LENGTH_SHORT).show();
                            lastRequestedUrl = targetUrl;
                            return true;
                        } else {
                            errorAddress = UriUtils.toDisplayString(uri);
                        }
                    }

                    Toast.makeText(getApplicationContext(),
                            getString(R.string.failed_to_open_url, errorAddress),
                            Toast.LENGTH_SHORT).show();
                    lastRequestedUrl = urlString;
                    return true;
                }
            }

            // Finally see if it's a standard URL
            if (!"file:///android_asset/webkit/".equals(urlString)) {
                if ("about:blank".equalsIgnoreCase(urlString)) {
                    // For about:blank, redirect the web view back to the last requested
                    // URL, because we don't want to show the error.
                    Uri lastRequestedUri = Uri.parse(lastRequestedUrl);
                    boolean handleLastUrl = false;

                    if (lastRequestedUri != null) {
                        String lastScheme = lastRequestedUri.getScheme();

                        // These schemes mark addresses an earlier branch sends elsewhere.
                        // Replaying them calls handleUrlLoading again; for example, a blank page
                        // after a tel: link opens the dialer again. Other addresses are reloaded
                        // in the WebView.
                        if ("mivorio".equals(lastScheme)
                                || "tel".equals(lastScheme)
                                || "mailto".equals(lastScheme)
                                || "geo".equals(lastScheme)
                                || "market".equals(lastScheme)
                                || "vnd.youtube".equals(lastScheme)
                                || "sms".equals(lastScheme)
                                || "smsto".equals(lastScheme))
                            handleLastUrl = true;
                    }

                    if (handleLastUrl) {
                        // It's AppHandler or handled external activity URL,
                        // process it again
                        handleUrlLoading(view, lastRequestedUri);
                    } else {
                        // It's a web page, just reload it
                        view.loadUrl(lastRequestedUrl);
                    }
                    return true;
                }

                lastRequestedUrl = urlString;
                return false;
            }

            // Ignore loading of file:///android_asset/webkit/
            return false;
        }

        /**
         * Starts empty, and every branch of handleUrlLoading that decides a link updates it.
         */
        String lastRequestedUrl = "";

        /**
         * The request-based overload, used from Android N, sends the request URL down the same
         * path.
         */
        @Override
        @TargetApi(Build.VERSION_CODES.N)
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            return handleUrlLoading(view, request.getUrl());
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {

            // An empty or null URL is consumed, without loading anything, and recorded as the last
            // request.
            if (url != null && !url.equals("")) {
                return handleUrlLoading(view, Uri.parse(url));
            } else {
                lastRequestedUrl = url;
                return true;
            }
        }

        @Override
        public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
            return super.shouldInterceptRequest(view, url);
        }

        @Override
        public void onReceivedError(final WebView view, int errorCode, String description, String failingUrl) {
            showConnectionError(view, failingUrl);
        }

        /**
         * Forwards with an empty description. showConnectionError compares against currentUrl, so
         * only main-page failures lead to the dialog.
         */
        @TargetApi(Build.VERSION_CODES.N)
        @Override
        public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
            // Forward to deprecated method
            int code = error.getErrorCode();
            onReceivedError(view, code, "", request.getUrl().toString());
        }

        @Override
        public void onLoadResource(WebView view, String url) {}

        @Override
        public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
            // Destroys the dead WebView and nulls the field, so later callbacks skip it. Returning
            // true tells the platform the app handled the loss and should keep running.
            if (webView != null) {
                webView.destroy();
                webView = null;
            }

            return true;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Clears the loading flag and collapses the refresh indicator that onPageStarted
            // expanded.
            pageLoading = false;

            if (refreshItem != null)
                android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);

            // Flushes cookies after every finished page, so they persist between sessions.
            CookieSyncManager.getInstance().sync();

            // Reset the history if we have hit the blank page
            if (url.equals("about:blank"))
                view.clearHistory();
        }

        @Override
        public void onPageStarted(WebView view, String url, Bitmap favicon) {
            // about:blank never replaces currentUrl, so refresh and Retry still target the page
            // that failed.
            if (!url.equals("about:blank"))
                currentUrl = url;

            pageLoading = true;
            startRefreshAnimation();
        }
    }
}
