// Stand-in for the Google Mobile Ads Flutter plugin: only the factory removal the app calls.
package io.flutter.plugins.googlemobileads

import io.flutter.embedding.engine.FlutterEngine

object GoogleMobileAdsPlugin {
    /** Removes the native-ad view factory registered under factoryId from the engine. */
    @JvmStatic
    fun unregisterNativeAdFactory(engine: FlutterEngine, factoryId: String) {
        engine.platformViewsController.registry.unregisterViewFactory(factoryId)
    }
}
