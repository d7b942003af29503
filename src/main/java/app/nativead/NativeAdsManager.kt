/*
 * Connects Flutter to Google Mobile Ads native ads for an intro screen: one method channel takes
 * the ad unit id, view assignments and disposals from Dart, and a channel per view id reports
 * loading, loaded and failed states back. Loads run in a background coroutine that stores the ad
 * under its view id, forwards paid events on the main channel and then registers the view with the
 * platform view factory. attach must run before anything else, and "loadAds" must set the id
 * before the first "assignViewIdAndLoad", since idAdsNative is lateinit.
 */
package app.nativead

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import io.flutter.plugin.common.MethodChannel
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import java.util.concurrent.ConcurrentHashMap

class NativeAdsManager(
    context: Activity,
) : MediumAdListener {
    private val activity = context
    /**
     * SupervisorJob keeps one failing load coroutine from cancelling the others; because the
     * Default dispatcher is off the main thread, channel calls are posted to the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private lateinit var idAdsNative: String
    /**
     * Ads keyed by view id, held in a concurrent map because background coroutines write it while
     * getAd reads it from elsewhere.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    private lateinit var mainChannelIntroFull: MethodChannel
    /**
     * Whether a view id is present here decides between a first load and a plain re-register.
     */
    private val viewChannels = ConcurrentHashMap<String, MethodChannel>()
    private lateinit var nativeAdsFactoryIntroFull: NativeAdMediumFactory

    fun attach(flutterEngine: FlutterEngine, listener: MediumAdListener) {
        mainChannelIntroFull = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_ads_intro_full_method")
        mainChannelIntroFull.setMethodCallHandler { call, result ->
            when (call.method) {
                "loadAds" -> {
                    val nativeId = call.argument<String>("nativeId") ?: return@setMethodCallHandler
                    // Every later request uses this id, and paid events report it.
                    this.idAdsNative = nativeId
                }
                "disposed" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    // Disposing one view drops its channel and registration but clears the stored
                    // ads of all views.
                    viewChannels.remove(viewId)
                    nativeAdsFactoryIntroFull.removeView(viewId)
                    nativeAds.clear()
                    nativeAdsFactoryIntroFull.removeView(viewId)
                }
                "assignViewIdAndLoad" -> {
                    val viewId = call.argument<String>("viewId") ?: return@setMethodCallHandler
                    val height = call.argument<Double>("height") ?: return@setMethodCallHandler
                    if (!viewChannels.containsKey(viewId)) {
                        // The channel must exist before loading, because notifyLoading, onAdShown
                        // and onAdUnavailable find it by view id and do nothing if it is missing.
                        viewChannels[viewId] = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeIntroFull_$viewId")
                        // Load nếu chưa có view
                        loadAdsIntroFull(viewId, height)
                    } else {
                        // Nếu view đã có thì báo loading và load lại factory
                        viewChannels.keys.forEach { key ->
                            activity.runOnUiThread { notifyLoading(key) }
                        }
                        // No new request is made here; the stored ads stay and the view is
                        // registered again with the new height.
                        nativeAdsFactoryIntroFull.registerView(viewId, height)
                    }
                }
            }
            result.success(null)
        }

        // The handler reads this field only when a call arrives, so setting it after
        // setMethodCallHandler works as long as no call is dispatched before attach returns.
        nativeAdsFactoryIntroFull = NativeAdMediumFactory(activity, listener)
        flutterEngine.platformViewsController.registry.registerViewFactory("native_factory_intro_full", nativeAdsFactoryIntroFull)
    }

    fun detach(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_intro_full")
        mainChannelIntroFull.setMethodCallHandler(null)
        // A cancelled scope starts no new work, so after detach the manager cannot load again.
        scope.cancel()
    }

    override fun getAd(): NativeAd? {
        // Returns the stored ad of any view, since the map order is unspecified. Returns null when
        // none is loaded.
        return nativeAds.values.firstOrNull()
    }

    // Tất cả sử dụng chung viewChannel của viewId được assign
    override fun onAdShown(viewId: String) {
        // Posted to the main looper because Flutter channel calls must run on the platform main
        // thread, and the listener may be called from another thread.
        Handler(Looper.getMainLooper()).post {
            val channel = viewChannels[viewId]
            channel?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    override fun onAdUnavailable(viewId: String) {
        // This calls the channel directly; callers in this file wrap it in runOnUiThread.
        val channel = viewChannels[viewId]
        channel?.invokeMethod("onLoadFailed",viewId)
    }

    fun notifyLoading(viewId: String) {
        val channel = viewChannels[viewId]
        channel?.invokeMethod("onLoading", viewId)
    }

    /**
     * Every known view is first told it is loading. If the request succeeds, the ad replaces any
     * earlier one for this view id. If it fails, the view still registers as long as another
     * view's ad is stored: with an ad under "a" and a failed request for "b", the map is not
     * empty, so "b" registers.
     */
    private fun loadAdsIntroFull(viewId: String, height: Double) {
        scope.launch {
            viewChannels.keys.forEach { key ->
                activity.runOnUiThread { notifyLoading(key) }
            }
            requestNativeAd(idAdsNative, viewId,height)?.let { ad ->
                nativeAds[viewId] = ad
                val responseInfo = ad.responseInfo
                val adapterInfo = responseInfo?.loadedAdapterResponseInfo
                // Falls back to empty when the response or adapter info is absent.
                val adSourceName = adapterInfo?.adSourceName.orEmpty()
                ad.setOnPaidEventListener { adValue ->
                    activity.runOnUiThread {
                        // idAdsNative is read when the event fires, so a later "loadAds" changes
                        // the id reported for ads that were already loaded.
                        mainChannelIntroFull.invokeMethod(
                            "onPaidEvent", mapOf(
                                "currencyCode" to adValue.currencyCode,
                                "amount" to adValue.valueMicros,
                                "precision" to adValue.precisionType,
                                "idAds" to idAdsNative,
                                "dataSource" to adSourceName,
                            )
                        )
                    }
                }
            }
            if (nativeAds.isNotEmpty()) {
                // Runs registerView on the main thread and waits for it to finish before the
                // coroutine ends.
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroFull.registerView(viewId, height)
                }
            } else {
                // Reached only when no view has a stored ad, so every view is told the load
                // failed.
                viewChannels.keys.forEach { key ->
                    activity.runOnUiThread { onAdUnavailable(key) }
                }
            }
        }
    }
    private fun reloadAdsIntroFull(viewId: String, height: Double) {
        scope.launch {

            viewChannels.keys.forEach { key ->
                activity.runOnUiThread { notifyLoading(key) }
            }
            // loadAdsIntroFull launches its own coroutine, so this one ends right after the call.
            loadAdsIntroFull(viewId, height)
        }
    }

    /**
     * Resumes with the ad on load, or with null on failure. Cancelling the waiting coroutine runs
     * the loader's isLoading.
     */
    private suspend fun requestNativeAd(nativeId: String, viewId: String, height: Double): NativeAd? = suspendCancellableCoroutine { continuation ->
        val nativeAdLoader = AdLoader.Builder(activity, nativeId)
            .forNativeAd(NativeAd.OnNativeAdLoadedListener { ad ->
                continuation.resume(ad)
            })
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    super.onAdClicked()
                    // A click starts a new load for the same view and height, which replaces the
                    // stored ad if it succeeds.
                    reloadAdsIntroFull(viewId, height)
                }

                override fun onAdFailedToLoad(error:LoadAdError) {
                    // Resuming with null leaves loadAdsIntroFull to decide by whether any other ad
                    // is stored.
                    continuation.resume(null)
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build()
            )
            .build()

        nativeAdLoader.loadAd(AdRequest.Builder().build())

        continuation.invokeOnCancellation {
            nativeAdLoader.isLoading
        }
    }
}
