/*
 * Supplies an ad with no id argument and receives shown or unavailable results for each view.
 */
package app.nativead;

import com.google.android.gms.ads.nativead.NativeAd;

public interface MediumAdListener {
    NativeAd getAd();
    void onAdShown(String viewId);
    void onAdUnavailable(String viewId);
}
