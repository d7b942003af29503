/*
 * Supplies a single ad without an id and receives per-view shown or unavailable results.
 */
package app.nativead;

import com.google.android.gms.ads.nativead.NativeAd;

public interface LargeAdListener {
    NativeAd getAd();
    void onAdShown(String viewId);
    void onAdUnavailable(String viewId);
}
