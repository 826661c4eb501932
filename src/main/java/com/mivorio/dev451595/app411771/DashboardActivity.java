/*
 * Fixes the base activity's settings for the top-level screen: toolbar shown, no custom window
 * colour, not a detail screen, and no parent to navigate up to, which is why the parent list is
 * empty.
 */
package com.mivorio.dev451595.app411771;

/**
 * The home screen: every other screen names it as its parent, so it has none itself.
 */
public abstract class DashboardActivity extends MivorioActivity {

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Dashboard";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return false;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }
}
