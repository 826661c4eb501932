/*
 * Builds an About screen from string resources: onCreate fills the name, title and HTML
 * description views, then shows each social or website button whose URL string is non-empty and
 * wires it to openUrl. The shared button container becomes visible once any one button has a URL.
 * openUrl sends ordinary links to IntentHelper.openUrl and app URIs to IntentHelper.openAppUri,
 * and shows a toast when either one cannot handle the link. Ads are loaded into contentAdLayout
 * both in onCreate and again from onDelayedAdLoad.
 */
package com.mivorio.dev451595.app411771;

import android.content.ActivityNotFoundException;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

public class About41060 extends MivorioActivity {
	/**
	 * Static, so every instance of this activity shares one ThemeHelper; only isParentReachable
	 * reads it.
	 */
	private static ThemeHelper themeHelper = new ThemeHelper();

	/**
	 * Stays -1 until onCreate resolves it through ThemeResolver, and a value assigned before
	 * onCreate is kept.
	 */
	int activityIndex = -1;

	private int pendingIndex = -1;

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.About41060_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "About";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

	/**
	 * Up navigation to the parent is offered only while themeHelper reports the "material" theme
	 * as active.
	 */
	@Override
	protected boolean isParentReachable() {
		return themeHelper.isThemeActive(this, "material");
	}

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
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
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		ActivityHelper.init(this);

		// The lookup runs only when no index has been assigned, so -1 serves as the unset marker.
		if (this.activityIndex == -1) this.activityIndex = ThemeResolver.getActivityIndex(this);

		this.setToolbarTitle(R.string.About41060_activity_title);

		TextView tv;
        String buttonUrl;

        // Each text view is optional. A missing view or an empty string skips that view and leaves
        // its layout-defined visibility as it is. Only a non-empty string sets the text and forces
        // the view VISIBLE.
        tv = (TextView) this.findViewById(R.id.name);
		if (tv != null) {
			String text = this.getString(R.string.About41060_name);
			if (!text.equals("")) {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
		}
		tv = (TextView) this.findViewById(R.id.title);
		if (tv != null) {
			String text = this.getString(R.string.About41060_title);
			if (!text.equals("")) {
				tv.setText(text);
				tv.setVisibility(View.VISIBLE);
			}
		}
		tv = (TextView) this.findViewById(R.id.description);
		if (tv != null) {
			String text = this.getString(R.string.About41060_description);
			if (!text.equals("")) {
				// Unlike name and title, the description string is parsed as HTML, so tags in the
				// resource render as formatting instead of literal text.
				tv.setText(Html.fromHtml(text));
				tv.setVisibility(View.VISIBLE);
			}
		}
		RelativeLayout socialLayout = (RelativeLayout) this.findViewById(R.id.buttonLayout);
		ImageView imageView;
		// All five buttons follow one pattern: the view must exist and its URL string must be
		// non-empty, and then both the button and the shared container are shown. For example, if
		// only the website string is set, the container appears with that single button visible.
		if (socialLayout != null) {
			imageView = (ImageView) this.findViewById(R.id.aboutUsFacebook);
			if (imageView != null) {
				buttonUrl = this.getString(R.string.About41060_facebook);
				if (!buttonUrl.equals("")) {
					socialLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
                    // The URL is copied into a final local because the anonymous listener captures
                    // it, while buttonUrl is reassigned for the next button.
                    final String facebookUrl = buttonUrl;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							About41060.this.openUrl(facebookUrl);
						}
					});
				}
			}
			imageView = (ImageView) this.findViewById(R.id.aboutUsTwitter);
			if (imageView != null) {
				buttonUrl = this.getString(R.string.About41060_twitter);
				if (!buttonUrl.equals("")) {
					socialLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
                    final String twitterUrl = buttonUrl;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							About41060.this.openUrl(twitterUrl);
						}
					});
				}
			}
			imageView = (ImageView) this.findViewById(R.id.aboutUsLinkedIn);
			if (imageView != null) {
				buttonUrl = this.getString(R.string.About41060_linkedin);
				if (!buttonUrl.equals("")) {
					socialLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
                    final String linkedInUrl = buttonUrl;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							About41060.this.openUrl(linkedInUrl);
						}
					});
				}
			}
			imageView = (ImageView) this.findViewById(R.id.aboutUsGooglePlus);
			if (imageView != null) {
				buttonUrl = this.getString(R.string.About41060_googleplus);
				if (!buttonUrl.equals("")) {
					socialLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
                    final String googlePlusUrl = buttonUrl;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							About41060.this.openUrl(googlePlusUrl);
						}
					});
				}
			}
			imageView = (ImageView) this.findViewById(R.id.aboutUsWebsite);
			if (imageView != null) {
				buttonUrl = this.getString(R.string.About41060_website);
				if (!buttonUrl.equals("")) {
					socialLayout.setVisibility(View.VISIBLE);
					imageView.setVisibility(View.VISIBLE);
                    final String siteUrl = buttonUrl;
					imageView.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							About41060.this.openUrl(siteUrl);
						}
					});
				}
			}
		}


		LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
		AdLoader.loadAds(this, adLayout); // Call to load ads
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		return super.onCreateOptionsMenu(menu);
	}

    @Override
    public void onDelayedAdLoad() {
        // The base class's delayed-load handling runs first, and then the same ad load used in
        // onCreate is repeated.
        super.onDelayedAdLoad();

        LinearLayout adLayout = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAds(this, adLayout); // Call to load ads
    }

	@Override
	public boolean onOptionsItemSelected(MenuItem menuItem) {
        return super.onOptionsItemSelected(menuItem);
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.about_us_main);
	}

	/**
	 * The handler is chosen from the parsed URI. Anything UriUtils does not mark as an app URI
	 * goes to an external viewer, and everything else is routed through openAppUri.
	 */
	public final void openUrl(String url) {
		if (!UriUtils.isAppUri(Uri.parse(url))) {
			try {
				IntentHelper.openUrl(this, url);
				return;
			} catch (ActivityNotFoundException e) {
				Toast.makeText(this, R.string.no_app_found_to_open_url, Toast.LENGTH_SHORT).show();
				return;
			}
		}
		// openAppUri reports failure by returning false, and the toast then shows the URL through
		// the failed_to_open_url format string.
		if (!IntentHelper.openAppUri(this, Uri.parse(url))) {
			Toast.makeText(this, getString(R.string.failed_to_open_url, url), Toast.LENGTH_SHORT).show();
			return;
		}
	}
}
