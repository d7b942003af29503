/*
 * Supplies an ad for each view id and receives shown or unavailable results.
 */
package app.nativead;

import com.google.android.gms.ads.nativead.NativeAd;

public interface BannerAdListener {

    NativeAd getAd(String viewId);

    void onAdShown(String viewId);

    void onAdUnavailable(String viewId);
}
