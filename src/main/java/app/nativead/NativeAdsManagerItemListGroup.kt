/*
 * Coordinates native ads for a Flutter list group. A main method channel receives ad unit ids,
 * view registrations and disposal from Dart, and each new view id gets its own channel plus a
 * background load. A load requests all stored ad unit ids at once on the IO scope, keeps one ad
 * per view in ads, and hands it to the NativeAdPreloadFactory on the main thread. Loading, failure
 * and paid events go back to Dart on the UI thread. attachToEngine must run before any channel
 * call, and detachFromEngine cancels outstanding loads.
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
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.async
import kotlinx.coroutines.awaitAll
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume

class NativeAdsManagerItemListGroup(context: Activity) : PreloadAdListener {
    /**
     * SupervisorJob keeps one failed load from cancelling the others, and running on IO is why
     * view and channel work hops to the main thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    private lateinit var mainChannelItemListGroup: MethodChannel
    /**
     * Keyed by viewId. A present key marks the view as already set up, which picks the branch in
     * assignViewIdAndLoad.
     */
    private val viewChannels = ConcurrentHashMap<String, MethodChannel>()
    private val ads = ConcurrentHashMap<String, NativeAd>()
    /**
     * Replaced wholesale by loadAds. Each load reads it once when it starts, so a later loadAds
     * only affects later loads.
     */
    private var nativeIds = listOf<String>()
    private lateinit var nativeAdsFactoryItemListGroup: NativeAdPreloadFactory
    private val activity : Activity = context

    private fun onMethodCall(call: MethodCall, result: MethodChannel.Result, flutterEngine: FlutterEngine) {
        when (call.method) {
            "loadAds" -> {
                // Only stores the ids, and loading waits until a view is assigned. A missing
                // argument becomes an empty list, so later loads request nothing and report
                // failure.
                nativeIds = call.argument<List<String>>("nativeIds").orEmpty()
            }

            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return
                val height = call.argument<Double>("height") ?: return

                // The first sighting of a viewId starts a load and opens its channel. The load's
                // notifications are posted to the UI thread, so they run after this handler has
                // stored the channel.
                if (!viewChannels.containsKey(viewId)) {
                    loadAdsItemListGroup(viewId)
                    viewChannels[viewId] = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "adsNativeItemListGroup_$viewId")
                    nativeAdsFactoryItemListGroup.registerView(viewId, height)
                } else {
                    // A known view is re-registered and given its cached ad, which is null while
                    // its load is still running or after it failed.
                    nativeAdsFactoryItemListGroup.registerView(viewId, height)
                    nativeAdsFactoryItemListGroup.updateAd(viewId, ads[viewId])
                }
            }

            "disposed" -> {
                // Clears every view at once and destroys all cached ads, so a later
                // assignViewIdAndLoad for any id starts a fresh load.
                viewChannels.clear()
                ads.values.forEach { it.destroy() }
                ads.clear()
            }
        }
        // Unknown method names also get this null reply.
        result.success(null)
    }

    /**
     * Suspends until the loader reports either an ad or a failure and returns the ad or null,
     * giving awaitAll one result per id.
     */
    private suspend fun loadNativeAd(adUnitId: String, viewId: String): NativeAd? =
        suspendCancellableCoroutine { cont ->
        val loader = AdLoader.Builder(activity, adUnitId)
            .forNativeAd { ad -> cont.resume(ad) }
            .withAdListener(object : AdListener() {
                // Drops the current ad of the view and loads a new one for it.
                override fun onAdClicked() {
                    super.onAdClicked()
                    ads.remove(viewId)
                    loadAdsItemListGroup(viewId)
                }

                override fun onAdFailedToLoad(e: LoadAdError) {
                    cont.resume(null)
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build()
            )
            .build()
        loader.loadAd(AdRequest.Builder().build())
        cont.invokeOnCancellation { loader.isLoading }
    }

    private fun loadAdsItemListGroup(viewId: String) {
        scope.launch {
            // The ids of this load, which paid events report even after a later loadAds.
            val ids = nativeIds
            // All ids are requested concurrently, with one onLoading posted per id, so three ids
            // send three onLoading calls. awaitAll keeps list order, so index maps each result
            // back to its id.
            ids.map { nativeId ->
                activity.runOnUiThread { notifyLoadingOnUi(viewId) }
                async { loadNativeAd(nativeId, viewId) }
            }.awaitAll().forEachIndexed { index, ad ->
                if (ad != null) {
                    // Each non-null ad overwrites the entry, so the last success in nativeIds
                    // order is kept. With ids [A, B, C] where A and C load, C is shown and A is
                    // destroyed.
                    ads.put(viewId, ad)?.destroy()
                    // Read once at load time, and empty when the response or adapter info is
                    // missing.
                    val dataSource: String = ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty()
                    ad.setOnPaidEventListener { adValue ->
                        postPaidEventOnUi(ids[index], dataSource, adValue)
                    }
                }
            }
            // A view left without an ad is told its load failed.
            if (ads.containsKey(viewId)) {
                // The factory touches views, so this runs on the main thread, and the coroutine
                // resumes on IO afterwards.
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryItemListGroup.updateAd(viewId, ads[viewId])
                }
            } else {
                activity.runOnUiThread { notifyFailedOnUi(viewId) }
            }
        }
    }

    private fun notifyLoadingOnUi(viewId: String) {
        onAdLoading(viewId)
    }

    private fun notifyFailedOnUi(viewId: String) {
        onAdUnavailable(viewId)
    }

    private fun postPaidEventOnUi(idAds: String, dataSource: String, adValue: AdValue) {
        // Flutter channel calls must run on the platform main thread, so the send is posted there
        // whichever thread the SDK reports from.
        activity.runOnUiThread { sendPaidEvent(adValue, idAds, dataSource) }
    }

    private fun sendPaidEvent(adValue: AdValue, idAds: String, dataSource: String) {
        // amount is in micros, so 1500 means 0.0015 in currencyCode.
        mainChannelItemListGroup.invokeMethod("onPaidEvent", mapOf(
            "currencyCode" to adValue.currencyCode,
            "amount" to adValue.valueMicros,
            "precision" to adValue.precisionType,
            "idAds" to idAds,
            "dataSource" to dataSource
        ))
    }

    private fun notifyAdLoaded(viewId: String) {
        viewChannels[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }

    override fun onAdReady(viewId: String) {
        // Posted to the main looper, so callers on any thread can report readiness while the
        // channel call runs there.
        Handler(Looper.getMainLooper()).post {
            notifyAdLoaded(viewId)
        }
    }

    override fun onAdUnavailable(viewId: String) {
        viewChannels[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun onAdLoading(viewId: String) {
        viewChannels[viewId]?.invokeMethod("onLoading", viewId)
    }

    /**
     * Gives the factory the cached ad for a view, or null before a load succeeds or after
     * disposed.
     */
    override fun getAd(viewId: String): NativeAd? = ads[viewId]

    /**
     * Both lateinit fields are set here, so this must come first. The factory gets the given
     * listener, which need not be this manager.
     */
    fun attachToEngine(flutterEngine: FlutterEngine, listener: PreloadAdListener) {
        mainChannelItemListGroup = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_item_list_group_method")
        mainChannelItemListGroup.setMethodCallHandler { call, result -> onMethodCall(call, result, flutterEngine) }
        nativeAdsFactoryItemListGroup = NativeAdPreloadFactory(activity, listener)
        flutterEngine.platformViewsController.registry.registerViewFactory("native_factory_item_list_group", nativeAdsFactoryItemListGroup)
    }

    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_item_list_group")
        mainChannelItemListGroup.setMethodCallHandler(null)
        // Cancels every coroutine in scope, including loads still waiting on the SDK.
        scope.cancel()
    }
}
