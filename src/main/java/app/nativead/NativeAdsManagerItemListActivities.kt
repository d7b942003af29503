/*
 * Loads Google native ads for Flutter list items and feeds them to platform views. Dart first
 * sends the ad unit ids with loadAds, then assignViewIdAndLoad for each view. The first assignment
 * for a view id opens a per-view MethodChannel and starts loadAdsForList. That method requests one
 * ad per id on the IO scope, keeps one ad per view in nativeAdsByViewId and pushes it to the view
 * factory on the main thread. Loading, failure and paid-revenue events go back to Dart on the
 * per-view and main channels. attachToEngine must run before any call arrives.
 */
package app.nativead

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import com.google.android.gms.ads.AdValue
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

class NativeAdsManagerItemListActivities(private val activity: Activity) : DeferredAdListener {

    /**
     * loadAds replaces this list wholesale; a missing argument resets it to empty, and later loads
     * then request nothing.
     */
    private var nativeIds: List<String> = emptyList()
    /**
     * Both maps are concurrent because the IO coroutine writes them while main-thread handlers
     * read and clear them. nativeAdsByViewId holds at most one ad per view id.
     */
    private val nativeAdsByViewId = ConcurrentHashMap<String, NativeAd>()
    private val channelsByViewId = ConcurrentHashMap<String, MethodChannel>()

    /**
     * SupervisorJob keeps one failed load from cancelling the loads for other views. Once
     * detachFromEngine cancels the scope, later launches in it do not run.
     */
    private val scope = CoroutineScope(Dispatchers.IO + SupervisorJob())

    /**
     * Both are set only in attachToEngine; using either before that throws
     * UninitializedPropertyAccessException.
     */
    private lateinit var nativeAdsFactory: NativeAdDeferredFactory
    private lateinit var mainChannel: MethodChannel

    /**
     * Suspends until the loader reports, resuming with the loaded ad or with null on failure. A
     * failed id therefore never throws, and awaitAll still completes.
     */
    private suspend fun requestNativeAd(
        nativeId: String,
        viewId: String
    ): NativeAd? = suspendCancellableCoroutine { continuation ->

        val adLoader = AdLoader.Builder(activity, nativeId)
            .forNativeAd { ad -> continuation.resume(ad) }
            .withAdListener(object : AdListener() {
                override fun onAdFailedToLoad(error: LoadAdError) {
                    continuation.resume(null)
                }

                // A closed ad is dropped and a fresh one is loaded for the same view.
                override fun onAdClosed() {
                    super.onAdClosed()
                    nativeAdsByViewId.remove(viewId)
                    loadAdsForList(viewId)
                }
            })
            .withNativeAdOptions(
                NativeAdOptions.Builder()
                    .setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT)
                    .build()
            )
            .build()

        adLoader.loadAd(AdRequest.Builder().build())

