/*
 * Base for the app's screens: subclasses answer the abstract questions and this class builds the
 * screen from them. onCreate sets the content view, installs the toolbar and decides whether Up is
 * shown. onPostCreate passes the toolbar colour to onToolbarSwatchReady, and onStart records the
 * screen and, once per instance, posts onDelayedAdLoad. Up presses go through navigateUp, which
 * reuses a parent screen found by class name.
 */
package com.mivorio.dev451595.app411771;

import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen: content view, toolbar, Up navigation, screen tracking and the delayed
 * ad load.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    /**
     * Per instance and not saved in the Bundle, so a recreated screen posts the ad load again.
     */
    private boolean delayedAdLoadDone = false;

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * Fully qualified class names, tried in order by navigateUp until one loads.
     */
    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must run before findViewById, since the toolbar is part of the content view.
        setContentView();
        if (isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without R.id.toolbar keeps whatever action bar the theme gives.
            if (toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            // Up is shown for detail screens and for screens with a reachable parent, the same two
            // cases navigateUp handles.
            actionBar.setDisplayHomeAsUpEnabled(isDetailActivity() || isParentReachable());
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar's colour is the swatch; -1 lets each screen take its text colour from the
        // toolbar theme.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Every start is tracked, so coming back to the screen counts again; the label reads as
        // "Type (Title)".
        Analytics.trackScreen(this, getActivityTypeForAnalytics() + " (" + getActivityTitleForAnalytics() + ")");
        if (!delayedAdLoadDone) {
            delayedAdLoadDone = true;
            // Posting to the decor view defers the load to a later turn of the main-thread queue,
            // after onStart returns; the flag is set first so a later start posts nothing.
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    // Skips the load when the screen began finishing before the post ran.
                    if (!isFinishing()) {
                        onDelayedAdLoad();
                    }
                }
            });
        }
    }

    /**
     * Called once after the screen has started, for ads that wait until the content is shown.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * Called with the toolbar's colour, and -1 or a text colour for its icons.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int textColor) {
    }

    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(resId);
        } else {
            // Without an action bar the activity's own title carries the text.
            setTitle(resId);
        }
    }

    /**
     * Finishes the options menu; with tintIcons the items' icons take the toolbar's text colour.
     */
    public boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if (tintIcons) {
            int color = toolbarTextColor(this);
            for (int i = 0; i < menu.size(); i++) {
                Drawable icon = menu.getItem(i).getIcon();
                if (icon != null) {
                    // mutate gives the icon its own state, so the colour filter doesn't tint other
                    // users of the same drawable.
                    icon = icon.mutate();
                    // SRC_IN keeps the icon's shape from its alpha and fills it with the toolbar
                    // text colour.
                    icon.setColorFilter(color, PorterDuff.Mode.SRC_IN);
                    // Set back so the item shows the mutated, tinted drawable.
                    menu.getItem(i).setIcon(icon);
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    private static int toolbarTextColor(Context context) {
        int toolbarTheme = ThemeUtils.resolveThemeAttr(context, R.attr.toolbar_theme);
        // An attribute value of 0 means no toolbar theme is set, so the colour comes from the
        // screen's own theme.
        Context themed = toolbarTheme != 0 ? ThemeUtils.getStyledContext(context, toolbarTheme) : context;
        return ThemeUtils.getPrimaryColor(themed);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            navigateUp();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * A detail screen goes back to its list; another screen goes to the first parent class that
     * exists, when its parent is reachable.
     */
    private void navigateUp() {
        // Detail screens and screens without a reachable parent skip this and only finish,
        // returning to the screen below.
        if (!isDetailActivity() && isParentReachable()) {
            for (String className : getParentClassNamesArray()) {
                try {
                    Intent intent = new Intent(this, Class.forName(className));
                    // CLEAR_TOP with SINGLE_TOP brings an existing parent instance forward and
                    // removes the screens above it, instead of stacking a new copy.
                    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    startActivity(intent);
                    // Only the first class that loads is started.
                    break;
                } catch (ClassNotFoundException e) {
                    // Try the next parent
                }
            }
        }
        // Runs in every case, so Up closes this screen even when no parent class loads.
        finish();
    }

    /**
     * Tells whether the app's navigation style is the named one; parent navigation is offered
     * only under it.
     */
    public static class ThemeHelper {
        public boolean isThemeActive(Context context, String theme) {
            // Case is ignored, so "Tabs" and "tabs" match.
            return context.getString(R.string.navigation_style).equalsIgnoreCase(theme);
        }
    }
}
