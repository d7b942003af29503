package app.nativead

import android.app.Activity
import android.os.Handler
import android.os.Looper
import a7.e_2
import a7.g_2
import a7.h_2
import a7.o_2
import com.google.android.gms.ads.nativead.NativeAd
import io.flutter.embedding.engine.a_2
import io.flutter.plugins.googlemobileads.k0_2
import jd.i_2
import jd.j_2
import kotlin.coroutines.resume
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import kotlinx.coroutines.suspendCancellableCoroutine
import kotlinx.coroutines.withContext

class NativeAdsManagerIntroTwo(private val activity: Activity) : CompactAdListener {

    private val nativeAds = HashMap<String, NativeAd>()
    private lateinit var idAdsNative: String
    private val channels = HashMap<String, j_2>()
    /**
     * SupervisorJob keeps one failed load from cancelling the other loads launched on this scope.
     */
    private val scope = CoroutineScope(Dispatchers.Default + SupervisorJob())
    private lateinit var nativeAdsFactoryIntroTwo: NativeAdCompactFactory
    private lateinit var mainChannelIntroTwo: j_2

    override fun onAdShown(viewId: String) {
        // Posting to the main looper runs the channel call on the main thread whatever thread
        // calls this.
        Handler(Looper.getMainLooper()).post {
            dispatchAdLoaded(viewId)
        }
    }

    override fun onAdUnavailable(viewId: String) {
        channels[viewId]?.c("onLoadFailed", viewId)
    }

    override fun getAd(): NativeAd? {
        // HashMap keeps no order, so which stored ad comes back is not fixed.
        return nativeAds.values.firstOrNull()
    }

    fun attachToEngine(flutterEngine: a_2, adListener: CompactAdListener) {
        mainChannelIntroTwo = j_2(flutterEngine.k().j(), "native_intro_two_method")
        mainChannelIntroTwo.e { call, result ->
            handleMethodCall(flutterEngine, call, result)
        }

        nativeAdsFactoryIntroTwo = NativeAdCompactFactory(activity, adListener)
        // This factory id must match the one removed in detachFromEngine.
        flutterEngine.q().W()
            .a("native_factory_intro_two", nativeAdsFactoryIntroTwo)
    }

    fun detachFromEngine(flutterEngine: a_2) {
        k0_2.d(flutterEngine, "native_factory_intro_two")
    }

    private fun handleMethodCall(
        flutterEngine: a_2,
        call: i_2,
        result: j_2.d_2
    ) {
        when (call.a) {
            "loadAds" -> {
                // loadAds reads this id, so "loadAds" must arrive before the first
                // "assignViewIdAndLoad".
                idAdsNative = call.a<String>("nativeId") ?: return
            }
            "assignViewIdAndLoad" -> {
                val viewId = call.a<String>("viewId") ?: return
                val height = call.a<Double>("height") ?: return
                // The first request for a view id starts a load and creates its channel; later
                // requests only mark every known view loading and register the view again.
                if (!channels.containsKey(viewId)) {
                    loadAds(viewId, height)
                    val channel = j_2(
                        flutterEngine.k().j(),
                        "adsNativeIntroTwo_$viewId"
                    )
                    channels[viewId] = channel
                } else {
                    channels.keys.forEach { existingViewId ->
                        activity.runOnUiThread { notifyLoading(existingViewId) }
                    }
                    nativeAdsFactoryIntroTwo.registerView(viewId, height)
                }
            }
            "disposed" -> {
                val viewId = call.a<String>("viewId") ?: return
                channels.remove(viewId)
                nativeAdsFactoryIntroTwo.removeView(viewId)
                // Disposing one view drops the stored ads of every view.
                nativeAds.clear()
                nativeAdsFactoryIntroTwo.removeView(viewId)
            }
        }
    }

    private fun loadAds(viewId: String, height: Double) {
        scope.launch {
            channels.keys.forEach { channelViewId ->
                activity.runOnUiThread { notifyLoading(channelViewId) }
            }
            val ads = loadNativeAd(idAdsNative, viewId, height)
            ads?.let {
                nativeAds[viewId] = it
                val adChannel = it.h()!!.b()!!.e()
                it.k { postPaidEvent(adChannel, it) }
            }
            // This checks ads stored for any view, so a failed load still registers this view
            // while another view's ad is kept.
            if (nativeAds.isNotEmpty()) {
                withContext(Dispatchers.Main) {
                    nativeAdsFactoryIntroTwo.registerView(viewId, height)
                }
            } else {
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
            val adLoader = g_2.a_2(activity, idAds)
                .b { ad: NativeAd ->
                    continuation.resume(ad)
                }
                .c(object : e_2() {
                    // This callback starts a fresh load for the same view and height instead of
                    // resuming the pending continuation.
                    override fun W() {
                        super.W()
                        reloadAds(viewId, height)
                    }

                    override fun g(adError: o_2) {
                        continuation.resume(null)
                    }
                })
                .d(
                    com.google.android.gms.ads.nativead.b_2.a_2()
                        .c(1)
                        .a()
                )
                .a()
            adLoader.b(h_2.a_2().k())
            // Cancelling the waiting coroutine also calls a() on the loader.
            continuation.invokeOnCancellation { adLoader.a() }
        }

    private fun reloadAds(viewId: String, height: Double) {
        scope.launch {
            channels.keys.forEach { channelViewId ->
                activity.runOnUiThread { notifyLoading(channelViewId) }
            }
            loadAds(viewId, height)
        }
    }

    private fun postPaidEvent(idAds: String, valueAds: a7.j_2) {
        activity.runOnUiThread {
            sendPaidEvent(valueAds, idAds)
        }
    }

    private fun sendPaidEvent(valueAds: a7.j_2, idAds: String) {
        // "idAds" carries the unit id from "loadAds"; "dataSource" carries the value read from the
        // loaded ad.
        mainChannelIntroTwo.c(
            "onPaidEvent", mapOf(
                "currencyCode" to valueAds.a(),
                "amount" to valueAds.c(),
                "precision" to valueAds.b(),
                "idAds" to idAdsNative,
                "dataSource" to idAds,
            )
        )
    }

    private fun dispatchAdLoaded(viewId: String) {
        channels[viewId]?.c("nativeAdLoaded", viewId)
    }

    fun notifyLoading(viewId: String) {
        channels[viewId]?.c("onLoading", viewId)
    }
}
