// Stand-in for the Google Mobile Ads SDK (the ad service cannot be had here); see AdInventory.
package com.google.android.gms.ads;

public interface OnPaidEventListener {
    void onPaidEvent(AdValue adValue);
}
