// Stand-in for the Google Mobile Ads SDK (the ad service cannot be had here); see AdInventory.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
