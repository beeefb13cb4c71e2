/*
 * Stand-in for the ad service: shows no ad. The real ad service is not rebuilt here; this class
 * keeps the screens' calls to it working and leaves their ad areas hidden.
 */
package com.seldatra.maulid.simtudduror.lengkap.terjemahan.indonesia;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad service: shows no ad.
 */
public final class AdManager {

    private AdManager() {
    }

    /**
     * Would load a content ad into adLayout; as no ad is shown, the layout is hidden (GONE) so
     * it takes no room. A null layout is ignored.
     */
    public static void loadContentAd(Activity activity, LinearLayout adLayout) {
        if(adLayout != null) {
            adLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Would refresh the loaded ads; there are none, so there is nothing to refresh.
     */
    public static void refreshAds() {
    }
}
