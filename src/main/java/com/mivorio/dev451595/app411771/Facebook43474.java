/*
 * Hosts a WebView screen that loads either a bundled asset page named by an intent extra, a
 * restored state, or a default URL from resources. PageClient decides which links stay in the
 * WebView and which are handed to other apps, and it tracks the last handled URL in lastUrl. It
 * also records the current page in currentUrl, which the refresh item and the connection-error
 * retry both reload. ChromeClient answers storage-quota and geolocation prompts; a geolocation
 * request that needs the runtime permission is parked in pendingGeoCallback and pendingGeoOrigin
 * until onRequestPermissionsResult answers it. Lifecycle callbacks pause and resume the WebView
 * and cookie syncing, and they keep the resumed flag that gates error dialogs.
 */
package com.mivorio.dev451595.app411771;

import android.Manifest;
import android.annotation.SuppressLint;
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
import android.view.KeyEvent;
import android.view.Menu;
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

public class Facebook43474 extends MivorioActivity {
	
	/** Checks whether the parent activity can be reached. */
	private static final MivorioActivity.ThemeHelper themeHelper = new MivorioActivity.ThemeHelper();
	
	/**
	 * Routes navigation and load events. Its shouldOverrideUrlLoading methods return true to keep
	 * the WebView from loading a URL and false to let it load. lastUrl holds the most recent URL
	 * handled or handed off.
	 */
	private final class PageClient extends WebViewClient {
		String lastUrl = "";

        private PageClient() {
		}

