/*
 * Creates Flutter platform views of NativeFullScreenAdView for native ads, keyed by a string view
 * id. A view must be registered first: registerView builds it with the factory's context, stores
 * it, shows the listener's ad and reports shown or unavailable. create, called by Flutter with the
 * creation arguments, returns that view after showing the listener's ad again. removeView drops
 * the id, so any later create for it throws.
 */
package app.nativead;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.ads.nativead.NativeAd;

import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.HashMap;
import java.util.Map;

public final class NativeAdMediumFactory extends PlatformViewFactory {
    @NonNull
    private final Context context;

    @NonNull
    private final MediumAdListener listener;

    @NonNull
    private final HashMap<String, NativeFullScreenAdView> views;

    public NativeAdMediumFactory(@NonNull Context context, @NonNull MediumAdListener listener) {
        super(StandardMessageCodec.INSTANCE);
        this.context = context;
        this.listener = listener;
        this.views = new HashMap<>();
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        // StandardMessageCodec hands the creation arguments over as a Map; any other shape, or a
        // viewId that is not a String, raises IllegalArgumentException.
        Map<String, Object> arguments = (args instanceof Map) ? (Map<String, Object>) args : null;
        if (arguments == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        Object viewIdObject = arguments.get("viewId");
        String viewId = (viewIdObject instanceof String) ? (String) viewIdObject : null;
        if (viewId == null) {
            throw new IllegalArgumentException("viewId is missing in arguments");
        }

        NativeFullScreenAdView view = this.views.get(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View not found for viewId: " + viewId);
        }
        // getAd has no view id parameter, so all views from this factory receive the same current
        // ad.
        NativeAd ad = this.listener.getAd();
        view.showAd(ad);
        return view;
    }

    public final void registerView(@NonNull String viewId, double height) {
        NativeFullScreenAdView view = new NativeFullScreenAdView(viewId, this.context, height);
        this.views.put(viewId, view);
        NativeAd ad = this.listener.getAd();
        if (ad != null) {
            view.showAd(ad);
            this.listener.onAdShown(viewId);
        } else {
            this.listener.onAdUnavailable(viewId);
        }
    }

    public final void removeView(@NonNull String viewId) {
        this.views.remove(viewId);
    }
}
