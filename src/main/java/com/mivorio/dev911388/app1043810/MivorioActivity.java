package com.mivorio.dev911388.app1043810;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.StringRes;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

/**
 * The frame of every screen: the content from setContentView(), the action bar with its title
 * and Up to the first parent class, the delayed ad load and the toolbar colours.
 */
public abstract class MivorioActivity extends AppCompatActivity {

    private boolean delayedAdLoadDone;

    /**
     * Tells whether a feature of the platform is there; "material" is the Material design that
     * the Up navigation of the action bar needs.
     */
    public static class MaterialChecker {
        public boolean check(Activity activity, String key) {
            return "material".equals(key) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP;
        }
    }

    protected abstract void setContentView();

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView();
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // The toolbar is coloured from the theme; -1 lets the screen resolve its own icon colours.
        onToolbarSwatchReady(ThemeUtils.resolveColor(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onStart() {
        super.onStart();
        if (!delayedAdLoadDone) {
            delayedAdLoadDone = true;
            getWindow().getDecorView().post(new Runnable() {
                @Override
                public void run() {
                    onDelayedAdLoad();
                }
            });
        }
    }

    protected void setToolbarTitle(@StringRes int title) {
        ActionBar actionBar = getSupportActionBar();
        if (isToolbarEnabled() && actionBar != null) {
            actionBar.setTitle(title);
        }
    }

    public void onDelayedAdLoad() {
    }

    protected void onToolbarSwatchReady(int swatchColor, int textColor) {
    }

    protected boolean onCreateOptionsMenu(MenuInflater inflater, Menu menu, boolean shown) {
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        String[] parents = getParentClassNamesArray();
        if (item.getItemId() == android.R.id.home && isParentReachable() && parents.length > 0) {
            Intent up = new Intent().setClassName(this, parents[0]);
            up.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
            startActivity(up);
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