		/**
		 * Only reacts when the failing URL is the main page in currentUrl, so a failed image or
		 * script with a different URL is ignored. The page is swapped for about:blank;
		 * onPageStarted skips that URL, so currentUrl still names the failed page for the Retry
		 * button.
		 */
		private void showConnectionError(final WebView view, String url) {
			if(currentUrl != null && currentUrl.equals(url)) {
				view.loadUrl("about:blank");

				// The dialog is built only while the activity is resumed and not finishing, so no
				// window is shown from a paused or closing activity.
				if(resumed && !isFinishing()) {
					android.support.v7.app.AlertDialog.Builder dialogBuilder = new android.support.v7.app.AlertDialog.Builder(Facebook43474.this);
					dialogBuilder.setTitle("No Internet connection");
					dialogBuilder.setMessage("Please check your connection and try again.");
					dialogBuilder.setPositiveButton("Retry", new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialogInterface, int which) {
							if(currentUrl != null) {
								view.loadUrl(currentUrl);
							}
						}
					});
					dialogBuilder.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int which) {
                            dialogInterface.dismiss();
                        }
                    });

                    dialogBuilder.create().show();
                }
			}
		}

        /**
         * lastUrl is set before the launch, so it names the URI even when no app accepts it. Any
         * exception from building or starting the intent becomes a toast and a false result.
         */
        private boolean launchIntentForUri(final Uri uri, final String scheme) {
            lastUrl = uri.toString();
            try {
                Intent intent = IntentHelper.createIntent(uri, scheme);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
    		}

            return false;
        }

        /**
         * Checks are made in a fixed order: app URIs, then tel, sms/smsto, mailto, geo, market and
         * vnd.youtube, then the external-links branch, then the asset and about:blank cases.
         * Because of this order, an SMS link under externalLinks goes to the external branch,
         * while tel and mailto never reach it.
         */
        private boolean handleUrl(WebView view, final Uri uri) {
            final String scheme = uri.getScheme();
            final String urlString = uri.toString();

            if (UriUtils.isAppUri(uri)) {
                //Try & launch a normal intent.
                if (!IntentHelper.openAppUri(Facebook43474.this, uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }
                // true is returned even when opening fails, so the WebView never tries to load an
                // app URI itself.
                lastUrl = uri.toString();
                return true;
            }

            // Handle phone calls especially
            if ("tel".equals(scheme)) {
                // The number is cleaned before the rewrite, and ACTION_DIAL only opens the dialer
                // with the number filled in; the call is not placed.
                launchAction(Intent.ACTION_DIAL, UriBuilder.rewrite(UriUtils.cleanPhoneUri(uri), 5432), R.string.dialer_not_available);
                return true;
            }

            // Handle SMS links unless external links are enabled
            if (!externalLinks && ("sms".equals(scheme) || "smsto".equals(scheme))) {
                launchIntentForUri(UriBuilder.rewrite(uri, 5432), scheme);
                return true;
            }

            // Handle mail urls especially
            if ("mailto".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_email_clients_configured);
                return true;
            }

            if ("geo".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5418), R.string.no_app_found_to_open_map_location);
                return true;
            }

            if ("market".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5432), R.string.no_app_found_to_open_market_link);
                return true;
            }

            if ("vnd.youtube".equals(scheme)) {
                launchAction(Intent.ACTION_VIEW, UriBuilder.rewrite(uri, 5383), R.string.no_app_found_to_open_url);
                return true;
            }

            // If external links are enabled then we resolve the link & open the resulting url using an intent.

            if (externalLinks) {
                // Stays null unless UriBuilder.resolve succeeds. The messages below use it to tell
                // a failed resolve apart from a failure after resolving.
                Uri externalUri = null;

                try {
                    if ((UriUtils.isInternal(uri))) {
                        lastUrl = urlString; // Keep the current page & return.
                        // Internal links load in the WebView, and lastUrl moves to them just as
                        // for an ordinary page.
                        return false;
                    }

                    externalUri = UriBuilder.resolve(uri);
                    String url = externalUri.toString();

                    try {
                        IntentHelper.openUrl(view.getContext(), url);
                    } catch (final ActivityNotFoundException e){
                        Toast.makeText(getApplicationContext(), R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
                    }
                    lastUrl = url;
                    return true;
                } catch (Exception e) {
                    // Fall through to the error messages below.
                }

                if (UriUtils.isInternal(uri)) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.trimForDisplay(UriUtils.toDisplayString(uri))), Toast.LENGTH_SHORT).show();
                } else if (externalUri != null) {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(externalUri)), Toast.LENGTH_SHORT).show();
                    lastUrl = externalUri.toString();
                    return true;
                } else {
                    Toast.makeText(getApplicationContext(), getString(R.string.failed_to_open_url, UriUtils.toDisplayString(uri)), Toast.LENGTH_SHORT).show();
                }

                // Every failure path ends here or above with true, so a link that could not be
                // opened never replaces the page on screen.
                lastUrl = urlString;
                return true; // Keep the current page & return.
            }

            // Ignore for normal webview internal links
            if ("file:///android_asset/webkit/".equals(urlString)) {
                return false;
            }

            // Navigating to about:blank returns to the last URL instead; if that URL used one of
            // the handled schemes it is dispatched again, otherwise it is reloaded.
            if ("about:blank".equalsIgnoreCase(urlString)) {
                Uri realUri = Uri.parse(lastUrl);
                boolean knownScheme = false;
                if (realUri != null) {
                    String realUrlScheme = realUri.getScheme();
                    knownScheme = "mivorio".equals(realUrlScheme) ||
                                  "tel".equals(realUrlScheme) ||
                                  "mailto".equals(realUrlScheme) ||
                                  "geo".equals(realUrlScheme) ||
                                  "market".equals(realUrlScheme) ||
                                  "vnd.youtube".equals(realUrlScheme) ||
                                  "sms".equals(realUrlScheme) ||
                                  "smsto".equals(realUrlScheme);
                }
                if (knownScheme) {
                    handleUrl(view, realUri);
                } else {
                    view.loadUrl(lastUrl);
                }
                return true;
            }

            // An ordinary link is recorded and left to the WebView to load.
            lastUrl = urlString;
            return false;
        }

        /**
         * Does the same as launchIntentForUri but with a plain intent for the given action. An
         * errorMessageId of 0 means the failure is silent.
         */
        private boolean launchAction(final String action, final Uri uri, final int errorMessageId) {
            lastUrl = uri.toString();
            try {
                Intent intent = new Intent(action, uri);
                startActivity(intent);
                return true;
            } catch (final Exception e) {
                if (errorMessageId != 0) {
                    Toast.makeText(getApplicationContext(), errorMessageId, Toast.LENGTH_SHORT).show();
                }
                return false;
            }
        }

        @Override
	    // Used on platform versions without the WebResourceRequest variant
	    public boolean shouldOverrideUrlLoading(WebView view, String urlString) {
	        // A null or empty URL is stored in lastUrl and cancelled by returning true; any other
	        // string is parsed and handled like the request-based overload.
	        if (urlString != null && !urlString.equals("")) {
	        	return handleUrl(view, Uri.parse(urlString));
	        }
            lastUrl = urlString;
            return true;
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
			return handleUrl(view, request.getUrl());
		}

		/**
		 * Returning true reports the crash as handled, so the app is not terminated. webView is
		 * nulled after destroy, and the null checks in onKeyDown, the refresh item, onPause,
		 * onResume and onSaveInstanceState then skip the dead view.
		 */
		@Override
		public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
			//If the rendering process dies, get rid of the web view.
 		    if (webView != null) {
                webView.destroy();
                webView = null;
            }
 		    return true;
 		}

		@Override
		public void onPageStarted(WebView view, String urlString, Bitmap favicon) {
			// about:blank is left out so currentUrl keeps naming the real page after a connection
			// error replaces it.
			if(!urlString.equals("about:blank")) {
				currentUrl = urlString;
			}
			loading = true;
			startRefreshAnimation();
		}

		@Override
        public void onPageFinished(WebView view, String url) {
            loading = false;
            if(refreshItem != null) {
            	android.support.v4.view.MenuItemCompat.collapseActionView(refreshItem);
            }

            // Pushes cookies set by the finished page to storage.
            CookieSyncManager.getInstance().sync();

			// It shouldn't be possible to go back to about:blank.
			if(url.equals("about:blank")) {
				// Clearing history here means the back key, which uses webView.canGoBack(), cannot
				// land on the blank error page.
				view.clearHistory();
			}
        }

		@Override
		public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
			showConnectionError(view, failingUrl);
		}

		@Override
		@TargetApi(Build.VERSION_CODES.N)
		public void onReceivedError(WebView view, WebResourceRequest request, WebResourceError error) {
			error.getErrorCode();
			showConnectionError(view, request.getUrl().toString());
		}
		
		@Override
        public void onLoadResource(WebView view, String url) {
        	// default onLoadResource stub
        }
		
		@Override
		public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
			return super.shouldInterceptRequest(view, url);
		}
		
	}
	
	/**
	 * Handles browser-chrome requests for the WebView: database quota and geolocation permission
	 * prompts.
	 */
	private final class ChromeClient extends WebChromeClient {

		@Override 
		public void onExceededDatabaseQuota(String url, String databaseIdentifier, long currentQuota, long estimatedSize, long totalUsedQuota, WebStorage.QuotaUpdater quotaUpdater) { 
		   // The quota becomes twice the estimated need; an estimate of 1,000,000 bytes is granted
		   // 2,000,000.
		   quotaUpdater.updateQuota(estimatedSize * 2); 
		} 
		
		@Override
		public void onGeolocationPermissionsShowPrompt(final String origin, final GeolocationPermissions.Callback callback) {
			// A denial given here is passed with retain set to false, so the WebView asks again on
			// the next request.
			if(!geolocationEnabled) {
				callback.invoke(origin, false, false);
				return;
			}
			
			if(android.support.v4.content.ContextCompat.checkSelfPermission(Facebook43474.this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED &&
				android.support.v4.content.ContextCompat.checkSelfPermission(Facebook43474.this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
				// Both location permissions are already held, so the origin is allowed at once
				// without being remembered.
				callback.invoke(origin, true, false);
				return;
			}
			
			//Remember the request until the permission result arrives.
            pendingGeoCallback = callback;
            // The callback and origin are kept so that onRequestPermissionsResult, or the dialog's
            // cancel paths, can answer this prompt later.
            pendingGeoOrigin = origin;
            
            // Android reports that an explanation should be shown, for example after an earlier
            // denial. The user first sees the rationale dialog, and OK then leads to the system
            // request.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Facebook43474.this, Manifest.permission.ACCESS_FINE_LOCATION) ||
            	ActivityCompat.shouldShowRequestPermissionRationale(Facebook43474.this, Manifest.permission.ACCESS_COARSE_LOCATION)) {
            	
            	String message = getString(R.string.location_permission_request);
            	
            	DialogInterface.OnClickListener dialogClickHandler = new DialogInterface.OnClickListener() {
            		public void onClick(DialogInterface dialog, int which) {
            			switch(which) {
	            			case DialogInterface.BUTTON_POSITIVE:
	            	            // Request code 1 is the value onRequestPermissionsResult checks to
	            	            // recognise this request.
	            	            ActivityCompat.requestPermissions(Facebook43474.this, locationPermissions, 1);
	            	            break;
	            			case DialogInterface.BUTTON_NEGATIVE:
	            				pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	            				break;
            			}
            		}
            	};
            
	            // Dismissing the dialog with back or an outside tap must still answer the page, or
	            // its geolocation request would stay unanswered.
	            DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
	            	
	                public void onCancel(DialogInterface dialog) {
	                	pendingGeoCallback.invoke(pendingGeoOrigin, false, false);
	                }
	            };
	            
	            new android.support.v7.app.AlertDialog.Builder(Facebook43474.this).setMessage(message)
	                   .setPositiveButton(android.R.string.ok, dialogClickHandler)
	                   .setNegativeButton(android.R.string.cancel, dialogClickHandler)
	                   .setOnCancelListener(onCancelListener)
	                   .create().show();
            } else {
	            //No explanation needed, request the permissions directly.
	            ActivityCompat.requestPermissions(Facebook43474.this, locationPermissions, 1);
            }
		}
	}

    /**
     * -1 means the index has not been resolved yet; onCreate fills it once.
     */
    int activityIndex = -1;
	
	/**
	 * true between onResume and onPause; showConnectionError reads it before showing a dialog.
	 */
	private boolean resumed;

	/**
	 * URL of the last real page started, never about:blank; refresh and Retry reload it.
	 */
	private String currentUrl;

    private int savedIndex = -1;
    private boolean externalLinks = false;

	/** If this activity is currently loading a page. */
	private boolean loading = false;
	
	/** Is geolocation enabled? */
	private boolean geolocationEnabled = false;
	
	/** Internal browser's zoom enabled? */
	private boolean zoomEnabled = true;
	
	private GeolocationPermissions.Callback pendingGeoCallback = null;
	private String pendingGeoOrigin = null;
	/**
	 * Fine and coarse location, requested together; onRequestPermissionsResult needs every entry
	 * granted.
	 */
	private static String[] locationPermissions = new String[] {
        Manifest.permission.ACCESS_FINE_LOCATION,
        Manifest.permission.ACCESS_COARSE_LOCATION
    };

	WebView webView;
	MenuItem refreshItem;


    /**
     * Invokes the WebView method of the given name by reflection, ignoring any failure.
     * @param name The name of a method to invoke.
     */
	private void invokeWebViewMethod(String name) {
		// The method is looked up by name as a public no-argument WebView method. A missing method
		// or a failure inside it is swallowed, and nothing happens while webView is null.
		if(webView != null) {
   			try {
	   			Method method = WebView.class.getMethod(name);
	   			method.invoke(webView);
   			} catch (NoSuchMethodException  e) {
   				// Ignore
			} catch (IllegalAccessException e) {
				// Ignore
			} catch (InvocationTargetException e) {
				// Ignore
			}
		}
	}
	
	/**
	 * The refresh item's action view stays expanded while a page loads; onPageFinished collapses
	 * it.
	 */
	protected final void startRefreshAnimation() {
        if(refreshItem != null) {
        	android.support.v4.view.MenuItemCompat.expandActionView(refreshItem);
        }
	}

	@Override
    protected String getActivityTitleForAnalytics() {
        return getString( R.string.Facebook43474_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Website";
    }
    
    @Override
	protected boolean isToolbarEnabled() {
		return true;
	}
    
    @Override
    public void onBackPressed() {
		super.onBackPressed();
	}

	@SuppressLint("SetJavaScriptEnabled")
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Resolve the activity index once.
        if(activityIndex == -1) {
            activityIndex = ThemeResolver.getActivityIndex(this);
        }

        setToolbarTitle(R.string.Facebook43474_activity_title);

        // Must run before the CookieSyncManager.getInstance() calls in onPageFinished, onPause and
        // onResume.
        CookieSyncManager.createInstance(this);
        
	    // WebView internals
	    this.webView = (WebView) findViewById(R.id.webView1);
	
        // Handle chrome loading events & such
        webView.setWebChromeClient(new ChromeClient());
        
        // The flag is only read here, so geolocation support is fixed at creation time.
        if(geolocationEnabled) {
        	webView.getSettings().setGeolocationEnabled(true);
        }
	
	    // Handle page loading events
	    webView.setWebViewClient(new PageClient());
	
	    //Enable Javascript
	    webView.getSettings().setJavaScriptEnabled(true);
	    webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);
	    webView.getSettings().setLightTouchEnabled(true);

	    //Enable database
	    webView.getSettings().setDatabaseEnabled(true);
	    String databasePath = "/data/data/" + this.getPackageName() + "/databases/";
	    webView.getSettings().setDatabasePath(databasePath);

        webView.getSettings().setDomStorageEnabled(true);
        
        //Allow mixed content and third party cookies on Android 5.0 and up.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
        	webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        	CookieManager.getInstance().setAcceptThirdPartyCookies(webView, true);
        }

        //Enable plugins.
        if(Build.VERSION.SDK_INT > Build.VERSION_CODES.ECLAIR_MR1) {
        	webView.getSettings().setPluginState(WebSettings.PluginState.ON);
		}
	
        webView.getSettings().setBuiltInZoomControls(zoomEnabled);
        webView.getSettings().setDisplayZoomControls(false);

        webView.getSettings().setSupportZoom(zoomEnabled);
        webView.getSettings().setLoadWithOverviewMode(zoomEnabled);
        webView.getSettings().setUseWideViewPort(zoomEnabled);
	
        // Hand downloads to an app that can view them
        webView.setDownloadListener(new DownloadListener() {
            // The download is offered to any app that can view that URL and MIME type. If none
            // exists, the URL is opened through IntentHelper instead.
            public void onDownloadStart(final String url, String userAgent, String contentDisposition, final String mimetype, long contentLength) {
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setDataAndType(Uri.parse(url), mimetype);
                try {
                    startActivity(intent);
                } catch (ActivityNotFoundException ex) {
                    //Can't find an app that's compatible with this file, open the URL instead.
                    IntentHelper.openUrl(webView.getContext(), url);
                }
            }
        });

        	
		String page = "";
		Intent intent = getIntent();

        if(intent != null) {
        	// getStringExtra returns null when the extra is missing; the check below treats that
        	// like an empty string.
        	page = intent.getStringExtra("com.mivorio.dev451595.app411771.NAVIGATION_PAGE");
        }

        if(page != null && !page.equals("")) {
            // The page is appended straight to the asset prefix with no separator, so the extra
            // must begin with whatever separator it needs.
            String url = "file:///android_asset/Facebook43474" + page;
            webView.loadUrl(url);
        } else {
            // An explicit page takes priority over saved state; without a page, a recreated
            // activity restores its WebView history and a fresh one loads the default content.
            if(savedInstanceState != null){
                webView.restoreState(savedInstanceState);
            } else {
                webView.loadUrl(getString(R.string.Facebook43474_webview_content));
            }
        }
        AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
    }
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.webview_options_menu, menu);
		// The menu may be built after a page has already started, so the refresh item is looked up
		// here and the animation is started late if needed.
		refreshItem = menu.findItem(R.id.refresh);
		
		//We may have been loading before onCreateOptionsMenu was called.
		if(loading) {
			startRefreshAnimation();
		}
		
		return super.onCreateOptionsMenu(menu);
	}
	
	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdLoader.loadAds(this, (LinearLayout)findViewById(R.id.contentAdLayout));
	}
	
	@Override
	protected void onDestroy() {
		if(webView != null) {
			// The WebView may already have been destroyed and nulled by onRenderProcessGone, hence
			// the null check.
			webView.destroy();
		}
		super.onDestroy();
	}

	@Override
	protected void setContentView() {
		setContentView (R.layout.webview_main);
	}
	
	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}
	
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
    	// Back moves through the WebView history first, and only leaves the activity when there is
    	// no earlier page.
    	if(keyCode == KeyEvent.KEYCODE_BACK && webView != null && webView.canGoBack()) {
    		webView.goBack();
		    return true;
    	} else {
    		return super.onKeyDown(keyCode, event);
    	}
    }
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if(item.getItemId() == R.id.refresh) {
			if(webView != null) {
				if(currentUrl != null) {
					// Loading currentUrl rather than calling reload recovers from a connection
					// error, because the view itself is then showing about:blank.
					webView.loadUrl(currentUrl);
				} else {			
					webView.reload();
				}
			}
			return true;
		} else {
			return super.onOptionsItemSelected(item);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		invokeWebViewMethod("onPause");
		// Cookie syncing stops while the activity is paused and restarts in onResume.
		CookieSyncManager.getInstance().stopSync();
		resumed = false;
	}
	
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Only request code 1 with a pending geolocation prompt is handled here; all other results
		// go to the superclass.
		if(requestCode == 1 && pendingGeoCallback != null && pendingGeoOrigin != null) {
			//This is the result of the geolocation permission request.
			boolean granted = false;
			
			// Access is granted only if at least one result arrived and every result is granted.
			// An empty array, as from a cancelled request, means denied; for example, [GRANTED,
			// DENIED] also gives false.
			if(grantResults.length > 0) {
				granted = true;
				for(int value : grantResults) {
					if(value != PackageManager.PERMISSION_GRANTED) {
						granted = false;
					}
				}
			}
			pendingGeoCallback.invoke(pendingGeoOrigin, granted, false);
			// Clearing both fields prevents a later result from answering the same prompt twice.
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
		CookieSyncManager.getInstance().startSync();
		resumed = true;
	}
	
	@Override
	public void onSaveInstanceState(Bundle bundle) {
		super.onSaveInstanceState(bundle);
		if(webView != null){
			// Saves the WebView history into the same bundle that onCreate passes to restoreState.
			webView.saveState(bundle);
		}
	}
	
	@Override
	protected void onStart() {
		super.onStart();
    }
	
	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
    protected void onStop() {
		super.onStop();
    }

	@Override
	protected boolean isParentReachable() {
		// The parent counts as reachable only while the "material" theme is active.
		return themeHelper.isThemeActive(this, "material");
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}
}
