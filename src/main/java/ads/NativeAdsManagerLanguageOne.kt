package ads

import android.app.Activity
import android.os.Handler
import android.os.Looper
import app.nativead.CardAdListener

import com.google.android.gms.ads.AdListener
import com.google.android.gms.ads.AdLoader
import com.google.android.gms.ads.AdRequest
import com.google.android.gms.ads.LoadAdError
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions

import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.suspendCancellableCoroutine

import java.util.concurrent.ConcurrentHashMap
import kotlin.coroutines.resume

/**
 * Links the Dart side to native ads. One shared channel carries commands and paid events, and one
 * channel per view id carries load state.
 */
class NativeAdsManagerLanguageOne(context: Activity) : CardAdListener {

    private lateinit var idAdsNative: String
    private lateinit var mainChannelLanguageOne: MethodChannel
    private lateinit var nativeAdsFactoryLanguageOne: NativeAdLanguageOneFactory

    private val activity: Activity = context
    /**
     * Ads are keyed by view id, but getAd returns whichever entry comes first, not the ad for a
     * given view.
     */
    private val loadedAds = ConcurrentHashMap<String, NativeAd>()
    private val channelsByViewId = ConcurrentHashMap<String, MethodChannel>()

    /**
     * Loads run on IO. Channel calls are posted back to the UI thread.
     */
    private val scope = CoroutineScope(Dispatchers.IO + Job())

    override fun onAdUnavailable(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoadFailed", viewId)
    }

    override fun onAdShown(viewId: String) {
        // Posted to the main looper so the channel is always invoked on the UI thread.
        Handler(Looper.getMainLooper()).post {
            notifyAdLoadedOnUi(viewId)
        }
    }

    override fun getAd(): NativeAd? = loadedAds.values.firstOrNull()

    fun attachToEngine(flutterEngine: FlutterEngine, listener: CardAdListener) {
        mainChannelLanguageOne = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            "native_language_one_method"
        )
        mainChannelLanguageOne.setMethodCallHandler { call, result ->
            onMethodCall(flutterEngine, call, result)
        }

        nativeAdsFactoryLanguageOne = NativeAdLanguageOneFactory(activity, listener)
        flutterEngine.platformViewsController.registry
            .registerViewFactory("native_factory_language_one", nativeAdsFactoryLanguageOne)
    }

    private fun onMethodCall(
        flutterEngine: FlutterEngine,
        call: MethodCall,
        result: MethodChannel.Result
    ) {
        when (call.method) {

            "loadAds" -> {
                // This must arrive before any assignViewIdAndLoad, because loadAds reads this
                // lateinit id. A missing argument ends the call with no reply.
                idAdsNative = call.argument<String>("nativeId") ?: return
            }

            "assignViewIdAndLoad" -> {
                val viewId = call.argument<String>("viewId") ?: return
                val height = call.argument<Double>("height") ?: return

                // The first time a view id is seen, a load starts. For a known id, every view is
                // marked loading and the view is registered again with the ads already held.
                if (!channelsByViewId.containsKey(viewId)) {
                    channelsByViewId[viewId] =
                        MethodChannel(
                            flutterEngine.dartExecutor.binaryMessenger,
                            "adsNativeLanguageOne_$viewId"
                        )
                    loadAds(viewId, height)
                } else {
                    channelsByViewId.keys.forEach {
                        activity.runOnUiThread { notifyLoading(it) }
                    }
                    nativeAdsFactoryLanguageOne.registerView(viewId, height)
                }
            }

            "disposed" -> {
                val viewId = call.argument<String>("viewId") ?: return
                channelsByViewId.remove(viewId)
                nativeAdsFactoryLanguageOne.removeView(viewId)
                // Disposing any view drops every loaded ad, not just this view's ad.
                loadedAds.clear()
                nativeAdsFactoryLanguageOne.removeView(viewId)
            }
        }
        result.success(null)
    }

    /**
     * Returns null when the load fails.
     */
    private suspend fun requestAd(
        nativeId: String,
        viewId: String,
        height: Double
    ): NativeAd? = suspendCancellableCoroutine { cont ->

        val loader = AdLoader.Builder(activity, nativeId)
            .forNativeAd { ad -> cont.resume(ad) }
            .withAdListener(object : AdListener() {
                // A click starts loading a fresh ad
                override fun onAdClicked() {
                    super.onAdClicked()
                    reloadAds(viewId, height)
                }

                override fun onAdFailedToLoad(e: LoadAdError) {
                    // A failed load resumes with null, so the caller handles "no ad" the same way
                    // in both cases.
                    cont.resume(null)
                }
            })
            .withNativeAdOptions(NativeAdOptions.Builder().setAdChoicesPlacement(NativeAdOptions.ADCHOICES_TOP_RIGHT).build())
            .build()

        loader.loadAd(AdRequest.Builder().build())
        cont.invokeOnCancellation { loader.isLoading }
    }

    private fun loadAds(
        viewId: String,
        height: Double
    ) {
        scope.launch {
            channelsByViewId.keys.forEach { id ->
                activity.runOnUiThread { notifyLoading(id) }
            }

            val nativeAd = requestAd(idAdsNative, viewId, height)

            nativeAd?.let {
                loadedAds[viewId] = it
                // The source name is read once and captured by the paid-event listener. It is
                // empty when the response has no loaded adapter info.
                val sourceName: String = it.responseInfo
                    ?.loadedAdapterResponseInfo
                    ?.adSourceName.orEmpty()

                // valueMicros is in millionths of the currency unit, so 1500 means 0.0015.
                it.setOnPaidEventListener { adValue ->
                    activity.runOnUiThread {
                        mainChannelLanguageOne.invokeMethod(
                            "onPaidEvent",
                            mapOf(
                                "currencyCode" to adValue.currencyCode,
                                "amount" to adValue.valueMicros,
                                "precision" to adValue.precisionType,
                                "idAds" to idAdsNative,
                                "dataSource" to sourceName,
                            )
                        )
                    }
                }
            }

            // This checks for any loaded ad, not only this view's, so an ad loaded earlier still
            // lets the view register.
            if (loadedAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryLanguageOne.registerView(viewId, height)
                }
            } else {
                // When nothing is loaded, every known view is told its load failed.
                channelsByViewId.keys.forEach { id ->
                    activity.runOnUiThread { onAdUnavailable(id) }
                }
            }
        }
    }

    private fun reloadAds(viewId: String, height: Double) {
        scope.launch {
            channelsByViewId.keys.forEach { id ->
                activity.runOnUiThread { notifyLoading(id) }
            }
            // loadAds launches its own coroutine, so this one finishes right after starting it.
            loadAds(viewId, height)
        }
    }

    private fun notifyAdLoadedOnUi(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("nativeAdLoaded", viewId)
    }

    fun notifyLoading(viewId: String) {
        channelsByViewId[viewId]?.invokeMethod("onLoading", viewId)
    }

    fun detachFromEngine(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_language_one")
        mainChannelLanguageOne.setMethodCallHandler(null)
        scope.cancel()
    }
}
