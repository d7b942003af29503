/*
 * Creates Flutter platform views of SmallNativeAdPlatformView2 for native ads that can be loaded
 * after their view, keyed by a string view id. registerView first reports onAdLoading, then stores
 * a view and shows the listener's ad, reporting onAdReady or onAdUnavailable. updateAd later shows
 * an ad that has arrived and reports onAdReady. create, called by Flutter with a viewId argument,
 * returns the stored view after showing the listener's current ad.
 */
package app.nativead;

import android.content.Context;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAd;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

public final class NativeAdPreloadFactory extends PlatformViewFactory {
    @NonNull
    private final Context context;

    @NonNull
    private final PreloadAdListener listener;

    @NonNull
    private final HashMap<String, SmallNativeAdPlatformView2> views;

    public NativeAdPreloadFactory(@NonNull Context context, @NonNull PreloadAdListener listener) {
        super(StandardMessageCodec.INSTANCE);
        this.context = context;
        this.listener = listener;
        this.views = new HashMap<>();
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        Map<String, Object> arguments = (args instanceof Map) ? (Map<String, Object>) args : null;
        if (arguments == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        Object viewIdObject = arguments.get("viewId");
        String viewId = (viewIdObject instanceof String) ? (String) viewIdObject : null;
        if (viewId == null) {
            throw new IllegalArgumentException("viewId is missing in arguments");
        }

        SmallNativeAdPlatformView2 view = this.views.get(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View not found for viewId: " + viewId);
        }
        NativeAd ad = this.listener.getAd(viewId);
        view.showAd(ad);
        // When no ad exists, create only logs an error; unlike registerView, it does not call
        // onAdUnavailable.
        if (ad != null) {
            this.listener.onAdReady(viewId);
        } else {
            Log.e("NativeAdsFactory", "No ad available for viewId " + viewId);
        }
        return view;
    }

    public final void updateAd(@NonNull String viewId, @Nullable NativeAd ad) {
        // A null ad does nothing at all: neither showAd nor onAdReady is called.
        if (ad != null) {
            SmallNativeAdPlatformView2 view = this.views.get(viewId);
            if (view != null) {
                view.showAd(ad);
            }
            // Reported whether or not a view is stored for the id.
            this.listener.onAdReady(viewId);
        }
    }

    public final void registerView(@NonNull String viewId, double height) {
        // Example: if getAd returns null, the listener sees onAdLoading and then onAdUnavailable;
        // calling updateAd with an ad afterwards shows it and sends onAdReady.
        this.listener.onAdLoading(viewId);
        SmallNativeAdPlatformView2 view = new SmallNativeAdPlatformView2(viewId, this.context, height);
        this.views.put(viewId, view);
        NativeAd ad = this.listener.getAd(viewId);
        if (ad != null) {
            view.showAd(ad);
            this.listener.onAdReady(viewId);
        } else {
            this.listener.onAdUnavailable(viewId);
        }
    }
}
