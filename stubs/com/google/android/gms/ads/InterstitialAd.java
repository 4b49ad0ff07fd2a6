/*
 * Stand-in for the Google Mobile Ads SDK's InterstitialAd, which no registry here serves. Only the
 * members PicMix calls. It fetches and shows nothing: a load counts as loaded at once, and a show
 * is only logged under the tag "Ads" and uses the loaded ad up.
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {

    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void loadAd(AdRequest request) {
        loaded = true;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("Ads", "Interstitial ad shown");
        loaded = false;
    }
}
