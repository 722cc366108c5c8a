package com.mivorio.dev911388.app1043810;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad network, which is not here: it loads no ad and keeps the ad container
 * hidden.
 */
final class AdHelper {

    private AdHelper() {
    }

    static void load(Activity activity, LinearLayout container) {
        if (container != null) {
            container.setVisibility(View.GONE);
        }
    }

    static void reset() {
    }
}
