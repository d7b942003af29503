// Stand-in for the Google Mobile Ads SDK (the ad service cannot be had here): a native ad built
// from an inventory entry. Its icon and media are plain solid placeholders.
package com.google.android.gms.ads.nativead;

import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdValue;
import com.google.android.gms.ads.AdapterResponseInfo;
import com.google.android.gms.ads.MediaContent;
import com.google.android.gms.ads.OnPaidEventListener;
import com.google.android.gms.ads.ResponseInfo;

public final class NativeAd {
    private static final int ICON_COLOR = 0xFF1E88E5;

    private static final int MEDIA_COLOR = 0xFF43A047;

    private final String headline;

    private final String body;

    private final String callToAction;

    private final Image icon;

    private final MediaContent mediaContent;

    private final ResponseInfo responseInfo;

    private final AdValue value;

    private final AdListener adListener;

    private OnPaidEventListener paidEventListener;

    private boolean impressionRecorded;

    private boolean destroyed;

    private NativeAd(String[] entry, AdListener adListener) {
        this.headline = orNull(entry[0]);
        this.body = orNull(entry[1]);
        this.callToAction = orNull(entry[2]);
        // An empty ad source name stands for a response without loaded adapter info.
        this.responseInfo = new ResponseInfo(entry[3].isEmpty() ? null : new AdapterResponseInfo(entry[3]));
        this.value = new AdValue(Integer.parseInt(entry[6]), entry[4], Long.parseLong(entry[5]));
        this.icon = new Image(new ColorDrawable(ICON_COLOR));
        this.mediaContent = new MediaContent(new ColorDrawable(MEDIA_COLOR));
        this.adListener = adListener;
    }

    /** The ad of one inventory entry (see AdInventory). */
    public static NativeAd fromInventory(String[] entry, AdListener adListener) {
        return new NativeAd(entry, adListener);
    }

    private static String orNull(String field) {
        return field.isEmpty() ? null : field;
    }

    public String getHeadline() {
        return headline;
    }

    public String getBody() {
        return body;
    }

    public String getCallToAction() {
        return callToAction;
    }

    public Image getIcon() {
        return icon;
    }

    public MediaContent getMediaContent() {
        return mediaContent;
    }

    public ResponseInfo getResponseInfo() {
        return responseInfo;
    }

    public void setOnPaidEventListener(OnPaidEventListener listener) {
        this.paidEventListener = listener;
    }

    /** Releases the ad: it records no more impressions, clicks or paid events. */
    public void destroy() {
        destroyed = true;
        paidEventListener = null;
    }

    /** The first time the ad is shown: one impression, then its paid event. */
    void recordImpression() {
        if (impressionRecorded || destroyed) {
            return;
        }
        impressionRecorded = true;
        adListener.onAdImpression();
        if (paidEventListener != null) {
            paidEventListener.onPaidEvent(value);
        }
    }

    /** A click opens the ad's page; once the main looper runs again the user is back: onAdClosed. */
    void recordClick() {
        if (destroyed) {
            return;
        }
        adListener.onAdClicked();
        new Handler(Looper.getMainLooper()).post(adListener::onAdClosed);
    }

    public interface OnNativeAdLoadedListener {
        void onNativeAdLoaded(NativeAd nativeAd);
    }

    public static final class Image {
        private final Drawable drawable;

        Image(Drawable drawable) {
            this.drawable = drawable;
        }

        public Drawable getDrawable() {
            return drawable;
        }
    }
}
