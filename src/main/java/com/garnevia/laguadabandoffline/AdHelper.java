package com.garnevia.laguadabandoffline;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service, which is not rebuilt here: no ad is fetched or shown, and the ad
 * slot stays empty.
 */
final class AdHelper {
    private AdHelper() {
    }

    static void showAd(Activity activity, LinearLayout adLayout) {
    }

    static void refresh() {
    }
}
