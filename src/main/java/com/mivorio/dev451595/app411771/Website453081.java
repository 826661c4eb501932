/*
 * Shows one web page in a toolbar activity. onCreate sets up the WebView, attaches the two inner
 * clients, then loads one of three things: an asset page named by an intent extra, the saved
 * state, or a URL from resources. CustomWebViewClient decides for each navigation whether the
 * WebView loads it or another app gets it through an intent, and it records lastUrl so a later
 * about:blank can be sent back there. currentUrl, pageLoading, resumed and refreshMenuItem are
 * shared between the clients and the lifecycle and menu callbacks. A geolocation prompt keeps its
 * callback in geoCallback and geoOrigin until onRequestPermissionsResult answers it.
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

public class Website453081 extends MivorioActivity {
	/**
	 * onRequestPermissionsResult only handles results that carry this code while a geolocation
	 * callback is pending.
	 */
	private static final int LOCATION_PERMISSION_REQUEST_CODE = 1;

	/**
	 * Both permissions are requested together, and geolocation is allowed only when every returned
	 * result is granted.
	 */
	private static String[] locationPermissions = {
			android.Manifest.permission.ACCESS_FINE_LOCATION,
			android.Manifest.permission.ACCESS_COARSE_LOCATION
	};

	/**
	 * -1 means not yet resolved; onCreate fills it from ThemeResolver only while it is still -1.
	 */
	int activityIndex = -1;
	/**
	 * URL of the last page that started loading, never about:blank; retry, refresh and error
	 * filtering all use it.
	 */
	private String currentUrl;
	WebView webView;

	/**
	 * True between onResume and onPause; handleLoadError shows its retry dialog only while this is
	 * true.
	 */
	private boolean resumed;
	private static ThemeHelper themeHelper = new ThemeHelper();
	private int dialogRequestCode = -1;
	/**
	 * When true, sms links skip their own branch, and every non-internal URL is resolved and
	 * opened outside the WebView.
	 */
	private boolean customSchemeHandling = false;
	/**
	 * Set in onPageStarted and cleared in onPageFinished, so a menu created during a load can
	 * still start the refresh animation.
	 */
	private boolean pageLoading = false;
    private MenuItem refreshMenuItem;

	/**
	 * When false, every geolocation prompt is denied at once and onCreate leaves WebView
	 * geolocation off.
	 */
	private boolean geolocationEnabled = false;
	private boolean zoomEnabled = true;
	/**
	 * Pending geolocation answer kept while a runtime permission request is in progress; cleared
	 * once onRequestPermissionsResult invokes it.
	 */
	private GeolocationPermissions.Callback geoCallback = null;
	private String geoOrigin = null;

	/**
	 * Looks up a public no-argument WebView method by name through reflection, so a method the
	 * running platform lacks is skipped without error; does nothing after the WebView was
	 * destroyed and nulled.
	 */
	private void invokeWebViewMethod(String name) {
		if (webView != null) {
			try {
				Method method = WebView.class.getMethod(name);
				method.invoke(webView);
			} catch (NoSuchMethodException | IllegalAccessException | InvocationTargetException e) {
				// Ignore as if the method does not exist then it doesn't matter
			}
		}
	}

	/**
	 * Expanding the refresh item's action view shows the loading state and onPageFinished
	 * collapses it; this is a no-op until onCreateOptionsMenu has stored the item.
	 */
	protected final void startRefreshAnimation() {
		if (refreshMenuItem != null) {
			android.support.v4.view.MenuItemCompat.expandActionView(refreshMenuItem);
		}
	}

	/**
	 * Returns false if any segment equals "..", checked after URL-decoding and trimming, with both
	 * slash kinds as separators. Example: "/help/%2E%2E/x" decodes to "/help/../x", so the result
	 * is false; "/help/index.html" gives true.
	 */
	private static boolean isAssetPagePath(String page) {
		String decoded = Uri.decode(page);
		for (String segment : decoded.split("[/\\\\]")) {
			if (segment.trim().equals("..")) {
				return false;
			}
		}
		return true;
	}

	private final class CustomWebViewClient extends WebViewClient {
		/**
		 * Last URL this client kept or sent to another app; an about:blank navigation replays it.
		 */
		String lastUrl = "";

		/**
		 * Returns true when the navigation is consumed here (an app is launched or a toast is
		 * shown) and false when the WebView should load it. Checks run in this order: app URIs,
		 * tel, sms (only without custom handling), mailto, geo, market, vnd.youtube, the custom
		 * handling block, the webkit asset URL, about:blank, then ordinary loading.
		 */
		private boolean handleUrl(WebView webView, Uri uri) {
			final String scheme = uri.getScheme();
			final String url = uri.toString();

			if (UriUtils.isAppUri(uri)) {
				if (!IntentHelper.openAppUri(Website453081.this, uri)) {
					// Even when opening fails, the URI is consumed and remembered, so the WebView
					// never tries to load it.
					Toast.makeText(getApplicationContext(),
							getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)),
							Toast.LENGTH_SHORT).show();
				}

				lastUrl = uri.toString();
				return true;
			}

			// Customise specific scheme handling
			if ("tel".equals(scheme)) {
				// The phone URI is cleaned before rewriting; startIntent records it in lastUrl and
				// shows a toast if no dialer exists.
				startIntent(Intent.ACTION_DIAL,
						UriBuilder.rewrite(UriUtils.cleanPhoneUri(uri), 5432),
						R.string.dialer_not_available);
				return true;
			}

			// With custom handling on, sms and smsto fall through to the custom block below
			// instead.
			if (!customSchemeHandling) {
				if ("sms".equals(scheme) || "smsto".equals(scheme)) {
					final Uri schemeUri = UriBuilder.rewrite(uri, 5432);
					openExternalUri(schemeUri, scheme);
					return true;
				}
			}

			if ("mailto".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW,
						UriBuilder.rewrite(uri, 5418),
						R.string.no_email_clients_configured);
				return true;
			}

			if ("geo".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW,
						UriBuilder.rewrite(uri, 5418),
						R.string.no_app_found_to_open_map_location);
				return true;
			}

			if ("market".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW,
						UriBuilder.rewrite(uri, 5432),
						R.string.no_app_found_to_open_market_link);
				return true;
			}

			if ("vnd.youtube".equals(scheme)) {
				startIntent(Intent.ACTION_VIEW,
						UriBuilder.rewrite(uri, 5383),
						R.string.no_app_found_to_open_url);
				return true;
			}

			// Perform custom scheme handling when enabled
			if (customSchemeHandling) {
				// Both stay null until resolve succeeds, so the fallback after the catch can tell
				// how far the try block got.
				Uri schemeUri = null;
				String schemeUrl = null;

				try {
					// Let the WebView load these URLs itself
					if (UriUtils.isInternal(uri)) {
						lastUrl = url;
						return false;
					}

					schemeUri = UriBuilder.resolve(uri);
					schemeUrl = schemeUri.toString();

					try {
						// Only a missing handler is caught here; any other exception from resolve
						// or openUrl ends the try block and reaches the fallback toasts.
						IntentHelper.openUrl(webView.getContext(), schemeUrl);
					} catch (ActivityNotFoundException e) {
						Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url,
								Toast.LENGTH_SHORT).show();
					}

					lastUrl = schemeUrl;
					return true;
				} catch (Exception e) {
					// Handle any exceptions below
				}

				// Reached only after an exception; the toast names the most specific URI
				// available: the original internal one, the resolved one, or the raw input.
				if (UriUtils.isInternal(uri)) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.trimForDisplay(UriUtils.toDisplayString(uri))),
							Toast.LENGTH_SHORT).show();
					lastUrl = url;
					return true;
				}

				if (schemeUri != null) {
					Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
							UriUtils.toDisplayString(schemeUri)),
							Toast.LENGTH_SHORT).show();
					lastUrl = schemeUrl;
					return true;
				}

				Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url,
						UriUtils.toDisplayString(uri)),
						Toast.LENGTH_SHORT).show();
				lastUrl = url;
				return true;
			}

			// Handle android_asset URLs
			if ("file:///android_asset/webkit/".equals(url)) {
				// The bundled webkit asset page loads normally without updating lastUrl.
				return false;
			}

			// Handle about blank URLs
			if ("about:blank".equalsIgnoreCase(url)) {
				// about:blank itself is never loaded. If lastUrl has one of the externally handled
				// schemes it is dispatched again through handleUrl; otherwise lastUrl is loaded.
				// Example: after a mailto link, lastUrl holds the rewritten mailto URI, so
				// about:blank reopens the mail app.
				Uri lastUri = Uri.parse(lastUrl);

				boolean handleLastUrl = false;
				if (lastUri != null) {
					final String lastScheme = lastUri.getScheme();

					handleLastUrl |= "mivorio".equals(lastScheme);
					handleLastUrl |= "tel".equals(lastScheme);
					handleLastUrl |= "mailto".equals(lastScheme);
					handleLastUrl |= "geo".equals(lastScheme);
					handleLastUrl |= "market".equals(lastScheme);
					handleLastUrl |= "vnd.youtube".equals(lastScheme);
					handleLastUrl |= "sms".equals(lastScheme);
					handleLastUrl |= "smsto".equals(lastScheme);
				}

				if (handleLastUrl) {
					handleUrl(webView, lastUri);
				} else {
					webView.loadUrl(lastUrl);
				}
				return true;
			}

			// Ordinary URLs load in the WebView and become the new lastUrl.
			lastUrl = url;
			return false;
		}

		/**
		 * lastUrl is set before the attempt, so a failed launch can still be replayed by
		 * about:blank; any exception gives a toast and false, and handleUrl returns true either
		 * way.
		 */
		private boolean openExternalUri(Uri uri, String scheme) {
			lastUrl = uri.toString();
			try {
				Intent sendIntent = IntentHelper.createIntent(uri, scheme);
				startActivity(sendIntent);
				return true;
			} catch (Exception e) {
				Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return false;
			}
		}

		/**
		 * Same pattern as openExternalUri; an errorId of 0 suppresses the toast.
		 */
		private boolean startIntent(String action, Uri schemeUri, int errorId) {
			lastUrl = schemeUri.toString();
			try {
				final Intent intent = new Intent(action, schemeUri);
				startActivity(intent);
				return true;
			} catch (Exception e) {
				if (errorId != 0) {
					Toast.makeText(getApplicationContext(), errorId, Toast.LENGTH_SHORT).show();
				}
				return false;
			}
		}

		private void handleLoadError(final WebView webView, final String url) {
			// Resource failures carry other URLs, so only a failure of the current main page
			// triggers the about:blank replacement and the dialog.
			if (currentUrl == null || !currentUrl.equals(url)) {
				// We are not interested in errors for other URLS
				return;
			}

			// Cancel loading
			webView.loadUrl("about:blank");

			// The blank page is still loaded when the activity is paused or finishing; only the
			// dialog is skipped then.
			if (!resumed || isFinishing()) {
				return;
			}

			// Offer to retry loading the page
			final AlertDialog.Builder builder = new AlertDialog.Builder(Website453081.this);
			builder.setTitle("No Internet connection");
			builder.setMessage("Please check your connection and try again.");
			builder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					if (currentUrl != null) {
						// currentUrl is read when the button is clicked, not when the dialog was
						// built.
						webView.loadUrl(currentUrl);
					}
				}
			});
			builder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			});
			builder.create().show();
		}

		@Override
		public void onPageStarted(WebView view, String url, Bitmap favicon) {
			// The about:blank used after errors does not overwrite currentUrl, so retry and
			// refresh still target the failed page.
			if (!url.equals("about:blank")) {
				currentUrl = url;
			}
			pageLoading = true;
			startRefreshAnimation();
		}

		@Override
		public void onPageFinished(WebView view, String url) {
			pageLoading = false;
			if (refreshMenuItem != null) {
				android.support.v4.view.MenuItemCompat.collapseActionView(refreshMenuItem);
			}
			// Cookies are flushed after every finished page.
			CookieSyncManager.getInstance().sync();

			if (url.equals("about:blank")) {
				// Clearing history after about:blank makes canGoBack false, so the next back key
				// press in onKeyDown reaches super.
				view.clearHistory();
			}
		}

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			// Legacy and request-based overloads both funnel into handleLoadError with the failing
			// URL.
			handleLoadError(view, failingUrl);
		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			handleLoadError(view, request.getUrl().toString());
		}

		@Override
		public boolean onRenderProcessGone (WebView view, RenderProcessGoneDetail detail) {
			// Destroys and nulls the WebView and returns true to report the loss as handled; menu,
			// back key, pause, resume, save and destroy paths all null-check webView afterwards.
			if (webView != null) {
				webView.destroy();
				webView = null;
			}
			return true;
		}

		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}

		@Override
		public void onLoadResource(WebView view, String url) {

		}

		@TargetApi(Build.VERSION_CODES.N)
		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest request) {
			// Request-based overload passes the request URI straight to handleUrl.
			return handleUrl(webView, request.getUrl());
		}

		@Override
		public boolean shouldOverrideUrlLoading(WebView webView, String url) {
			// A null or empty URL is consumed without loading and stored as lastUrl.
			if (url == null || url.equals("")) {
				lastUrl = url;
				return true;
			}
			return handleUrl(webView, Uri.parse(url));
		}

	}

	private final class CustomWebChromeClient extends WebChromeClient {
		@Override
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) {
			// Grants twice the estimated size, e.g. an estimate of 5 MB allows 10 MB.
			quotaUpdater.updateQuota(estimatedSize * 2);
		}

		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, GeolocationPermissions.Callback callback) {
			if (!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}

			if (ContextCompat.checkSelfPermission(Website453081.this,
					Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
					ContextCompat.checkSelfPermission(Website453081.this,
							Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Allow geo location as we have permissions
				callback.invoke(origin, true, false);
				return;
			}

			geoCallback = callback;
			geoOrigin = origin;

			if (ActivityCompat.shouldShowRequestPermissionRationale(Website453081.this,
					Manifest.permission.ACCESS_FINE_LOCATION) || ActivityCompat.shouldShowRequestPermissionRationale(Website453081.this,
					Manifest.permission.ACCESS_COARSE_LOCATION)) {
				String reason = getString(R.string.location_permission_request);
				final DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// Cancel or dismissing the dialog denies at once; OK starts the permission
						// request, whose answer arrives in onRequestPermissionsResult.
						if (which == DialogInterface.BUTTON_NEGATIVE) {
							geoCallback.invoke(geoOrigin, false, false);
						} else if (which == DialogInterface.BUTTON_POSITIVE) {
							ActivityCompat.requestPermissions(Website453081.this, locationPermissions,
									LOCATION_PERMISSION_REQUEST_CODE);
						}
					}
				};
				final DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						geoCallback.invoke(geoOrigin, false, false);
					}
				};
				new AlertDialog.Builder(Website453081.this)
						.setMessage(reason)
						.setPositiveButton(android.R.string.ok, listener)
						.setNegativeButton(android.R.string.cancel, listener)
						.setOnCancelListener(cancelListener)
						.create()
						.show();
			} else {
				ActivityCompat.requestPermissions(Website453081.this, locationPermissions,
						LOCATION_PERMISSION_REQUEST_CODE);
			}
		}
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Website";
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isParentReachable() {
		// The parent is reachable only while the material theme is active.
		return themeHelper.isThemeActive(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.webview_main);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// The clients and settings are applied before any loadUrl, so the first navigation already
		// goes through them.
		super.onCreate(savedInstanceState);

		if (activityIndex == -1)
			activityIndex = ThemeResolver.getActivityIndex(this);

		setToolbarTitle(R.string.Website453081_activity_title);

		// Must exist before onResume, onPause and onPageFinished call
		// CookieSyncManager.getInstance().
		CookieSyncManager.createInstance(this);

		webView = (WebView) findViewById(R.id.webView1);

		webView.setWebChromeClient(new CustomWebChromeClient());

		if (geolocationEnabled) {
			webView.getSettings().setGeolocationEnabled(true);
		}

		webView.setWebViewClient(new CustomWebViewClient());
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
		webView.getSettings().setLightTouchEnabled(true);
		webView.getSettings().setDatabaseEnabled(true);
		// Database path is built from the package name under the app's data directory.
		webView.getSettings().setDatabasePath("/data/data/" + getPackageName() + "/databases/");
		webView.getSettings().setDomStorageEnabled(true);
		// Mixed content in compatibility mode and third-party cookies are only set on Lollipop and
		// newer.
		if (android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
			webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
			CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
		}
		if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
			webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
		// All zoom-related flags follow zoomEnabled, while the on-screen zoom buttons stay hidden.
		webView.getSettings().setBuiltInZoomControls(zoomEnabled);
		webView.getSettings().setDisplayZoomControls(false);
		webView.getSettings().setSupportZoom(zoomEnabled);
		webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
		webView.getSettings().setUseWideViewPort(zoomEnabled);
		// A download is offered to an app for its URL and MIME type; if none matches, the URL is
		// opened instead.
		webView.setDownloadListener(new DownloadListener() {
			public void onDownloadStart(String url, String userAgent, String contentDisposition, String mimetype, long contentLength) {
				Intent intent = new Intent(Intent.ACTION_VIEW);
				intent.setDataAndType(Uri.parse(url), mimetype);
				try {
					startActivity(intent);
				} catch (ActivityNotFoundException e) {
					// No app handles this type - fall back to opening the URL
					IntentHelper.openUrl(webView.getContext(), url);
				}
			}
		});

		String page = "";

		Intent intent = getIntent();
		if (intent != null) {
			page = intent.getStringExtra("com.mivorio.dev451595.app411771.NAVIGATION_PAGE");
		}

		if (page != null && !page.equals("") && isAssetPagePath(page)) {
			String url = "file:///android_asset/Website453081" + page;
			webView.loadUrl(url);
		} else {
			// Saved state is restored only when no page extra applies; a fresh start loads the
			// resource URL.
			if (savedInstanceState != null) {
				webView.restoreState(savedInstanceState);
			} else {
				webView.loadUrl(getString(R.string.Website453081_webview_content));
			}
		}

		//Banner on this activity
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		// Loads the banner into the content ad layout; onDelayedAdLoad repeats this later.
		AdLoader.loadAds(this, contentAdLayout);

    }

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Saves WebView history so onCreate can restore it after recreation.
		if (webView != null)
			webView.saveState(outState);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		final MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.webview_options_menu, menu);
        // Stored so the page callbacks can expand and collapse it; a load already running restarts
        // the animation on the new item.
        refreshMenuItem = menu.findItem(R.id.refresh);
        if (pageLoading) {
            startRefreshAnimation();
        }

		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.id.refresh:
				if (webView != null) {
					// Prefers currentUrl, which survives the about:blank error page, so refresh
					// after an error reloads the failed page rather than the blank one.
					if (currentUrl != null) {
						webView.loadUrl(currentUrl);
					} else {
						webView.reload();
					}
				}
				return true;

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The back key walks WebView history first and only leaves the activity when there is
		// none.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && webView != null && webView.canGoBack()) {
			webView.goBack();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onStart() {
		super.onStart();
	}

	@Override
	protected void onPause() {
		super.onPause();
		// Pauses the WebView and cookie sync with the activity and clears resumed so error dialogs
		// are suppressed.
		invokeWebViewMethod("onPause");

		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Mirrors onPause; resumed becomes true again so handleLoadError may show dialogs.
		invokeWebViewMethod("onResume");

		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}

	@Override
	protected void onStop() {
		super.onStop();
	}

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();

		//Banner on this activity
		LinearLayout contentAdLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, contentAdLayout);
	}

	@Override
	protected void onDestroy() {
		// The WebView is destroyed before super.onDestroy, and is skipped if the render process
		// loss already did it.
		if (webView != null)
			webView.destroy();
		super.onDestroy();
	}

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Website453081_activity_title);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Results with another request code, or with no pending callback, go to super unchanged.
		if (requestCode != LOCATION_PERMISSION_REQUEST_CODE || geoCallback == null || geoOrigin == null) {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
			return;
		}

		boolean allowed = false;
		// An empty result array counts as denied, and one denial is enough: [GRANTED, DENIED]
		// gives false.
		if (grantResults.length > 0) {
			allowed = true;
			for (int result : grantResults) {
				if (result != PackageManager.PERMISSION_GRANTED) {
					allowed = false;
					break;
				}
			}
		}

		geoCallback.invoke(geoOrigin, allowed, false);
		// Clearing both fields stops a later result from invoking the same callback again.
		geoCallback = null;
		geoOrigin = null;
	}
}
