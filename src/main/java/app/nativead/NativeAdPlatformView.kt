/*
 * Wraps a native ad in a Flutter platform view. A transparent FrameLayout, sized to the requested
 * height, is created up front and returned by getView. Later, showAd inflates the native_ads
 * layout into it and binds the ad's fields. Each showAd call replaces whatever the container held,
 * so it keeps at most one ad view. Binding errors are swallowed, so the inflated layout can stay
 * partly filled.
 */
package app.nativead

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.FrameLayout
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

    private val container = FrameLayout(context)

    init {
        // 컨테이너 크기 지정
        container.layoutParams = ViewGroup.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            height.toInt()
        )
        // 완전히 투명하게 설정
        container.setBackgroundColor(Color.TRANSPARENT)

    }

    private fun inflateAndBind(ad: NativeAd, layoutId: Int) {
        val inflater = LayoutInflater.from(container.context)
        // Inflating with a null parent drops the XML root's layout params, which is why they are
        // set explicitly right after.
        val adView = inflater.inflate(layoutId, null) as NativeAdView
        adView.layoutParams = FrameLayout.LayoutParams(
            FrameLayout.LayoutParams.MATCH_PARENT,
            FrameLayout.LayoutParams.MATCH_PARENT
        )
        // Clearing first means a repeated showAd swaps the old ad view for the new one instead of
        // stacking them.
        container.removeAllViews()
        container.addView(adView)
        try {
            // Media
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView

            // Asset views are registered on the NativeAdView so the SDK can track them. If the
            // headline view is absent, the cast below throws, and the catch skips everything after
            // it.
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            (adView.headlineView as TextView).text = ad.headline
            adView.mediaView?.setMediaContent(ad.mediaContent)
            adView.iconView = adView.findViewById<android.widget.ImageView>(R.id.ad_app_icon)

            // Optional assets the ad lacks are hidden with GONE, so the layout collapses instead
            // of showing an empty slot.
            adView.bodyView?.let {
                if (ad.body == null) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    (it as TextView).text = ad.body
                }
            }
            adView.callToActionView?.let {
                if (ad.callToAction == null) {
                    it.visibility = View.GONE
                } else {
                    it.visibility = View.VISIBLE
                    (it as Button).text = ad.callToAction
                }
            }
            // Here the drawable is set before the view is made visible, the reverse of the two
            // blocks above; the end state is the same either way.
            adView.iconView?.let {
                if (ad.icon == null) {
                    it.visibility = View.GONE
                } else {
                    (it as android.widget.ImageView).setImageDrawable(ad.icon?.drawable)
                    it.visibility = View.VISIBLE
                }
            }
            // setNativeAd runs only after every asset view is assigned and filled. If any earlier
            // step throws, this call is skipped.
            adView.setNativeAd(ad)
        } catch (_: Exception) {}
    }

    fun showAd(ad: NativeAd?) {
        // A null ad leaves the container untouched, so it stays empty or keeps showing the
        // previous ad.
        ad ?: return
        inflateAndBind(ad, R.layout.native_ads)
    }

    override fun getView(): View {
        return container
    }

    /**
     * Nothing is released here, and the bound ad is not destroyed by this view.
     */
    override fun dispose() {}
}
