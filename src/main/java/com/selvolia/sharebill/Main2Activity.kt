/*
 * Shows a full-screen AdMob native ad and reports its state to Dart over Flutter method channels.
 * onCreate makes the window fullscreen, blocks back presses with BackPressCallback, then calls
 * loadAd, which shows a shimmer placeholder while AdLoader fetches the ad. When an ad arrives,
 * showNativeAd swaps the shimmer for an inflated NativeAdView filled by populateAdView and tells
 * Dart on "split_bill" that the ad is showing, while paid events go to Dart on "pet_fashion". The
 * activity closes through the close button that MainActivity.getCloseType() picks at impression
 * time, or when loading fails, and each close path sends isShowNativeFull false except a failure
 * with an empty placeholder.
 */
package com.selvolia.sharebill

import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.view.WindowInsets
import android.view.WindowInsetsController
import android.view.WindowManager
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AppCompatActivity
import com.facebook.shimmer.ShimmerFrameLayout
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.VideoOptions
import com.google.android.gms.ads.nativead.MediaView
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.nativead.NativeAdView
import app.nativead.SdkVersion
import io.flutter.plugin.common.MethodChannel

/**
 * The companion helpers take the activity as a parameter, so they reach views only through the
 * instance passed in and hold no state of their own.
 */
class Main2Activity : AppCompatActivity() {
    companion object {
        private fun showNativeAd(activity: Main2Activity, unifiedNativeAd: NativeAd) {
            unifiedNativeAd.setOnPaidEventListener { adValue ->
                handlePaidEvent(unifiedNativeAd, adValue)
            }

            val shimmerFacebook: ShimmerFrameLayout = activity.findViewById(R.id.shimmer_container)
            shimmerFacebook.stopShimmer()
            shimmerFacebook.visibility = View.GONE

            val adsFullScreen: FrameLayout = activity.findViewById(R.id.fl_adplaceholder)
            adsFullScreen.visibility = View.VISIBLE
            // Clearing first means an ad loaded again after a click (onAdClicked calls loadAd)
            // replaces the earlier view instead of sitting beside it, so the placeholder holds at
            // most one ad view.
            adsFullScreen.removeAllViews()

            val cView =
                activity.layoutInflater.inflate(R.layout.full_screen_native_ads_new, null)
            // The cast holds only if the root of full_screen_native_ads_new is a NativeAdView, and
            // inflating with a null parent drops the root's XML layout params, so addView below
            // applies the FrameLayout's default params.
            val adView = cView as NativeAdView
            activity.populateAdView(unifiedNativeAd, adView)

            // Posted to the main looper, so Dart hears true only after this method returns, by
            // which point addView has already run.
            Handler(Looper.getMainLooper()).post {
                notifyNativeShown()
            }
            adsFullScreen.addView(adView)
        }

        private fun notifyNativeShown() {
            // Requires MainActivity.getCachedEngine() to be set; with a null engine the !! throws.
            val messenger = MainActivity.getCachedEngine()?.dartExecutor!!.binaryMessenger
            // The close paths send false on this same method name, so true here marks the
            // full-screen ad as on screen.
            MethodChannel(messenger, "split_bill").invokeMethod("isShowNativeFull", true)
        }

        private fun handlePaidEvent(nativeAd: NativeAd, adValue: AdValue) {
            // Flutter method channels are invoked on the platform (main) thread, so the send is
            // posted to the main looper instead of running inside the paid listener.
            Handler(Looper.getMainLooper()).post {
                sendPaidEvent(nativeAd, adValue)
            }
        }

        /**
         * Goes over "pet_fashion", not "split_bill", so the Dart listener must use that channel.
         * The amount is in micros, for example 1,500,000 means 1.5 in currencyCode. The data source
         * is empty when the response or adapter info is missing.
         */
        private fun sendPaidEvent(ad: NativeAd, adValue: AdValue) {
            val messenger = MainActivity.getCachedEngine()?.dartExecutor!!.binaryMessenger
            MethodChannel(messenger, "pet_fashion").invokeMethod(
                "onPaidEvent", mapOf(
                    "dataSource" to ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty(),
                    "currencyCode" to adValue.currencyCode,
                    "amount" to adValue.valueMicros,
                    "precision" to adValue.precisionType
                )
            )
        }

        /**
         * Each close handler posts the Dart report and finishes at once, so the report runs after
         * finish() has already been called.
         */
        private fun onCloseLargeClicked(activity: Main2Activity, view: View) {
            Handler(Looper.getMainLooper()).post {
                reportNativeClosedLarge()
            }
            activity.finish()
        }

        private fun reportNativeClosedLarge() {
            val messenger = MainActivity.getCachedEngine()?.dartExecutor!!.binaryMessenger
            MethodChannel(messenger, "split_bill").invokeMethod("isShowNativeFull", false)
        }

        private fun onCloseSmallClicked(activity: Main2Activity, view: View) {
            Handler(Looper.getMainLooper()).post {
                reportNativeClosedSmall()
            }
            activity.finish()
        }

        /**
         * Sends the same message as reportNativeClosedLarge, so Dart cannot tell which close
         * button was used.
         */
        private fun reportNativeClosedSmall() {
            val messenger = MainActivity.getCachedEngine()?.dartExecutor!!.binaryMessenger
            MethodChannel(messenger, "split_bill").invokeMethod("isShowNativeFull", false)
        }

        private fun onCloseMediumClicked(activity: Main2Activity, view: View) {
            Handler(Looper.getMainLooper()).post {
                reportNativeClosedMedium()
            }
            activity.finish()
        }

        /**
         * Same message again as the large and small variants.
         */
        private fun reportNativeClosedMedium() {
            val messenger = MainActivity.getCachedEngine()?.dartExecutor!!.binaryMessenger
            MethodChannel(messenger, "split_bill").invokeMethod("isShowNativeFull", false)
        }
    }

