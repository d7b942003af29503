/*
 * Creates Flutter platform views of NativeAdPlatformView, keyed by a string view id. registerView
 * builds and stores the view using the factory's context, shows the listener's ad and reports
 * shown or unavailable. create later finds that view through the viewId argument, shows the ad
 * again and returns it. removeView forgets an id. The listener's getAd takes no id, so every view
 * here is given whatever single ad it currently returns.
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

public final class NativeAdCardFactory extends PlatformViewFactory {
    @NonNull
    private final Context context;

    @NonNull
    private final CardAdListener listener;

    @NonNull
    private final HashMap<String, NativeAdPlatformView> views;

    public NativeAdCardFactory(@NonNull Context context, @NonNull CardAdListener listener) {
        super(StandardMessageCodec.INSTANCE);
        this.context = context;
        this.listener = listener;
        this.views = new HashMap<>();
    }

    @NonNull
    @Override
    public PlatformView create(@NonNull Context context, int id, @Nullable Object args) {
        // Missing or mistyped arguments and unregistered ids fail with IllegalArgumentException
        // instead of yielding a view.
        Map<String, Object> arguments = (args instanceof Map) ? (Map<String, Object>) args : null;
        if (arguments == null) {
            throw new IllegalArgumentException("Invalid arguments");
        }
        Object viewIdObject = arguments.get("viewId");
        String viewId = (viewIdObject instanceof String) ? (String) viewIdObject : null;
        if (viewId == null) {
            throw new IllegalArgumentException("viewId is missing in arguments");
        }

        NativeAdPlatformView view = this.views.get(viewId);
        if (view == null) {
            throw new IllegalArgumentException("View not found for viewId: " + viewId);
        }
        NativeAd ad = this.listener.getAd();
        view.showAd(ad);
        return view;
    }

    public final void registerView(@NonNull String viewId, double height) {
        NativeAdPlatformView view = new NativeAdPlatformView(viewId, this.context, height);
        this.views.put(viewId, view);
        NativeAd ad = this.listener.getAd();
        if (ad != null) {
            view.showAd(ad);
            this.listener.onAdShown(viewId);
        } else {
            this.listener.onAdUnavailable(viewId);
        }
    }

    /**
     * After removal, a create call for this id throws because the lookup finds nothing;
     * registering the id again restores it.
     */
    public final void removeView(@NonNull String viewId) {
        this.views.remove(viewId);
    }
}
