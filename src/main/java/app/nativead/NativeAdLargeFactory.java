/*
 * Creates Flutter platform views of NativeAdCardView, keyed by a string view id and built from the
 * factory's own context, not the one passed to create. registerView stores a new view, shows the
 * listener's ad and reports onAdShown or onAdUnavailable. create, called by Flutter with a Map
 * holding viewId, returns that stored view after showing the ad again. removeView forgets the id.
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

public final class NativeAdLargeFactory extends PlatformViewFactory {
    @NonNull
    private final Context context;

    @NonNull
    private final LargeAdListener listener;

    @NonNull
    private final HashMap<String, NativeAdCardView> views;

    public NativeAdLargeFactory(@NonNull Context context, @NonNull LargeAdListener listener) {
        super(StandardMessageCodec.INSTANCE);
        this.context = context;
        this.listener = listener;
        this.views = new HashMap<>();
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        // Three failures throw IllegalArgumentException: args that are not a Map, a viewId that is
        // absent or not a String, or an id that was never registered or has already been removed.
        Map<String, Object> arguments = (args instanceof Map) ? (Map<String, Object>) args : null;
        if (arguments == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        Object viewIdObject = arguments.get("viewId");
        String viewId = (viewIdObject instanceof String) ? (String) viewIdObject : null;
        if (viewId == null) {
            throw new IllegalArgumentException("viewId is missing in arguments");
        }

        NativeAdCardView view = this.views.get(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View not found for viewId: " + viewId);
        }
        NativeAd ad = this.listener.getAd();
        view.showAd(ad);
        return view;
    }

    public final void registerView(@NonNull String viewId, double height) {
        NativeAdCardView view = new NativeAdCardView(viewId, this.context, height);
        // put keeps one view per id, so a second registration replaces the first.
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
