package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.NavUtils;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * Base of every screen of the app. onCreate lets the subclass set its layout through the no-arg
 * setContentView(), installs the v7 toolbar (R.id.toolbar) as the action bar when the screen
 * wants one, shows Up when the parent screen is reachable, and schedules one delayed ad load.
 * Once the subclass's own onCreate has finished, onToolbarSwatchReady hands it the toolbar colour
 * and a text colour that reads on it.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * How long after onCreate the ad area is loaded again through onDelayedAdLoad.
     */
    private static final long AD_LOAD_DELAY_MILLIS = 1000L;

    /**
     * Bound to the main looper, so onDelayedAdLoad runs on the UI thread and may touch views.
     */
    private final Handler adHandler = new Handler(Looper.getMainLooper());

    /**
     * Runs onDelayedAdLoad once; it is removed in onDestroy so a screen that is already gone is
     * never called.
     */
    private final Runnable delayedAdLoad = new Runnable() {

        @Override
        public final void run() {
            // A screen that is finishing but not yet destroyed skips the reload; onDestroy removes
            // the callback only later.
            if(!isFinishing()) {
                onDelayedAdLoad();
            }
        }
    };

    /**
     * The toolbar colour and the text colour that reads on it; worked out in onCreate from the
     * theme's colorPrimary.
     */
    private int toolbarColor;
    private int toolbarTextColor;

    /**
     * Name and type of the screen, as analytics would report them.
     */
    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    /**
     * True when the screen wants the status bar coloured from the theme's colorPrimaryDark.
     */
    protected abstract boolean getHandleCustomWindowColor();

    protected abstract boolean isDetailActivity();

    /**
     * True when Up leads to a parent screen; the home button is shown only then.
     */
    protected abstract boolean isParentReachable();

    /**
     * True when the layout holds a v7 Toolbar with the id R.id.toolbar to use as the action bar.
     */
    protected abstract boolean isToolbarEnabled();

    /**
     * Class names of the screens listed by the root screen; see ActivityHelper.isParentReachable.
     */
    public abstract String[] getParentClassNamesArray();

    /**
     * Subclasses call setContentView(R.layout.x) here; onCreate calls it before looking up the
     * toolbar.
     */
    protected abstract void setContentView();

    /**
     * Called once the screen is created with the toolbar colour (background) and the text colour
     * that reads on it (foreground). A background of 0 means the theme gives no colour. Does
     * nothing here.
     */
    protected void onToolbarSwatchReady(int background, int foreground) {
    }

    /**
     * Called once, about a second after onCreate, to load the ad area again. Subclasses reload
     * their ad layout here and call super. Does nothing here.
     */
    public void onDelayedAdLoad() {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Must come before the findViewById below; without a layout the toolbar lookup finds
        // nothing.
        setContentView();

        if(isToolbarEnabled()) {
            Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
            // A layout without the toolbar keeps whatever action bar the theme gives, possibly
            // none.
            if(toolbar != null) {
                setSupportActionBar(toolbar);
            }
        }
        // Runs after setSupportActionBar so the Up button goes on the toolbar's action bar, not
        // the theme's.
        if(isParentReachable()) {
            ActionBar actionBar = getSupportActionBar();
            if(actionBar != null) {
                actionBar.setDisplayHomeAsUpEnabled(true);
            }
        }
        // The status bar colour can only be set from API 21 (Lollipop) on.
        if(getHandleCustomWindowColor() && Build.VERSION.SDK_INT >= 21) {
            int statusBarColor = ThemeUtils.getAttrColor(this, R.attr.colorPrimaryDark);
            // 0 means the theme has no colorPrimaryDark; the status bar then keeps its default
            // colour.
            if(statusBarColor != 0) {
                getWindow().setStatusBarColor(statusBarColor);
            }
        }

        // Stored now and handed over in onPostCreate; the menu tinting below also reads
        // toolbarTextColor.
        toolbarColor = ThemeUtils.getThemeColor(this);
        toolbarTextColor = ThemeUtils.getTextColor(toolbarColor);

        // Posted once per instance; a recreated screen, for example after rotation, is a new
        // instance and posts again.
        adHandler.postDelayed(delayedAdLoad, AD_LOAD_DELAY_MILLIS);
    }

    /**
     * The swatch is handed over here rather than in onCreate, so that it comes after the
     * subclass's onCreate has finished: the views it colours (such as inflated view stubs) exist
     * by then.
     */
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        onToolbarSwatchReady(toolbarColor, toolbarTextColor);
    }

    @Override
    protected void onDestroy() {
        // Removed before super.onDestroy so a pending run never reaches a destroyed screen.
        adHandler.removeCallbacks(delayedAdLoad);
        super.onDestroy();
    }

    /**
     * The home (Up) button goes to the parent screen named in the manifest (meta-data
     * android.support.PARENT_ACTIVITY), brought back to the top of the task, and this screen
     * finishes; other items go to the superclass.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if(item.getItemId() == android.R.id.home) {
            Intent upIntent = NavUtils.getParentActivityIntent(this);
            // Null when the manifest names no parent; the click is still consumed and this screen
            // stays.
            if(upIntent != null) {
                // CLEAR_TOP with SINGLE_TOP reuses a parent already in the task, which gets
                // onNewIntent, instead of stacking a new one, and removes the screens above it.
                upIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(upIntent);
                finish();
            }
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Sets the action bar title; does nothing when the screen has no action bar.
     */
    protected void setToolbarTitle(int resId) {
        ActionBar actionBar = getSupportActionBar();
        if(actionBar != null) {
            actionBar.setTitle(resId);
        }
    }

    /**
     * Finishes a menu the subclass has already inflated with inflater. When tintIcons is true,
     * the icon of each visible item is tinted with the toolbar text colour so it reads on the
     * toolbar. Returns what AppCompatActivity.onCreateOptionsMenu returns.
     */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean tintIcons) {
        if(tintIcons && menu != null) {
            int count = menu.size();
            for(int i = 0; i < count; ++i) {
                MenuItem item = menu.getItem(i);
                if(item != null && item.isVisible()) {
                    Drawable icon = item.getIcon();
                    if(icon != null) {
                        // mutate() keeps the tint from spreading to other users of the drawable.
                        icon = icon.mutate();
                        // SRC_IN keeps the icon's shape (its alpha) and replaces its colours with
                        // the text colour.
                        icon.setColorFilter(toolbarTextColor, PorterDuff.Mode.SRC_IN);
                        item.setIcon(icon);
                    }
                }
            }
        }
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Decides Up reachability from the root screen's list of class names.
     */
    public static class ActivityHelper {

        /**
         * True when the activity's own fully qualified class name is one of
         * activity.getParentClassNamesArray() (the root screen lists the screens it opens, and
         * those screens can go Up to it). style names the navigation style ("material"); it is
         * kept for the callers and does not change the answer.
         */
        public boolean isParentReachable(AndromoActivity activity, String style) {
            if(activity == null) {
                return false;
            }
            String[] classNames = activity.getParentClassNamesArray();
            if(classNames == null) {
                return false;
            }
            // The runtime class, so a subclass is matched by its own name; the array must hold
            // fully qualified names, with '$' for nested classes.
            String ownName = activity.getClass().getName();
            for(String className : classNames) {
                // ownName is never null, so null elements in the array simply do not match.
                if(ownName.equals(className)) {
                    return true;
                }
            }
            return false;
        }
    }
}
