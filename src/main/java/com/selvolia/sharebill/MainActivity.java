/*
 * Hosts the Flutter UI and connects it to native code. configureFlutterEngine builds each native
 * ad manager, attaches it to the engine, caches the engine in a static field and registers the
 * "split_bill" method channel; cleanUpFlutterEngine detaches the same managers in the same order.
 * The channel handler answers device-id requests and records an ad unit id and close type before
 * starting Main2Activity. Those values live in static fields, read through the static getters or
 * Companion. onCreate and onWindowFocusChanged keep the navigation bar hidden in sticky immersive
 * mode.
 */
package com.selvolia.sharebill;

import android.content.Intent;
import android.media.MediaDrm;
import android.os.Bundle;
import android.provider.Settings;
import android.view.View;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.UUID;

import ads.NativeAdsManagerLanguageOne;

import app.nativead.NativeAdsManager;
import app.nativead.NativeAdsManagerIntroOne;
import app.nativead.NativeAdsManagerIntroTwo;
import app.nativead.NativeAdsManagerItemListActivities;
import app.nativead.NativeAdsManagerItemListGroup;
import app.nativead.NativeAdsManagerLanguageTwo;
import app.nativead.NativeAdsManagerSmall;

import kotlin.collections.ArraysKt;

public final class MainActivity extends FlutterActivity {
    /**
     * Stays null until configureFlutterEngine runs, then holds the most recently configured
     * engine.
     */
    private static FlutterEngine cachedEngine;

    public static final Companion Companion = new Companion();

    /**
     * Replaced by the "nativeId" argument of openMyActivity; this value is used until that call
     * succeeds.
     */
    private static String adUnitId = "ca-app-pub-3940256099942544/2247696110";
    /**
     * Replaced by the "typeClose" argument of openMyActivity, only after nativeId has already been
     * stored.
     */
    private static String closeType = "medium";
    private NativeAdsManagerIntroOne adsManagerIntroOne;
    private NativeAdsManagerIntroTwo adsManagerIntroTwo;
    private NativeAdsManagerLanguageOne adsManagerLanguageOne;
    private NativeAdsManagerLanguageTwo adsManagerLanguageTwo;
    private NativeAdsManagerSmall adsManagerSmall;

    private NativeAdsManagerItemListGroup adsManagerItemListGroup;

    private NativeAdsManagerItemListActivities adsManagerItemListActivities;


    private NativeAdsManager adsManagerIntroFull;

