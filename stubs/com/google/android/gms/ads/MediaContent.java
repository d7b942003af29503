// Stand-in for the Google Mobile Ads SDK (the ad service cannot be had here); see AdInventory.
package com.google.android.gms.ads;

import android.graphics.drawable.Drawable;

/** The ad's media: a plain placeholder image. */
public final class MediaContent {
    private final Drawable mainImage;

    public MediaContent(Drawable mainImage) {
        this.mainImage = mainImage;
    }

    public Drawable getMainImage() {
        return mainImage;
    }
}
