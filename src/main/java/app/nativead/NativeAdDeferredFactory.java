/*
 * Creates Flutter platform views of SmallNativeAdPlatformView for native ads that may arrive after
 * the view exists, keyed by a string view id. registerView reports onAdLoading, stores a new view
 * and binds the listener's ad if one is ready; otherwise it reports onAdUnavailable. updateAd
 * binds an ad delivered later and reports onAdReady. create returns the stored view after binding
 * the listener's current ad.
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

public final class NativeAdDeferredFactory extends PlatformViewFactory {
    @NonNull
    private final Context context;

    @NonNull
    private final DeferredAdListener listener;

    @NonNull
    private final HashMap<String, SmallNativeAdPlatformView> views;

    public NativeAdDeferredFactory(@NonNull Context context, @NonNull DeferredAdListener listener) {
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
        SmallNativeAdPlatformView view = this.views.get(viewId);

        if (view == null) {
            throw new IllegalArgumentException("View not found for viewId: " + viewId);
        }
        NativeAd ad = this.listener.getAd(viewId);
        view.bindAd(ad);
        // With no ad, create logs an error instead of calling onAdUnavailable, and the view is
        // still returned.
        if (ad != null) {
            this.listener.onAdReady(viewId);
        } else {
            Log.e("NativeAdsFactory", "No ad available for viewId " + viewId);
        }
        return view;
    }

    public final void updateAd(@NonNull String viewId, @Nullable NativeAd ad) {
        // A null ad is ignored: nothing is bound and no callback fires.
        if (ad != null) {
            SmallNativeAdPlatformView view = this.views.get(viewId);
            if (view != null) {
                view.bindAd(ad);
            }
            // onAdReady fires even when no view is stored for the id, because the call sits
            // outside the view check.
            this.listener.onAdReady(viewId);
        }
    }

    public final void registerView(@NonNull String viewId, double height) {
        // Example: if getAd returns null, the listener sees onAdLoading and then onAdUnavailable;
        // a later updateAd with an ad then triggers onAdReady.
        this.listener.onAdLoading(viewId);
        SmallNativeAdPlatformView view = new SmallNativeAdPlatformView(viewId, this.context, height);
        this.views.put(viewId, view);
        NativeAd ad = this.listener.getAd(viewId);
        if (ad != null) {
            view.bindAd(ad);
            this.listener.onAdReady(viewId);
        } else {
            this.listener.onAdUnavailable(viewId);
        }
    }
}
