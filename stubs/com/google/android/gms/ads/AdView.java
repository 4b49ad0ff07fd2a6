/*
 * Stand-in for the Google Mobile Ads SDK's banner AdView, which no registry here serves. Only the
 * members PicMix calls. It fetches and shows nothing: a load is only logged under the tag "Ads".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    public AdView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void loadAd(AdRequest request) {
        Log.i("Ads", "Banner ad requested");
    }

    /**
     * Empty here; the SDK pauses the banner's work.
     */
    public void pause() {
    }

    public void resume() {
    }

    public void destroy() {
    }
}
