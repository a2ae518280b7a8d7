/*
 * Keeps the ad container empty and out of the layout. Loading clears any child views and sets the
 * container to GONE, and refreshing does nothing.
 */
package com.telbefen.insurence;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

// Stand-in for the ad service: it shows no ad, and the ad container stays empty and hidden.
public class AdHelper {

    public static void loadAd(Activity activity, LinearLayout adLayout) {
        if (adLayout != null) {
            adLayout.removeAllViews();
            adLayout.setVisibility(View.GONE);
        }
    }

    public static void refresh() {
        // no ad to refresh
    }
}
