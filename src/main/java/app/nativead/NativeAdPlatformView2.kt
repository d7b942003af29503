/*
 * A Flutter platform view that holds a transparent FrameLayout of the requested height and fills
 * it with a native ad inflated from a small layout. showAd does nothing for a null ad; otherwise
 * populateAdView replaces whatever the container held, binds the headline, body, call-to-action
 * and icon, hides the optional parts the ad lacks, and then hands the ad to the NativeAdView.
 * Exceptions thrown while binding are caught and ignored, and the inflated view stays in the
 * container.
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

class NativeAdPlatformView2(
    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {
    /**
     * The container is returned by getView and its children are replaced on every non-null showAd
     * call.
     */
    private val container: FrameLayout = FrameLayout(context)

    init {
        // The height is used as pixels and truncated by toInt, so 120.7 becomes 120.
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        container.setBackgroundColor(Color.TRANSPARENT)
    }

    override fun getView(): View = container

    /**
     * A null ad leaves the container's current content unchanged.
     */
    fun showAd(adNative: NativeAd?) {
        if (adNative != null) {
            populateAdView(adNative, R.layout.native_ads_small)
        }
    }

    private fun populateAdView(nativeAd: NativeAd, layoutId: Int) {
        val inflater = LayoutInflater.from(container.context)
        // The layout root must be a NativeAdView, or this cast throws; it runs outside the try, so
        // that exception is not caught here.
        val adView = inflater.inflate(layoutId, null) as NativeAdView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )

        // Clear old views first
        container.removeAllViews()
        // The ad view is attached before binding, so a failure while binding still leaves the
        // partly filled view shown.
        container.addView(adView)

        try {
            // The asset views are registered on the NativeAdView before setNativeAd is called at
            // the end.
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            (adView.headlineView as TextView).text = nativeAd.headline

            adView.iconView = adView.findViewById(R.id.ad_app_icon)

            val bodyView = adView.bodyView
            if (bodyView != null) {
                // A missing body is hidden with GONE, so it takes no space in the layout.
                if (nativeAd.body == null) {
                    bodyView.visibility = View.GONE
                } else {
                    bodyView.visibility = View.VISIBLE
                    (bodyView as TextView).text = nativeAd.body
                }
            }

            val ctaView = adView.callToActionView
            if (ctaView != null) {
                if (nativeAd.callToAction == null) {
                    ctaView.visibility = View.GONE
                } else {
                    ctaView.visibility = View.VISIBLE
                    (ctaView as Button).text = nativeAd.callToAction
                }
            }

            val iconView = adView.iconView
            if (iconView != null) {
                if (nativeAd.icon == null) {
                    iconView.visibility = View.GONE
                } else {
                    (iconView as ImageView).setImageDrawable(nativeAd.icon?.drawable)
                    iconView.visibility = View.VISIBLE
                }
            }

            // Called last, after every asset view has been registered and filled.
            adView.setNativeAd(nativeAd)
        } catch (e: Exception) {

        }
    }

    override fun dispose() {
    }
}
