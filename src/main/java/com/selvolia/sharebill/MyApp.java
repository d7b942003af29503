/*
 * Runs BaseApplication startup first, then initializes the Facebook SDK, logs app activation,
 * enables auto-init, automatic event logging and advertiser ID collection, and finally completes
 * full initialization.
 */
package com.selvolia.sharebill;

import com.facebook.FacebookSdk;

import com.facebook.appevents.AppEventsLogger;

import app.BaseApplication;

public final class MyApp extends BaseApplication {
    @Override
    public void onCreate() {
        super.onCreate();
        FacebookSdk.sdkInitialize(this);

        AppEventsLogger.activateApp(this);

        FacebookSdk.setAutoInitEnabled(true);
        FacebookSdk.setAutoLogAppEventsEnabled(true);
        FacebookSdk.setAdvertiserIDCollectionEnabled(true);

        FacebookSdk.fullyInitialize();
    }
}
