/*
 * Drives native ads for Flutter through method channels. attachToEngine opens the main channel and
 * registers a platform view factory. The Dart side must send loadAds, which only stores the ad
 * unit id, before assignViewIdAndLoad, because requests read that id. Each new view id gets its
 * own channel, and an IO coroutine requests one ad, caches it by view id, then either has the
 * factory register the view or tells every view the load failed. Loading, loaded and failure
 * signals reach Dart through the per-view channels, and paid events go through the main channel.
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

class NativeAdsManagerIntroOne(private val activity: Activity) : LargeAdListener {

    /**
     * This is set only by the loadAds method call. Reading it before that call throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nativeId: String
    private lateinit var mainChannel: MethodChannel
    private lateinit var adsFactory: NativeAdLargeFactory
    /**
     * Keyed by view id, and cleared completely whenever any view is disposed.
     */
    private val loadedAds = ConcurrentHashMap<String, NativeAd>()
    private val channelsByViewId = ConcurrentHashMap<String, MethodChannel>()
    /**
     * Uses a plain Job rather than a supervisor, so a failing child cancels the whole scope.
     * detachFromEngine cancels it to stop pending loads.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    // 인터페이스 함수 override
    override fun getAd(): NativeAd? {
        // Returns whichever cached ad the map yields first, not necessarily this view's ad. It
        // returns null when the cache is empty.
        return loadedAds.values.firstOrNull()
    }

    /**
     * Posts to the main looper so the channel call runs on the platform thread, whichever thread
     * calls this method.
     */
    override fun onAdShown(viewId: String) {

        Handler(Looper.getMainLooper()).post {
            channelsByViewId[viewId]?.invokeMethod("nativeAdLoaded", viewId)
        }
    }

    /**
     * Resumes with the loaded ad, or with null when loading fails. The same listener also starts a
     * reload on every click.
     */
    private suspend fun requestAd(
        adUnitId: String,
        viewId: String,
        height: Double,
    ): NativeAd? = suspendCancellableCoroutine { continuation ->
        val adLoader = AdLoader.Builder(activity, adUnitId)
            .forNativeAd(object : NativeAd.OnNativeAdLoadedListener {
                override fun onNativeAdLoaded(ad: NativeAd) {
                    continuation.resume(ad)
                }
            })
            .withAdListener(object : AdListener() {
                override fun onAdClicked() {
                    super.onAdClicked()
                    // A click requests a fresh ad for the same view id and height.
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

        continuation.invokeOnCancellation {
            adLoader.isLoading
        }
    }

    /**
     * amount is in micros as AdValue reports it, so 1500 means 0.0015 in currencyCode. idAds
     * carries the ad unit id, not the view id.
     */
    private fun sendPaidEvent(adValue: AdValue, sourceName: String) {
        mainChannel.invokeMethod(
            "onPaidEvent",
            mapOf(
                "currencyCode" to adValue.currencyCode,
                "amount" to adValue.valueMicros,
                "precision" to adValue.precisionType,
                "idAds" to nativeId,
                "dataSource" to sourceName
            )
        )
    }

    /**
     * Moves to the UI thread before the channel call.
     */
    private fun postPaidEvent(sourceName: String, adValue: AdValue) {
        activity.runOnUiThread {
            sendPaidEvent(adValue, sourceName)
        }
    }

    private fun loadAds(viewId: String, height: Double) {
        // Every registered view gets onLoading, not just this one; the lambda parameter shadows
        // the function's viewId.
        scope.launch {
            channelsByViewId.keys.forEach { viewId ->
                activity.runOnUiThread {
                    notifyLoading(viewId)
                }
            }
            val ad = requestAd(nativeId, viewId, height)
            if (ad != null) {
                // The new ad replaces any earlier ad under the same view id; the earlier ad is not
                // destroyed here.
                loadedAds[viewId] = ad
                // onPaidEvent
                val sourceName = ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty()
                // The source name is read once at load time and reused for every paid event of
                // this ad.
                ad.setOnPaidEventListener { adValue -> postPaidEvent(sourceName, adValue) }
            }

            // This checks the whole cache rather than this request's result. For example, if view
            // B's request fails while A's ad is cached, B is still registered.
            if (loadedAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    adsFactory.registerView(viewId, height)
                }
            } else {
                // Failure is reported only when the cache is empty, and then to every view.
                channelsByViewId.keys.forEach { viewId ->
                    activity.runOnUiThread {
                        onAdUnavailable(viewId)
                    }
                }
            }
        }
    }

    /**
     * Notifies all views, then calls loadAds, which notifies them again and starts its own
     * coroutine; this coroutine ends right after.
     */
    private fun reloadAds(viewId: String, height: Double) {
        scope.launch {
            channelsByViewId.keys.forEach { viewId ->
                activity.runOnUiThread {
                    notifyLoading(viewId)
                }
            }
            loadAds(viewId, height)
        }
    }

    private fun handleMethodCall(flutterEngine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAds" -> {
                // Only stores the ad unit id; no request starts here.
                nativeId = call.argument<String>("nativeId") ?: return
            }
            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return
                // Disposing one view drops its channel and factory entry and empties the whole ad
                // cache. The next load for any view must therefore fetch a new ad.
                channelsByViewId.remove(viewId)
                adsFactory.removeView(viewId)
                loadedAds.clear()
                adsFactory.removeView(viewId)

            }
            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return
                val height = call.argument<Double>("height") ?: return
                // On the first sight of a view id, its channel is created and named with the id,
                // and a load starts.
                if (!channelsByViewId.containsKey(viewId)) {
                    // 뷰별 채널 생성
                    channelsByViewId[viewId] =
                        MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeIntroOne_$viewId")
                    loadAds(viewId, height)
                } else {
                    // For a known view id no new request is made: all views get onLoading, and the
                    // view is registered against the cached ads.
                    channelsByViewId.keys.forEach { viewId ->
                        activity.runOnUiThread {
                            notifyLoading(viewId)
                        }
                    }
                    adsFactory.registerView(viewId, height)
                }
            }
        }
        // Every branch that completes, and every unknown method, ends with a null success. Early
        // returns on missing arguments skip this line.
        result.success(null)
    }

    /**
     * Must run before any method call arrives, since handleMethodCall uses mainChannel and
     * adsFactory. The given listener is handed to the factory.
     */
    fun attachToEngine(
        flutterEngine: FlutterEngine,
        listener: LargeAdListener
    ) {
        mainChannel =
            MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_intro_one_method")
        mainChannel.setMethodCallHandler { call, result ->
            handleMethodCall(flutterEngine, call, result)
        }

        adsFactory = NativeAdLargeFactory(activity, listener)
        val platformRegistry = flutterEngine.platformViewsController.registry
        platformRegistry.registerViewFactory("native_factory_intro_one", adsFactory)
    }


    /**
     * Does nothing for a view id that has no channel, such as one already disposed.
     */
    fun notifyLoading(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoading", viewId)

    }

    /**
     * The scope is cancelled and never recreated, so this manager cannot start loads after
     * detaching.
     */
    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_intro_one")
        mainChannel.setMethodCallHandler(null)
        scope.cancel()
    }

    /**
     * Like notifyLoading, this is silent for view ids that have no channel.
     */
    override fun onAdUnavailable(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoadFailed", viewId)

    }
}
