/*
 * Shows one Google native ad without a media slot inside a Flutter platform view. bindAd inflates
 * the native_ads_small layout into a transparent, fixed-height FrameLayout that Flutter embeds. It
 * then fills the headline, body, call to action and icon, and registers the ad with the
 * NativeAdView. A new non-null ad replaces the earlier layout.
 */
package app.nativead

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.selvolia.sharebill.R
import io.flutter.plugin.platform.PlatformView

class SmallNativeAdPlatformView(
    private val viewId: String,
    context: Context,
    private val height: Double,
) : PlatformView {

    private val container: FrameLayout = FrameLayout(context).apply {
        layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            this@SmallNativeAdPlatformView.height.toInt(),
        )
        setBackgroundColor(Color.TRANSPARENT)
    }

    /**
     * The container stays the same across ads, so Flutter keeps one embedded view.
     */
    override fun getView(): View = container
    /**
     * Nothing is released here, and the NativeAd passed to bindAd is not destroyed by this class.
     */
    override fun dispose() {}

    fun bindAd(ad: NativeAd?) {
        // A null ad keeps whatever is currently shown.
        if (ad == null) return
        populateAd(ad, R.layout.native_ads_small)
    }

    private fun populateAd(ad: NativeAd, layoutId: Int) {
        val inflater = LayoutInflater.from(container.context)
        // Inflated without a parent, so its layout params are set explicitly below.
        val nativeAdView = inflater.inflate(layoutId, null) as NativeAdView
        nativeAdView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT,
        )
        // Clearing first keeps a single ad view in the container.
        container.removeAllViews()
        container.addView(nativeAdView)
        
        try {
            nativeAdView.headlineView = nativeAdView.findViewById(R.id.ad_headline)
            nativeAdView.bodyView = nativeAdView.findViewById(R.id.ad_body)
            nativeAdView.callToActionView = nativeAdView.findViewById(R.id.ad_call_to_action)
            (nativeAdView.headlineView as TextView).text = ad.headline
            nativeAdView.iconView = nativeAdView.findViewById(R.id.ad_app_icon)
            // A missing body hides its view with GONE so the small layout collapses around it.
            nativeAdView.bodyView?.let { bodyView ->
                if (ad.body == null) {
                    bodyView.visibility = View.GONE
                } else {
                    bodyView.visibility = View.VISIBLE
                    (bodyView as TextView).text = ad.body
                }
            }
            nativeAdView.callToActionView?.let { ctaView ->
                if (ad.callToAction == null) {
                    ctaView.visibility = View.GONE
                } else {
                    ctaView.visibility = View.VISIBLE
                    (ctaView as Button).text = ad.callToAction
                }
            }
            // An ad without an icon hides the icon slot, and otherwise its drawable is shown.
            nativeAdView.iconView?.let { iconView ->
                if (ad.icon == null) {
                    iconView.visibility = View.GONE
                } else {
                    (iconView as ImageView).setImageDrawable(ad.icon?.drawable)
                    iconView.visibility = View.VISIBLE
                }
            }
            // Called last, after the asset views are assigned, so the SDK binds clicks and
            // impressions to them.
            nativeAdView.setNativeAd(ad)
        } catch (e: Exception) {
        }
    }
}
