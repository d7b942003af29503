/*
 * Shows a small native ad as a Flutter platform view. A transparent FrameLayout of the given
 * height is returned by getView. showAd inflates native_ads_small into it, replacing any previous
 * ad view. The headline, body, call-to-action and icon are registered and filled, with no media
 * view, and then the ad is attached. Any exception during binding is swallowed.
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
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdView
import com.selvolia.sharebill.R
import io.flutter.plugin.platform.PlatformView

class SmallNativeAdPlatformView2(
  private val viewId: String,
  context: Context,
  private val height: Double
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
    // A null parent at inflate discards the XML root's layout params, so they are set explicitly
    // here.
    val adView = inflater.inflate(layoutId, null) as NativeAdView
    adView.layoutParams = FrameLayout.LayoutParams(
      FrameLayout.LayoutParams.MATCH_PARENT,
      FrameLayout.LayoutParams.MATCH_PARENT
    )
    // Only one ad view is kept; a later showAd swaps it out.
    container.removeAllViews()
    container.addView(adView)
    try {
      // If the headline view is absent, the cast below throws, and the catch skips the rest,
      // including setNativeAd.
      adView.headlineView = adView.findViewById(R.id.ad_headline)
      adView.bodyView = adView.findViewById(R.id.ad_body)
      adView.callToActionView = adView.findViewById(R.id.ad_call_to_action)
      (adView.headlineView as TextView).text = ad.headline
      adView.iconView = adView.findViewById(R.id.ad_app_icon)

      // A body or call-to-action the ad lacks has its view hidden with GONE, so the row collapses.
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
      // With no icon the image view is hidden; otherwise the icon's drawable is shown.
      adView.iconView?.let {
        if (ad.icon == null) {
          it.visibility = View.GONE
        } else {
          (it as android.widget.ImageView).setImageDrawable(ad.icon?.drawable)
          it.visibility = View.VISIBLE
        }
      }
      // The ad is attached only after all asset views are assigned and filled.
      adView.setNativeAd(ad)
    } catch (_: Exception) {}
  }

  fun showAd(ad: NativeAd?) {
    // A null ad keeps whatever the container currently shows.
    ad ?: return
    inflateAndBind(ad, R.layout.native_ads_small)
  }

  override fun getView(): View {
    return container
  }

  /**
   * Nothing is torn down here; the container and its ad view stay as they are.
   */
  override fun dispose() {}
}
