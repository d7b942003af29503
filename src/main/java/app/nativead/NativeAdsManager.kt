package app.nativead

import android.app.Activity
import android.os.Handler
import android.os.Looper
import com.google.android.gms.ads.nativead.NativeAd
import com.google.android.gms.ads.nativead.NativeAdOptions
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.googlemobileads.GoogleMobileAdsPlugin
import jd.j_2
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext
import a7.e_2
import a7.g_2
import a7.h_2
import a7.o_2

class NativeAdsManager(
    context: Activity,
) : MediumAdListener {
    private val activity = context
    /**
     * SupervisorJob keeps one failed load from cancelling the other loads started in this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    /**
     * Set only by the "loadAds" call. Loading reads it, so "loadAds" must arrive before the first
     * "assignViewIdAndLoad", or an UninitializedPropertyAccessException is thrown.
     */
    private lateinit var idAdsNative: String
    private val nativeAds = hashMapOf<String, NativeAd>()
    private lateinit var mainChannelIntroFull: j_2
    private val viewChannels = hashMapOf<String, j_2>()
    private lateinit var nativeAdsFactoryIntroFull: NativeAdMediumFactory

    fun attach(flutterEngine: FlutterEngine, listener: MediumAdListener) {
        mainChannelIntroFull = j_2(flutterEngine.k().j(), "native_ads_intro_full_method")
        mainChannelIntroFull.e { call, _ ->
            when (call.a) {
                "loadAds" -> {
                    // A call without the argument is dropped and gets no reply.
                    val nativeId = call.a<String>("nativeId") ?: return@e
                    this.idAdsNative = nativeId
                }
                "disposed" -> {
                    val viewId = call.a<String>("viewId") ?: return@e
                    viewChannels.remove(viewId)
                    nativeAdsFactoryIntroFull.removeView(viewId)
                    nativeAds.clear()
                    nativeAdsFactoryIntroFull.removeView(viewId)
                }
                "assignViewIdAndLoad" -> {
                    val viewId = call.a<String>("viewId") ?: return@e
                    val height = call.a<Double>("height") ?: return@e
                    if (!viewChannels.containsKey(viewId)) {
                        // Load nếu chưa có view
                        loadAdsIntroFull(viewId, height)
                        // The per-view channel name carries the id, so viewId "3" gives
                        // "adsNativeIntroFull_3".
                        viewChannels[viewId] = j_2(flutterEngine.k().j(), "adsNativeIntroFull_$viewId")
                    } else {
                        // Nếu view đã có thì báo loading và load lại factory
                        viewChannels.keys.forEach { key ->
                            activity.runOnUiThread { notifyLoading(key) }
                        }
                        nativeAdsFactoryIntroFull.registerView(viewId, height)
                    }
                }
            }
        }

        // Created after the call handler is installed, but the handler reads it lazily, so it is
        // assigned before any call is handled.
        nativeAdsFactoryIntroFull = NativeAdMediumFactory(activity, listener)
        flutterEngine.q().W().a("native_factory_intro_full", nativeAdsFactoryIntroFull)
    }

    fun detach(flutterEngine: FlutterEngine) {
        GoogleMobileAdsPlugin.unregisterNativeAdFactory(flutterEngine, "native_factory_intro_full")
    }

    override fun getAd(): NativeAd? {
        // Returns the stored ad of any view, since HashMap order is unspecified. Returns null when
        // none is loaded.
        return nativeAds.values.firstOrNull()
    }

    // Tất cả sử dụng chung viewChannel của viewId được assign
    override fun onAdShown(viewId: String) {
        // Posted to the main looper so callers on any thread reach the channel on the main thread.
        Handler(Looper.getMainLooper()).post {
            val channel = viewChannels[viewId]
            channel?.c("nativeAdLoaded", viewId)
        }
    }

    override fun onAdUnavailable(viewId: String) {
        val channel = viewChannels[viewId]
        channel?.c("onLoadFailed",viewId)
    }

    fun notifyLoading(viewId: String) {
        val channel = viewChannels[viewId]
        channel?.c("onLoading", viewId)
    }

    private fun loadAdsIntroFull(viewId: String, height: Double) {
        scope.launch {
            viewChannels.keys.forEach { key ->
                activity.runOnUiThread { notifyLoading(key) }
            }
            requestNativeAd(idAdsNative, viewId,height)?.let { ad ->
                nativeAds[viewId] = ad
                val responseInfo = ad.h()!!
                val adapterInfo = responseInfo.b()!!
                val adSourceName = adapterInfo.e()
                // idAdsNative is read when the event fires, so a later "loadAds" changes the id
                // reported for this ad.
                ad.k { adValue ->
                    activity.runOnUiThread {
                        mainChannelIntroFull.c(
                            "onPaidEvent", mapOf(
                                "currencyCode" to adValue.a(),
                                "amount" to adValue.c(),
                                "precision" to adValue.b(),
                                "idAds" to idAdsNative,
                                "dataSource" to adSourceName,
                            )
                        )
                    }
                }
            }
            // Checks the whole map, so a view is registered when any view holds an ad, not only
            // this one.
            if (nativeAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroFull.registerView(viewId, height)
                }
            } else {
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
            loadAdsIntroFull(viewId, height)
        }
    }

    /**
     * Resumes with the ad on load, or with null on failure. Cancelling the waiting coroutine runs
     * the loader's a().
     */
    private suspend fun requestNativeAd(nativeId: String, viewId: String, height: Double): NativeAd? = suspendCancellableCoroutine { continuation ->
        val nativeAdLoader = g_2.a_2(activity, nativeId)
            .b(NativeAd.OnNativeAdLoadedListener { ad ->
                continuation.resume(ad)
            })
            .c(object : e_2() {
                override fun W() {
                    super.W()
                    // Each time this callback fires, a fresh request is started for the same view
                    // and height.
                    reloadAdsIntroFull(viewId, height)
                }

                override fun g(error:o_2) {
                    continuation.resume(null)
                }
            })
            .d(
                NativeAdOptions.Builder()
                    .c(1)
                    .a()
            )
            .a()

        nativeAdLoader.b(h_2.a_2().k())

        continuation.invokeOnCancellation {
            nativeAdLoader.a()
        }
    }
}
