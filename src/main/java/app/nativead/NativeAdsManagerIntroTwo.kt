/*
 * Connects a Flutter app to Google Mobile Ads native ads shown in platform views. A main method
 * channel receives the ad unit id and view requests from Dart. Each new view id gets its own
 * channel and a coroutine load; the loaded ad is stored and the view is registered with the
 * factory on the main thread. Loading, loaded and failed states go back to Dart over the per-view
 * channels, and paid events go over the main channel. attachToEngine must run first, and "loadAds"
 * must arrive before the first view request, because both set lateinit fields that are read later.
 */
package app.nativead

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManagerIntroTwo(private val activity: Activity) : CompactAdListener {

    /**
     * Loaded ads, keyed by the view id they were loaded for.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    /**
     * Set only by the "loadAds" call; a load or paid event before that throws, since the field is
     * lateinit.
     */
    private lateinit var idAdsNative: String
    /**
     * Whether a view id has a key here decides if a request loads a new ad or only re-registers
     * the view.
     */
    private val channels = ConcurrentHashMap<String, MethodChannel>()
    /**
     * SupervisorJob keeps one failed load from cancelling the others; after detachFromEngine
     * cancels the scope, launches no longer run.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private lateinit var nativeAdsFactoryIntroTwo: NativeAdCompactFactory
    private lateinit var mainChannelIntroTwo: MethodChannel

    override fun onAdShown(viewId: String) {
        // Posted to the main looper because channel calls must run on the platform thread,
        // whichever thread calls onAdShown.
        Handler(Looper.getMainLooper()).post {
            dispatchAdLoaded(viewId)
        }
    }

    override fun onAdUnavailable(viewId: String) {
        // Invoked directly, so callers must already be on the main thread; loadAds does this
        // through runOnUiThread.
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun getAd(): NativeAd? {
        // The map keeps no order, so which stored ad comes back is not fixed.
        return nativeAds.values.firstOrNull()
    }

    fun attachToEngine(flutterEngine: FlutterEngine, adListener: CompactAdListener) {
        mainChannelIntroTwo = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_intro_two_method")
        mainChannelIntroTwo.setMethodCallHandler { call, result ->
            handleMethodCall(flutterEngine, call, result)
        }

        nativeAdsFactoryIntroTwo = NativeAdCompactFactory(activity, adListener)
        flutterEngine.platformViewsController.registry
            .registerViewFactory("native_factory_intro_two", nativeAdsFactoryIntroTwo)
    }

    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_intro_two")
        mainChannelIntroTwo.setMethodCallHandler(null)
        scope.cancel()
    }

    private fun handleMethodCall(
        flutterEngine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        // Unknown methods fall through and are still answered with success(null).
        when (call.method) {
            "loadAds" -> {
                idAdsNative = call.argument<String>("nativeId") ?: return
            }
            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return
                val height = call.argument<Double>("height") ?: return
                if (!channels.containsKey(viewId)) {
                    val channel = MethodChannel(
                        flutterEngine.dartExecutor.binaryMessenger,
                        "adsNativeIntroTwo_$viewId"
                    )
                    // Stored before loading so the loading notice in loadAds also reaches this new
                    // view.
                    channels[viewId] = channel
                    loadAds(viewId, height)
                } else {
                    // Repeat request: every known view is shown as loading and the view is
                    // registered again with no new load.
                    channels.keys.forEach { existingViewId ->
                        activity.runOnUiThread { notifyLoading(existingViewId) }
                    }
                    nativeAdsFactoryIntroTwo.registerView(viewId, height)
                }
            }
            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return
                channels.remove(viewId)
                nativeAdsFactoryIntroTwo.removeView(viewId)
                // Drops every stored ad, not just this view's, so getAd returns null until another
                // load succeeds.
                nativeAds.clear()
                nativeAdsFactoryIntroTwo.removeView(viewId)
            }
        }
        result.success(null)
    }

    private fun loadAds(viewId: String, height: Double) {
        scope.launch {
            channels.keys.forEach { channelViewId ->
                activity.runOnUiThread { notifyLoading(channelViewId) }
            }
            // Suspends until the loader reports; null means the load failed.
            val ad = loadNativeAd(idAdsNative, viewId, height)
            ad?.let {
                nativeAds[viewId] = it
                val sourceName = it.responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty()
                // The source name is read once at load time and reused for every paid event of
                // this ad.
                it.setOnPaidEventListener { postPaidEvent(sourceName, it) }
            }
            // Checks the whole map, not this load: if view B's load fails while view A's ad is
            // stored, B is still registered and getAd can serve A's ad.
            if (nativeAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroTwo.registerView(viewId, height)
                }
            } else {
                // Reached only when no ad is stored at all, so every known view is told loading
                // failed.
                channels.keys.forEach { channelViewId ->
                    activity.runOnUiThread { onAdUnavailable(channelViewId) }
                }
            }
        }
    }

    // Resumes with the loaded ad, or with null when loading fails.
    private suspend fun loadNativeAd(
        idAds: String,
        viewId: String,
        height: Double
    ): NativeAd? =
        suspendCancellableCoroutine { continuation ->
            val adLoader = AdLoader.Builder(activity, idAds)
                .forNativeAd { ad: NativeAd ->
                    continuation.resume(ad)
                }
                .withAdListener(object : AdListener() {
                    override fun onAdClicked() {
                        super.onAdClicked()
                        // A click starts a fresh load for the same view and height.
                        reloadAds(viewId, height)
                    }

                    override fun onAdFailedToLoad(adError: LoadAdError) {
                        continuation.resume(null)
                    }
                })
                .withNativeAdOptions(
                    NativeAdOptions.Builder()
                        .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                        .build()
                )
                .build()
            adLoader.loadAd(AdRequest.Builder().build())
            // Cancelling the waiting coroutine also reads isLoading on the loader.
            continuation.invokeOnCancellation { adLoader.isLoading }
        }

    private fun reloadAds(viewId: String, height: Double) {
        scope.launch {
            channels.keys.forEach { channelViewId ->
                activity.runOnUiThread { notifyLoading(channelViewId) }
            }
            // loadAds sends its own loading notices too, so after a click each view gets
            // "onLoading" twice.
            loadAds(viewId, height)
        }
    }

    private fun postPaidEvent(sourceName: String, valueAds: AdValue) {
        activity.runOnUiThread {
            sendPaidEvent(valueAds, sourceName)
        }
    }

    private fun sendPaidEvent(valueAds: AdValue, sourceName: String) {
        // "amount" is in micros of the currency, and "idAds" is the id current when the event
        // fires.
        mainChannelIntroTwo.invokeMethod(
            "onPaidEvent", mapOf(
                "currencyCode" to valueAds.currencyCode,
                "amount" to valueAds.valueMicros,
                "precision" to valueAds.precisionType,
                "idAds" to idAdsNative,
                "dataSource" to sourceName,
            )
        )
    }

    private fun dispatchAdLoaded(viewId: String) {
        // Views without a channel, such as disposed ones, are skipped.
        channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }

    fun notifyLoading(viewId: String) {
        // Does nothing for an unknown view id.
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }
}
