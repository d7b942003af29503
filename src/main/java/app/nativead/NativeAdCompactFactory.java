/*
 * Creates Flutter platform views of MediaNativeAdPlatformView for native ads, keyed by a string
 * view id and built from the factory's own context. registerView comes first: it stores the view,
 * shows the listener's ad and reports onAdShown or onAdUnavailable. create comes next: Flutter
 * calls it with a Map holding viewId, and it returns the stored view after showing the ad again.
 * removeView drops an id from the map.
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

public final class NativeAdCompactFactory extends PlatformViewFactory {
    @NonNull
    private final Context context;

    @NonNull
    private final CompactAdListener listener;

    @NonNull
    private final HashMap<String, MediaNativeAdPlatformView> views;

    public NativeAdCompactFactory(@NonNull Context context, @NonNull CompactAdListener listener) {
        super(StandardMessageCodec.INSTANCE);
        this.context = context;
        this.listener = listener;
        this.views = new HashMap<>();
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        // Creation arguments arrive decoded by StandardMessageCodec, so a Map is expected and
        // anything else is rejected.
        Map<String, Object> arguments = (args instanceof Map) ? (Map<String, Object>) args : null;
        if (arguments == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        Object viewIdObject = arguments.get("viewId");
        String viewId = (viewIdObject instanceof String) ? (String) viewIdObject : null;
        if (viewId == null) {
            throw new IllegalArgumentException("viewId is missing in arguments");
        }

        MediaNativeAdPlatformView view = this.views.get(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View not found for viewId: " + viewId);
        }
        // getAd is asked again here, so if the listener's ad has changed since registerView, the
        // view now shows the newer one.
        NativeAd ad = this.listener.getAd();
        view.showAd(ad);
        return view;
    }

    public final void registerView(@NonNull String viewId, double height) {
        MediaNativeAdPlatformView view = new MediaNativeAdPlatformView(viewId, this.context, height);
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