    // Load AdMob native ad
    private fun loadAd() {
        // All three buttons get listeners, but only the one picked by getCloseType() is made
        // visible later.
        findViewById<ImageView>(R.id.ivCloseLarge)
            .setOnClickListener { view: View ->
                onCloseLargeClicked(this, view)
            }
        findViewById<ImageView>(R.id.ivCloseSmall)
            .setOnClickListener { view: View ->
                onCloseSmallClicked(this, view)
            }
        findViewById<ImageView>(R.id.ivCloseMedium)
            .setOnClickListener { view: View ->
                onCloseMediumClicked(this, view)
            }

        // The placeholder stays hidden and the shimmer runs until an ad arrives, when showNativeAd
        // reverses both; a reload after a click brings the shimmer back over the current ad.
        val adsFullScreen: FrameLayout = findViewById(R.id.fl_adplaceholder)
        adsFullScreen.visibility = View.GONE

        val shimmerFacebook: ShimmerFrameLayout = findViewById(R.id.shimmer_container)
        shimmerFacebook.visibility = View.VISIBLE
        shimmerFacebook.startShimmer()

        // Each call builds a fresh AdLoader with the unit id from MainActivity.getAdUnitId(), so
        // the listeners below are attached anew on every load.
        val adLoader = AdLoader.Builder(this, MainActivity.getAdUnitId())
            .forNativeAd { unifiedNativeAd: NativeAd ->

                showNativeAd(this, unifiedNativeAd)
            }
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    super.onAdClicked()
                    // A click starts a new load, which resets the close-button listeners, restarts
                    // the shimmer and lets the next ad replace this one through showNativeAd.
                    loadAd()
                }

                // A failed load closes the activity. Dart hears false only when an ad was shown
                // before, which left its view in the placeholder.
                override fun onAdFailedToLoad(loadAdError: LoadAdError) {
                    val shimmerFacebook: ShimmerFrameLayout =
                        findViewById(R.id.shimmer_container)
                    shimmerFacebook.stopShimmer()
                    shimmerFacebook.visibility = View.GONE
                    val adsFullScreen: FrameLayout = findViewById(R.id.fl_adplaceholder)
                    adsFullScreen.visibility = View.GONE
                    if (adsFullScreen.childCount > 0) {
                        Handler(Looper.getMainLooper()).post { reportNativeClosedLarge() }
                    }
                    this@Main2Activity.finish()
                }

