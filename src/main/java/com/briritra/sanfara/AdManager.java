/*
 * Keeps every ad slot empty: loadContentAd clears and hides whatever container it gets, and reset
 * has nothing to drop, so both can be called at any time.
 */
package com.briritra.sanfara;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * The app's ad helper, standing in with no ads: it loads none and leaves no room for one.
 */
public class AdManager {

    /** Loads the content ad into the container; with no ads, the container is hidden. */
    public static void loadContentAd(Activity activity, LinearLayout container) {
        // A null container is skipped, so a screen without an ad slot can still call this.
        if (container != null) {
            container.removeAllViews();
            container.setVisibility(View.GONE);
        }
    }

    /** Drops the state of the ads shown so far; with no ads there is none. */
    public static void reset() {
    }
}