        continuation.invokeOnCancellation { adLoader.isLoading }
    }

    private fun onMethodCall(flutterEngine: FlutterEngine, call: MethodCall, result: MethodChannel.Result) {
        when (call.method) {
            "loadAds" -> {
                // loadAds only stores the ids, and nothing loads until a view is assigned. The
                // list order matters because paid events report the id at their index as idAds.
                nativeIds = call.argument<List<String>>("nativeIds") ?: emptyList()
            }

            "assignViewIdAndLoad" -> {
                // A missing viewId or height returns from onMethodCall before result.success, so
                // that call gets no reply.
                val viewId = call.argument<String>("viewId") ?: return
                val height = call.argument<Double>("height") ?: return

                // The channel is stored just after the load is launched, but it still exists when
                // onLoading is sent. That callback is posted to the main thread, which is busy
                // running this handler until it returns.
                if (!channelsByViewId.containsKey(viewId)) {
                    loadAdsForList(viewId)
                    channelsByViewId[viewId] = MethodChannel(
                        flutterEngine.dartExecutor.binaryMessenger,
                        "adsNativeItemListActivities_$viewId"
                    )
                    nativeAdsFactory.registerView(viewId, height)
                } else {
                    // A view id seen before is registered again and given its stored ad, which is
                    // null while its first load is still running.
                    nativeAdsFactory.registerView(viewId, height)
                    nativeAdsFactory.updateAd(viewId, nativeAdsByViewId[viewId])
                }
            }

            "disposed" -> {
                // Every stored ad is destroyed and all per-view channels are forgotten, so later
                // callbacks for these ids reach no channel until the ids are assigned again.
                channelsByViewId.clear()
                nativeAdsByViewId.values.forEach { it.destroy() }
                nativeAdsByViewId.clear()
            }
        }
        // Unknown method names also get a null success reply.
        result.success(null)
    }

    // Requests one ad per native id in parallel and hands the result to the view.
    private fun loadAdsForList(viewId: String) {
        scope.launch {
            // The ids of this load, which paid events report even after a later loadAds.
            val ids = nativeIds
            // onLoading is posted once per id, so with three ids Dart receives it three times for
            // this view. With no ids, nothing is requested.
            val deferredAds = ids.map { nativeId ->
                activity.runOnUiThread { onAdLoading(viewId) }
                async { requestNativeAd(nativeId, viewId) }
            }

            // awaitAll waits for every request, so the view is updated only after its slowest id
            // finishes.
            val ads = deferredAds.awaitAll()

            // Each loaded ad overwrites this view's slot and destroys the ad it held, so the last
            // non-null ad in nativeIds order is the one shown. Its paid events report ids[index].
            ads.forEachIndexed { index, ad ->
                if (ad != null) {
                    // For example, with ids [A, B, C] where B fails, A is stored first, then C
                    // replaces and destroys A, and C's paid events report C.
                    nativeAdsByViewId.put(viewId, ad)?.destroy()

                    // The source name is read once at load time; orEmpty turns a missing response
                    // or adapter into an empty name in paid events.
                    val adSourceName = ad.responseInfo?.loadedAdapterResponseInfo?.adSourceName.orEmpty()

                    ad.setOnPaidEventListener {
                        postPaidEvent(ids[index], adSourceName, it)
                    }
                }
            }

            // onAdUnavailable fires when this view has no ad stored.
            if (nativeAdsByViewId.containsKey(viewId)) {
                // An ad left from an earlier load for this view also passes this check, so a load
                // with no ids, or with only failures, sends that old ad again.
                withContext(Dispatchers.Main) {
                    nativeAdsFactory.updateAd(viewId, nativeAdsByViewId[viewId])
                }
            } else {
                activity.runOnUiThread {
                    onAdUnavailable(viewId)
                }
            }
        }
    }

    /**
     * The call hops to the UI thread because Flutter MethodChannel calls must be made on the
     * platform thread.
     */
    private fun postPaidEvent(idAds: String, adSourceName: String, paidEvent: AdValue) {
        activity.runOnUiThread { sendPaidEvent(paidEvent, idAds, adSourceName) }
    }

    /**
     * amount is in micros of the currency, so 2500 means 0.0025 units. idAds is the unit id at the
     * ad's index in the list used by its own load.
     */
    private fun sendPaidEvent(paidEvent: AdValue, idAds: String, adSourceName: String) {
        mainChannel.invokeMethod(
            "onPaidEvent",
            mapOf(
                "currencyCode" to paidEvent.currencyCode,
                "amount" to paidEvent.valueMicros,
                "precision" to paidEvent.precisionType,
                "idAds" to idAds,
                "dataSource" to adSourceName,
            )
        )
    }

    /**
     * This and onAdLoading send nothing if the view has no channel yet or after disposed cleared
     * it. Within this class, both are reached through runOnUiThread.
     */
    override fun onAdUnavailable(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun onAdLoading(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoading", viewId)
    }

    private fun notifyAdLoaded(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }

    /**
     * Unlike the two callbacks above, this one posts to the main looper itself, so a caller on any
     * thread can use it.
     */
    override fun onAdReady(viewId: String) {
        Handler(Looper.getMainLooper()).post {
            notifyAdLoaded(viewId)
        }
    }

    /**
     * Returns null when the view has no ad yet, after disposed, or after its ad closed and before
     * the reload finishes.
     */
    override fun getAd(viewId: String): NativeAd? {
        return nativeAdsByViewId[viewId]
    }

    fun attachToEngine(flutterEngine: FlutterEngine, listener: DeferredAdListener) {
        // Dart uses this shared channel for loadAds, assignViewIdAndLoad and disposed, and
        // receives onPaidEvent on it.
        mainChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, "native_item_list_activities_method")
        mainChannel.setMethodCallHandler { call, result ->
            onMethodCall(flutterEngine, call, result)
        }

        // The factory gets the listener passed in, which need not be this manager.
        nativeAdsFactory = NativeAdDeferredFactory(activity, listener)

        flutterEngine.platformViewsController.registry.registerViewFactory(
            "native_factory_item_list_activities",
            nativeAdsFactory
        )
    }

    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_item_list_activities")
        mainChannel.setMethodCallHandler(null)
        // Cancelling the scope stops pending ad requests. The scope is never recreated, so this
        // instance cannot load again.
        scope.cancel()
    }
}
