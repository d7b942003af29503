/*
 * Connects a Flutter screen to Google Mobile Ads native ads shown in small platform views, each
 * keyed by a view id string. attachToEngine must run first: it creates the shared
 * "native_small_method" channel and the view factory. "loadAds" must then set the ad unit id
 * before any view asks to load. A new view id gets its own channel and a load on an IO coroutine.
 * A loaded ad is stored in nativeAds and its view is registered with the factory on the main
 * thread. Progress goes back to Dart over the per-view channels, and revenue goes over the shared
 * channel.
 */
package app.nativead

import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.util.Log
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.AdValue
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManagerSmall(private val context: Activity) : BannerAdListener {
    private lateinit var idAdsNative: String
    private lateinit var mainChannelSmall: MethodChannel
    private lateinit var nativeAdsFactorySmall: NativeAdBannerFactory
    /**
     * Written from IO coroutines and read from main-thread callbacks, hence a concurrent map keyed
     * by view id.
     */
    private val nativeAds = ConcurrentHashMap<String, NativeAd>()
    private val channels = ConcurrentHashMap<String, MethodChannel>()
    /**
     * Cancelled in unregisterFactory, after which requestAds launches nothing.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    private fun onMethodCall(flutterEngine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAds" -> {
                // requestAds reads this lateinit field, so this call must arrive before any
                // "assignViewIdAndLoad". The id is also sent with every paid event.
                idAdsNative = call.argument<String>("nativeId") ?: return
            }
            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return
                channels.remove(viewId)
                // Drops the view's channel and destroys its ad; an unknown id leaves both maps
                // unchanged.
                nativeAds.remove(viewId)?.destroy()
            }
            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return
                val height = call.argument<Double>("height") ?: return
                // Only the first request for an id starts a load. A repeat reuses whatever ad is
                // stored: it signals loading and registers the view again without a new request.
                if (!channels.containsKey(viewId)) {
                    requestAds(viewId, height)
                    channels[viewId] = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeSmall_$viewId")
                } else {
                    context.runOnUiThread { notifyLoadingLater(viewId) }
                    nativeAdsFactorySmall.registerView(viewId, height)
                }
            }
        }
        // Unknown method names also get a null success.
        result.success(null)
    }

    private fun notifyLoadingLater(viewId: String) {
        onLoading(viewId)
    }

    /**
     * Wraps the callback-based loader as a suspend call: the first native ad resumes with that ad,
     * and a load failure resumes with null.
     */
    private suspend fun loadNativeAd(adUnitId: String, viewId: String, height : Double): NativeAd? = suspendCancellableCoroutine<NativeAd?> { cont ->
        val adLoader = AdLoader.Builder(context, adUnitId)
            .forNativeAd { cont.resume(it) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) { cont.resume(null) }
                // Closing an ad destroys it and starts a new load for the same view and height.
                override fun onAdClosed() {
                    super.onAdClosed()
                    Log.e("viewId-----reload-----", viewId)
                    nativeAds.remove(viewId)?.destroy()
                    requestAds(viewId, height)
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
            .build()
        adLoader.loadAd(AdRequest.Builder().build())
        cont.invokeOnCancellation { adLoader.isLoading }
    }

    private fun requestAds(viewId: String, height: Double) {
        scope.launch {
            context.runOnUiThread { notifyLoading(viewId) }
            // Suspends this IO coroutine until the loader calls back.
            val ad = loadNativeAd(idAdsNative, viewId, height)
            if (ad != null) {
                nativeAds[viewId] = ad
                // Captured once at load time; it is an empty string when the response info is
                // missing.
                val source = ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty()
                ad.setOnPaidEventListener { adValue -> postPaidEvent(source, adValue) }
            }
            // The view is registered whenever the map holds any ad. Failure is reported to every
            // open channel only when no ad is stored at all.
            if (nativeAds.isNotEmpty()) {
                withContext(Dispatchers.Main) { nativeAdsFactorySmall.registerView(viewId, height) }
            } else {
                channels.keys.forEach { context.runOnUiThread { reportFailure(it) } }
            }
        }
    }

    private fun notifyLoading(viewId: String) {
        onLoading(viewId)
    }

    private fun postPaidEvent(source: String, adValue: AdValue) {
        context.runOnUiThread { sendPaidEvent(adValue, source) }
    }

    private fun sendPaidEvent(adValue: AdValue, dataSource: String) {
        // Amount is passed in micros as valueMicros, together with the unit id and the ad source
        // name.
        mainChannelSmall.invokeMethod("onPaidEvent", mapOf(
            "currencyCode" to adValue.currencyCode,
            "amount" to adValue.valueMicros,
            "precision" to adValue.precisionType,
            "idAds" to idAdsNative,
            "dataSource" to dataSource
        ))
    }

    private fun reportFailure(viewId: String) {
        onAdUnavailable(viewId)
    }

    private fun notifyAdLoaded(viewId: String) {
        channels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }

    override fun onAdUnavailable(viewId: String) {
        channels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun onAdShown(viewId: String) {
        // Posted to the main looper because Flutter method channels must be called on the platform
        // thread.
        Handler(Looper.getMainLooper()).post { notifyAdLoaded(viewId) }
    }

    override fun getAd(viewId: String): NativeAd? {
        return nativeAds[viewId]
    }

    fun attachToEngine(flutterEngine: FlutterEngine, listener: BannerAdListener) {
        // The shared channel receives "loadAds", "assignViewIdAndLoad" and "disposed", and sends
        // paid events.
        mainChannelSmall = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_small_method").apply {
            setMethodCallHandler { call, result -> onMethodCall(flutterEngine, call, result) }
        }
        nativeAdsFactorySmall = NativeAdBannerFactory(context, listener)
        flutterEngine.platformViewsController.registry
            .registerViewFactory("native_factory_small", nativeAdsFactorySmall)
    }

    fun onLoading(viewId: String) {
        channels[viewId]?.invokeMethod("onLoading", viewId)
    }

    fun unregisterFactory(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_small")
        mainChannelSmall.setMethodCallHandler(null)
        // Cancels any coroutine still waiting on a load.
        scope.cancel()
    }
}
