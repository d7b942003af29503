package com.selvolia.sharebill;

import com.facebook.FacebookSdk;

import appinit.Initializer;

import app.BaseApplication;

public final class MyApp extends BaseApplication {
    @Override
    public void onCreate() {
        // super.onCreate() runs first so the base application is set up before any SDK call.
        super.onCreate();
        FacebookSdk.M(this);

        Initializer.Companion.init(this);

        FacebookSdk.W(true);
        FacebookSdk.X(true);
        FacebookSdk.V(true);

        FacebookSdk.j();
    }
}
