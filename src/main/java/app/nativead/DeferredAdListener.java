/*
 * Supplies ads by view id and receives loading, ready and unavailable notices for each view.
 */
package app.nativead;

import com.google.android.gms.ads.nativead.NativeAd;

public interface DeferredAdListener {
    NativeAd getAd(String viewId);

    void onAdReady(String viewId);

    void onAdLoading(String viewId);

    void onAdUnavailable(String viewId);
}
