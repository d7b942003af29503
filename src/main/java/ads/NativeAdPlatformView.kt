/*
 * Hosts a Google Mobile Ads native ad inside a Flutter platform view. The constructor builds a
 * transparent FrameLayout of fixed height, which getView hands to Flutter. loadAd passes a
 * non-null ad to bindAd. bindAd inflates a NativeAdView from one layout, swaps it into the
 * container, wires its asset views by id, fills or hides each asset and finally registers the ad.
 * dispose releases nothing.
 */
package ads

import android.content.Context
import android.graphics.Color
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.selvolia.sharebill.R
import io.flutter.plugin.platform.PlatformView

class NativeAdPlatformView(
    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {

    /**
     * The height is truncated to whole pixels, so 250.7 becomes 250, while the width follows the
     * parent.
     */
    private val container: FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * -------------------------
     *  BIND AD TO THE NATIVEADVIEW
     * -------------------------
     */
    private fun bindAd(nativeAd: NativeAd, layout: Int) {
        val context = container.context
        val inflater = LayoutInflater.from(context)
        val adView = inflater.inflate(layout, null) as NativeAdView

        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Clearing first means a later loadAd replaces the shown ad instead of stacking a second
        // one.
        container.removeAllViews()
        container.addView(adView)

        try {
            // A missing or non-MediaView ad_media view makes this cast throw, which the catch
            // below logs so binding stops without crashing the host.
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)

            (adView.headlineView as TextView).text = nativeAd.headline
            adView.mediaView?.setMediaContent(nativeAd.mediaContent)
            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            // Missing optional assets are hidden with GONE so they take no space in the layout.
            if (nativeAd.body == null) {
                adView.bodyView?.visibility = View.GONE
            } else {
                adView.bodyView?.visibility = View.VISIBLE
                (adView.bodyView as TextView?)?.text = nativeAd.body
            }

            if (nativeAd.callToAction == null) {
                adView.callToActionView?.visibility = View.GONE
            } else {
                adView.callToActionView?.visibility = View.VISIBLE
                (adView.callToActionView as Button?)?.text = nativeAd.callToAction
            }

            if (nativeAd.icon == null) {
                adView.iconView?.visibility = View.GONE
            } else {
                (adView.iconView as ImageView?)?.setImageDrawable(nativeAd.icon?.drawable)
                adView.iconView?.visibility = View.VISIBLE
            }

            // Registered last, after every asset view is assigned and filled.
            adView.setNativeAd(nativeAd)
           
        } catch (e: Exception) {
            Log.e("NativeAdsView", "Error binding ad: ${e.message}", e)
        }
    }

    /**
     * -------------------------------------
     *  BIND A LOADED AD INTO THE CONTAINER
     * -------------------------------------
     */
    fun loadAd(nativeAd: NativeAd?) {
        // A null ad is ignored and leaves any ad already shown in place.
        if (nativeAd == null) return
         
        bindAd( nativeAd,R.layout.native_language_opacty_buttom)
        
    }

    override fun getView(): View = container

    override fun dispose() {}
}
