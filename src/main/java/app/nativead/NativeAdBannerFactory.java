/*
 * Creates Flutter platform views that show native ads, keyed by a string view id. registerView
 * must run before create for an id. It builds a NativeAdPlatformView2 from the factory's own
 * context, stores it, asks the listener for that id's ad and reports shown or unavailable. create,
 * which Flutter invokes with creation arguments, looks up the stored view, shows the listener's
 * current ad for that id again and returns the view. The context parameter of create is not used.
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

public final class NativeAdBannerFactory extends PlatformViewFactory {
    @NonNull
    private final Context context;

    @NonNull
    private final BannerAdListener listener;

    @NonNull
    private final HashMap<String, NativeAdPlatformView2> views;

    public NativeAdBannerFactory(@NonNull Context context, @NonNull BannerAdListener listener) {
        super(StandardMessageCodec.INSTANCE);
        this.context = context;
        this.listener = listener;
        this.views = new HashMap<>();
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        // Each of these raises IllegalArgumentException: an argument that is not a Map, a viewId
        // that is not a String, or an id that was never registered.
        Map<String, Object> arguments = (args instanceof Map) ? (Map<String, Object>) args : null;
        if (arguments == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        Object viewIdObject = arguments.get("viewId");
        String viewId = (viewIdObject instanceof String) ? (String) viewIdObject : null;
        if (viewId == null) {
            throw new IllegalArgumentException("viewId is missing in arguments");
        }
        NativeAdPlatformView2 view = this.views.get(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View not found for viewId: " + viewId);
        }
        NativeAd ad = this.listener.getAd(viewId);
        view.showAd(ad);
        return view;
    }

    public final void registerView(@NonNull String viewId, double height) {
        NativeAdPlatformView2 view = new NativeAdPlatformView2(viewId, this.context, height);
        // Registering the same id twice replaces the earlier view in the map.
        this.views.put(viewId, view);
        NativeAd ad = this.listener.getAd(viewId);
        if (ad != null) {
            view.showAd(ad);
            this.listener.onAdShown(viewId);
        } else {
            this.listener.onAdUnavailable(viewId);
        }
    }
}
