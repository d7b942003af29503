package app.nativead

import com.google.android.gms.ads.nativead.NativeAd

/**
 * Callbacks keyed by the string viewId that each Flutter view supplies.
 */
interface BannerAdListener {
    fun onAdUnavailable(viewId : String)

    fun onAdShown(viewId : String)


    fun getAd(viewId: String): NativeAd?
}
