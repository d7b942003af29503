/*
 * Hosts a full-screen Google native ad in a Flutter platform view. It is built like the card view
 * but from the native_ads_full_screen layout. showAd inflates that layout, binds the ad's
 * headline, media, body and icon, and replaces the container's children. The call-to-action text
 * is shown on a separate textButton TextView, while the registered call-to-action view is only
 * shown or hidden.
 */
package app.nativead

import android.content.Context
import android.graphics.Color
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.selvolia.sharebill.R
import io.flutter.plugin.platform.PlatformView

class NativeFullScreenAdView(
    private val viewId: String,
    context: Context,
    height: Double
) : PlatformView {
    private val container: FrameLayout = FrameLayout(context)

    init {
        // Height is truncated to whole pixels, so 640.5 becomes 640.
        container.layoutParams =
            ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, height.toInt())
        container.setBackgroundColor(Color.TRANSPARENT)
    }

    private fun bindAdView(ad: NativeAd, layoutId: Int) {
        // Inflating with a null parent drops the layout root's params, hence the explicit
        // match-parent params below. The cast sits outside the try, so a root that is not a
        // NativeAdView throws to the caller.
        val adView = LayoutInflater.from(container.context).inflate(
            layoutId, null
        ) as NativeAdView

        adView.layoutParams = FrameLayout.LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.MATCH_PARENT
        )

        // Clearing first keeps a single ad layout in the container. Because the layout is attached
        // before the try, it stays even if binding throws partway.
        container.removeAllViews()
        container.addView(adView)

        try {
            // Set the media view.
            adView.mediaView = adView.findViewById<View>(R.id.ad_media) as MediaView

            // Set other ad assets.
            adView.headlineView = adView.findViewById(R.id.ad_headline)
            adView.bodyView = adView.findViewById(R.id.ad_body)
            adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
            (adView.headlineView as TextView).text = ad.headline
            adView.iconView = adView.findViewById(R.id.ad_app_icon)
            // The lookup returns null if the layout lacks textButton, and every use below goes
            // through a safe call.
            val button = adView.findViewById<TextView>(R.id.textButton)
            adView.mediaView?.setMediaContent(ad.mediaContent)

            // These assets aren't guaranteed to be in every NativeAd, so it's important to
            // check before trying to display them.
            if (adView.bodyView != null) {
                // A null body is hidden with GONE, so it takes no space in the layout.
                if (ad.body == null) {
                    adView.bodyView!!.visibility = View.GONE
                } else {
                    adView.bodyView!!.visibility = View.VISIBLE
                    (adView.bodyView as TextView).text = ad.body
                }
            }
            if (adView.callToActionView != null) {
                if (ad.callToAction == null) {
                    // Only textButton receives the call-to-action text; the registered
                    // call-to-action view is shown or hidden alongside it. If the layout has no
                    // call-to-action view, textButton is left as the layout defines it.
                    adView.callToActionView!!.visibility = View.GONE
                    button?.visibility = View.GONE
                } else {
                    adView.callToActionView!!.visibility = View.VISIBLE
                    button?.visibility = View.VISIBLE
                    button?.text = ad.callToAction
                }
            }
            if (adView.iconView != null) {
                // A missing icon hides its view with GONE; when present, the drawable is set
                // before the view is made visible.
                if (ad.icon == null) {
                    adView.iconView!!.visibility = View.GONE
                } else {
                    (adView.iconView as ImageView).setImageDrawable(
                        ad.icon?.drawable
                    )
                    adView.iconView!!.visibility = View.VISIBLE
                }
            }

            // Finish up by telling the adView about it.
            adView.setNativeAd(ad)
        } catch (e: Exception) {
            // catch any exception
        }
    }

    fun showAd(nativeAd: NativeAd?) {
        // A null ad is ignored, leaving any earlier ad in place.
        if (nativeAd == null) return
        bindAdView(nativeAd, R.layout.native_ads_full_screen)
    }

    override fun getView(): View = container

    /**
     * dispose does no cleanup, so the bound NativeAd is not destroyed by this view.
     */
    override fun dispose() = Unit
}