                override fun onAdImpression() {
                    super.onAdImpression()
                    // Any value other than "small" or "large" picks the medium button.
                    when (MainActivity.getCloseType()) {
                        "small" ->
                            (this@Main2Activity.findViewById<ImageView>(R.id.ivCloseSmall)).visibility =
                                View.VISIBLE

                        "large" ->
                            (this@Main2Activity.findViewById<ImageView>(R.id.ivCloseLarge)).visibility =
                                View.VISIBLE

                        else ->
                            (this@Main2Activity.findViewById<ImageView>(R.id.ivCloseMedium)).visibility =
                                View.VISIBLE
                    }
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setVideoOptions(VideoOptions.Builder().setStartMuted(true).build()).build()
            )
            .build()
        // A default AdRequest with no extras; its results come only through the callbacks
        // registered above.
        adLoader.loadAd(AdRequest.Builder().build())
    }

    // Populate AdView
    private fun populateAdView(ad: NativeAd, view: NativeAdView) {
        // Each asset view is registered with the NativeAdView before setNativeAd runs last, after
        // every asset view has been registered and filled.
        view.setMediaView(view.findViewById<View>(R.id.ad_media) as MediaView)
        view.setHeadlineView(view.findViewById<View>(R.id.ad_headline))
        view.setBodyView(view.findViewById<View>(R.id.ad_body))
        view.setCallToActionView(view.findViewById<View>(R.id.ad_call_to_action))
        view.setIconView(view.findViewById<View>(R.id.ad_app_icon))

        // textButton is a separate label that carries the call-to-action text; the registered
        // ad_call_to_action view only has its visibility changed.
        val text_button = view.findViewById<TextView>(R.id.textButton)
        // Set other ad assets.

        view.mediaView?.setMediaContent(ad.mediaContent)

        // A missing headline or body uses INVISIBLE, which keeps its space in the layout, while a
        // missing icon below uses GONE and collapses it.
        if (ad.headline == null) {
            view.headlineView?.visibility = View.INVISIBLE
        } else {
            view.headlineView?.visibility = View.VISIBLE
            (view.headlineView as TextView).text = ad.headline
        }

        if (ad.body == null) {
            view.bodyView?.visibility = View.INVISIBLE
        } else {
            view.bodyView?.visibility = View.VISIBLE
            (view.bodyView as TextView).text = ad.body
        }

        // The call-to-action view and its label are shown or hidden together, so the label never
        // appears without the registered view.
        if (ad.callToAction == null) {
            view.callToActionView?.visibility = View.INVISIBLE
            text_button.visibility = View.INVISIBLE
        } else {
            view.callToActionView?.visibility = View.VISIBLE
            text_button.visibility = View.VISIBLE
            text_button.text = ad.callToAction
        }

        if (ad.icon == null) {
            view.iconView?.visibility = View.GONE
        } else {
            (view.iconView as ImageView).setImageDrawable(
                ad.icon?.drawable
            )
            view.iconView?.visibility = View.VISIBLE
        }
        view.setNativeAd(ad)
    }

    // Fullscreen Setup with Compatibility
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main2)

        val window = window
        if (window != null) {
            // SdkVersion.isAtLeast(R) selects the WindowInsetsController path; below it the
            // deprecated window flags and system UI flags are used.
            if (SdkVersion.isAtLeast(Build.VERSION_CODES.R)) {
                // Android 11 (API 30+)
                @Suppress("DEPRECATION")
                window.setDecorFitsSystemWindows(false)
                window.insetsController?.apply {
                    show(WindowInsets.Type.statusBars())
                    // The status bar stays visible and the navigation bar is hidden, and with this
                    // behavior a swipe shows the bars for a moment before they hide again.
                    hide(WindowInsets.Type.navigationBars())
                    systemBarsBehavior =
                        WindowInsetsController.BEHAVIOR_SHOW_TRANSIENT_BARS_BY_SWIPE
                }
            } else {
                // Below Android 11
                @Suppress("DEPRECATION")
                window.clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS)
                @Suppress("DEPRECATION")
                window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN)
                // SYSTEM_UI_FLAG_FULLSCREEN hides the status bar on this path, unlike the API 30
                // path above, which keeps it shown.
                @Suppress("DEPRECATION")
                window.decorView.systemUiVisibility = (
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                                or View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_FULLSCREEN
                                or View.SYSTEM_UI_FLAG_IMMERSIVE
                        )
            }
            window.statusBarColor = window.statusBarColor
        }

        // Block the back button
        onBackPressedDispatcher.addCallback(this, BackPressCallback())
        // loadAd runs after setContentView because it looks up the shimmer, placeholder and close
        // buttons by id. With back blocked, the close buttons and onAdFailedToLoad are the only
        // places in this class that call finish().
        loadAd()
    }

}
