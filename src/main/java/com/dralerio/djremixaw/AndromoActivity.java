package com.dralerio.djremixaw;

import android.app.Activity;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * The base of the app's screens: the subclass lays out its content, and the layout's toolbar
 * becomes the action bar.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract void setContentView();

    protected abstract boolean isToolbarEnabled();

    protected abstract boolean getHandleCustomWindowColor();

    /**
     * swatchColor is -1 when there is no swatch and themeColor -1 when no colour is given.
     */
    protected abstract void onToolbarSwatchReady(int swatchColor, int themeColor);

    protected abstract boolean isDetailActivity();

    public abstract String[] getParentClassNamesArray();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean isParentReachable();

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView();
        if (this.isToolbarEnabled()) {
            this.setSupportActionBar(this.findViewById(R.id.toolbar));
            // No image gives the toolbar a swatch, and the subclass takes its colours from the theme.
            this.onToolbarSwatchReady(-1, -1);
        }
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(this.isParentReachable());
        }
    }

    protected void setToolbarTitle(final int titleResId) {
        final ActionBar actionBar = this.getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(titleResId);
        }
    }

    /**
     * Called for ads that load after the screen; the ad stand-in loads none.
     */
    public void onDelayedAdLoad() {
    }

    /**
     * The screens inflate their own items and pass false for flag; the base adds nothing.
     */
    protected boolean onCreateOptionsMenu(final MenuInflater inflater, final Menu menu, final boolean flag) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Tells whether Up can lead anywhere: a parent screen is reachable when a class named in the
     * screen's getParentClassNamesArray() is part of the app.
     */
    public static class ParentChecker {
        /**
         * variant (the screen passes "material") names no class, so it does not change the answer.
         */
        public boolean isReachable(final Activity activity, final String variant) {
            for (final String className : ((AndromoActivity) activity).getParentClassNamesArray()) {
                try {
                    Class.forName(className);
                    return true;
                }
                catch (ClassNotFoundException e) {
                    // Not in this build: look at the next name.
                }
            }
            return false;
        }
    }
}