    /**
     * Handles only two method names, and any other name returns without calling result.
     */
    private static final void handleMethodCall(MainActivity activity, MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if ("getUniqueDeviceId".equals(method)) {
            try {
                String deviceUniqueId = activity.getDeviceUniqueId();
                // When the DRM id cannot be read, the Settings.Secure ANDROID_ID string is
                // returned instead.
                result.success(deviceUniqueId == null ? Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID) : deviceUniqueId);

            } catch (Exception exception) {
                // Any exception in either lookup, including the ANDROID_ID read, is answered with
                // a null success rather than an error.
                result.success(null);
            }
        } else {
            if (!"openMyActivity".equals(method)) {
                return;
            }

            // A missing nativeId returns before any state changes; a missing typeClose returns
            // after adUnitId has already been overwritten, and neither case replies.
            String nativeId = call.argument("nativeId");
            if (nativeId == null) {
                return;
            }
            adUnitId = nativeId;
            String typeClose = call.argument("typeClose");
            if (typeClose == null) {
                return;
            }
            closeType = typeClose;
            // Both static fields are set first, so they hold the new values when Main2Activity
            // starts.
            activity.startActivity(new Intent(activity, Main2Activity.class));
            result.success(null);

        }

    }

    public static final FlutterEngine getCachedEngine() {
        return cachedEngine;
    }

    public static final String getAdUnitId() {
        return adUnitId;
    }

    public static final String getCloseType() {
        return closeType;
    }

    /**
     * The four flags are OR-ed into one mask that hides the navigation bar, keeps the layout
     * stable and re-hides the bar after a swipe.
     */
    private final int getSystemUiFlags() {
        return View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION;
    }

    /**
     * Returns null if MediaDrm creation or the property read throws. Otherwise each byte becomes
     * two uppercase hex digits joined by colons, so bytes {0x0A, 0xFF} give "0A:FF"; a limit of -1
     * means nothing is truncated.
     */
    private final String getDeviceUniqueId() {
        String result = null;
        UUID widevineUuid = new UUID(-1301668207276963122L, -6645017420763422227L);
        try {
            MediaDrm md = new MediaDrm(widevineUuid);
            byte[] id = md.getPropertyByteArray("deviceUniqueId");
            result = ArraysKt.joinToString(id, ":", "", "", -1, "...", MainActivity::toHexByte);
        } catch (Exception unused) {
        }
        return result;
    }


    /**
     * Byte values are formatted as unsigned, so -1 gives "FF" and 10 gives "0A".
     */
    private static final CharSequence toHexByte(byte b) {
        return String.format("%02X", b);
    }

    /**
     * When SYSTEM_UI_FLAG_HIDE_NAVIGATION is clear, the navigation bar has been shown, so the
     * immersive flags are applied again. While it is still set, nothing is changed.
     */
    private static final void applySystemUiFlags(MainActivity activity, int visibility) {
        if ((visibility & View.SYSTEM_UI_FLAG_HIDE_NAVIGATION) == 0) {
            activity.getWindow().getDecorView().setSystemUiVisibility(activity.getSystemUiFlags());
        }
    }

    /**
     * Each manager receives this activity and is attached before the engine is cached, so
     * getCachedEngine returns the engine only once every manager is attached.
     */
    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        super.configureFlutterEngine(flutterEngine);
        adsManagerIntroOne = new NativeAdsManagerIntroOne(MainActivity.this);
        adsManagerIntroOne.attachToEngine(flutterEngine, adsManagerIntroOne);
        adsManagerIntroTwo = new NativeAdsManagerIntroTwo(MainActivity.this);
        adsManagerIntroTwo.attachToEngine(flutterEngine, adsManagerIntroTwo);
        adsManagerLanguageOne = new NativeAdsManagerLanguageOne(MainActivity.this);
        adsManagerLanguageOne.attachToEngine(flutterEngine, adsManagerLanguageOne);
        adsManagerLanguageTwo = new NativeAdsManagerLanguageTwo(MainActivity.this);
        adsManagerLanguageTwo.register(flutterEngine, adsManagerLanguageTwo);
        adsManagerSmall = new NativeAdsManagerSmall(MainActivity.this);
        adsManagerSmall.attachToEngine(flutterEngine, adsManagerSmall);
        adsManagerItemListGroup = new NativeAdsManagerItemListGroup(MainActivity.this);
        adsManagerItemListGroup.attachToEngine(flutterEngine, adsManagerItemListGroup);
        adsManagerItemListActivities = new NativeAdsManagerItemListActivities(MainActivity.this);
        adsManagerItemListActivities.attachToEngine(flutterEngine, adsManagerItemListActivities);
        adsManagerIntroFull = new NativeAdsManager(MainActivity.this);
        adsManagerIntroFull.attach(flutterEngine, adsManagerIntroFull);
        cachedEngine = flutterEngine;

        // The handler closes over this activity, and each call is passed to handleMethodCall.
        new MethodChannel(flutterEngine.getDartExecutor().getBinaryMessenger(), "split_bill").setMethodCallHandler((call, result) -> handleMethodCall(MainActivity.this, call, result));
    }

    /**
     * Expects configureFlutterEngine to have run first, since every manager field is assigned only
     * there. Managers are detached before super tears the engine down.
     */
    @Override
    public void cleanUpFlutterEngine(FlutterEngine flutterEngine) {
        adsManagerIntroOne.detachFromEngine(flutterEngine);
        adsManagerIntroTwo.detachFromEngine(flutterEngine);
        adsManagerLanguageOne.detachFromEngine(flutterEngine);
        adsManagerLanguageTwo.unregister(flutterEngine);
        adsManagerSmall.unregisterFactory(flutterEngine);
        adsManagerItemListGroup.detachFromEngine(flutterEngine);
        adsManagerItemListActivities.detachFromEngine(flutterEngine);
        adsManagerIntroFull.detach(flutterEngine);
        super.cleanUpFlutterEngine(flutterEngine);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Whenever the navigation bar reappears, the listener calls applySystemUiFlags to re-hide
        // it.
        getWindow().getDecorView().setOnSystemUiVisibilityChangeListener(visibility -> applySystemUiFlags(MainActivity.this, visibility));

    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Regaining focus, for example after a dialog or another activity, applies the immersive
        // flags again.
        if (hasFocus) {
            getWindow().getDecorView().setSystemUiVisibility(getSystemUiFlags());
        }
    }

    /**
     * Forwards to the static getters, so both access paths read the same static fields.
     */
    public static final class Companion {
        private Companion() {
        }

        public final FlutterEngine getCachedEngine() {
            return MainActivity.getCachedEngine();
        }

        public final String getAdUnitId() {
            return MainActivity.getAdUnitId();
        }

        public final String getCloseType() {
            return MainActivity.getCloseType();
        }
    }
}
