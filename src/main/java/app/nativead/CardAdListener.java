/*
 * Supplies an ad without a view id and receives per-view shown or unavailable results.
 */
package app.nativead;

import com.google.android.gms.ads.nativead.NativeAd;

public interface CardAdListener {
    NativeAd getAd();
    void onAdShown(String viewId);
    void onAdUnavailable(String viewId);
}
