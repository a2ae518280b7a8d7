/*
 * Drives the shared screen lifecycle. onCreate lets the subclass set its layout and then
 * configures the support action bar. onPostCreate hands the primary theme colour to the subclass
 * once its views exist, and onPostResume queues the ad load on the window's message queue.
 * Subclasses answer the abstract hooks, and the toolbar and up button follow isToolbarEnabled and
 * isParentReachable. ParentHelper resolves the listed parent class names through the package
 * manager to decide whether up navigation has a target.
 */
package com.telbefen.insurence;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

// Base class of the app's screens: sets the content view, the toolbar and its colours, and the
// delayed ad load. The screens say through the hooks below what they show.
public abstract class AndromoActivity extends AppCompatActivity {

    protected abstract String getActivityTitleForAnalytics();

    protected abstract String getActivityTypeForAnalytics();

    protected abstract boolean getHandleCustomWindowColor();

    public abstract String[] getParentClassNamesArray();

    protected abstract boolean isDetailActivity();

    protected abstract boolean isParentReachable();

    protected abstract boolean isToolbarEnabled();

    // called with the toolbar colour and the toolbar text colour (-1 = none)
    protected abstract void onToolbarSwatchReady(int themeColor, int textColor);

    // sets the screen's layout
    protected abstract void setContentView();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before getSupportActionBar below. When no action bar exists, neither the up button
        // nor hiding is applied.
        setContentView();

        ActionBar actionBar = getSupportActionBar();

        if (actionBar != null) {
            if (isToolbarEnabled()) {
                actionBar.setDisplayHomeAsUpEnabled(isParentReachable());
            } else {
                // A disabled toolbar is hidden, so the up-button setting is never applied to it.
                actionBar.hide();
            }
        }
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // the screen's views exist now: colour them like the toolbar
        onToolbarSwatchReady(ThemeUtils.getColorFromAttribute(this, R.attr.colorPrimary), -1);
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();

        // the ad is loaded once the screen is showing
        getWindow().getDecorView().post(new Runnable() {
            @Override
            public void run() {
                // The posted runnable can run after finish() has been called, so a finishing
                // screen skips the ad load.
                if (!isFinishing()) {
                    onDelayedAdLoad();
                }
            }
        });
    }

    public void onDelayedAdLoad() {
        // the screens load their ad here
    }

    protected void setToolbarTitle(int titleId) {
        setTitle(titleId);
    }

    protected boolean onCreateOptionsMenu(MenuInflater menuInflater, Menu menu, boolean addItems) {
        // the screen has inflated its menu; the base adds no items of its own
        return super.onCreateOptionsMenu(menu);
    }

    // tells whether one of a screen's parent screens is in this app
    public static class ParentHelper {
        public boolean isParentReachable(AndromoActivity activity, String style) {
            // Returns true at the first class name that resolves to an activity, and false for an
            // empty array or when none resolves.
            for (String className : activity.getParentClassNamesArray()) {
                Intent intent = new Intent().setClassName(activity, className);

                if (activity.getPackageManager().resolveActivity(intent, 0) != null) {
                    return true;
                }
            }

            return false;
        }
    }
}
