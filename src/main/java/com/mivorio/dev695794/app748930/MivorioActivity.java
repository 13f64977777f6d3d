package com.mivorio.dev695794.app748930;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The app's screens: each sets its layout through the setContentView() hook, gets the toolbar
 * with its title and colours, and goes up to the parent that getParentClassNamesArray names.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private static final String TAG = "MivorioActivity";

    /** Decides whether a screen can go up to its parent. */
    public static class ActivityHelper {
        public ActivityHelper() {
        }

        /** True when the screen's toolbar style shows an up button and its parent class exists. */
        public boolean isParentReachable(Activity activity, String style) {
            if (!(activity instanceof MivorioActivity) || !"material".equals(style))
                return false;
            String[] parents = ((MivorioActivity) activity).getParentClassNamesArray();
            return parents.length > 0 && parentClass(parents) != null;
        }
    }

    private static Class<?> parentClass(String[] parents) {
        try {
            return Class.forName(parents[0]);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }

    protected String getActivityTypeForAnalytics() {
        return "";
    }

    protected String getActivityTitleForAnalytics() {
        return String.valueOf(getTitle());
    }

    protected boolean isToolbarEnabled() {
        return true;
    }

    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    protected boolean isParentReachable() {
        return false;
    }

    public String[] getParentClassNamesArray() {
        return new String[0];
    }

    protected boolean isDetailActivity() {
        return false;
    }

    /** Sets the screen's layout; called from onCreate before the screen looks up its views. */
    protected void setContentView() {
    }

    /**
     * Called once the toolbar's colours are known: its background colour (-1 for none) and the
     * colour of text on it.
     */
    protected void onToolbarSwatchReady(int swatchRgb, int swatchBodyTextColor) {
    }

    public void setToolbarTitle(int stringRes) {
        setTitle(stringRes);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar toolbar = getSupportActionBar();
        if (toolbar != null) {
            if (isToolbarEnabled()) {
                toolbar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                toolbar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        if (isToolbarEnabled()) {
            int toolbarTheme = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
            int textColor = toolbarTheme != 0
                    ? ThemeUtils.primaryTextColor(ThemeUtils.themedContext(this, toolbarTheme)) : -1;
            onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), textColor);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        Log.d(TAG, "screen " + getActivityTypeForAnalytics() + ": " + getActivityTitleForAnalytics());
    }

    /** Finishes the options menu that a screen has inflated. */
    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean detail) {
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home && isParentReachable()) {
            Intent up = new Intent(this, parentClass(getParentClassNamesArray()));
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
