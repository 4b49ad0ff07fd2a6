package com.melneria.picmix;

import android.app.Activity;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

/**
 * Interstitial ads for a screen: one is loaded ahead, shown on showAd(), and the next one is
 * loaded after it.
 */
public class ActivityHelper {

    private final InterstitialAd interstitialAd;

    public ActivityHelper(Activity activity) {
        interstitialAd = new InterstitialAd(activity);
        // Loads at once so that the first showAd() can already find an ad.
        loadNext();
    }

    private void loadNext() {
        interstitialAd.loadAd(new AdRequest.Builder().build());
    }

    /**
     * Shows the interstitial when one has loaded; otherwise nothing is shown this time.
     */
    public void showAd() {
        if (interstitialAd.isLoaded()) {
            interstitialAd.show();
            // A shown ad is used up, so the next one is requested right away.
            loadNext();
        }
    }

    /**
     * Called from the screen's onResume: loads an ad if none is waiting.
     */
    public void resume() {
        if (!interstitialAd.isLoaded()) {
            loadNext();
        }
    }
}
